package com.solrito.commentsoldkit.views.slideToUnlock

/**
 * Called each time progress reaches max while the view is enabled.
 */
interface CSSlideToUnlockListener {
    /** The thumb was slid to the end. */
    fun onSlideFinished()
}
