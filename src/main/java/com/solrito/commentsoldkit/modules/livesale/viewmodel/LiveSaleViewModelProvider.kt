package com.solrito.commentsoldkit.modules.livesale.viewmodel

/** The live sale screen, which hands its view model to its fragments. */
interface LiveSaleViewModelProvider {
    /**
     * Callers cast the host activity to this; without it they do nothing.
     */
    fun provideLiveSaleViewModel(): LiveSaleViewModel
}
