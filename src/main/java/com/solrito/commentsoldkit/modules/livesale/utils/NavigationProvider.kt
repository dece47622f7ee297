package com.solrito.commentsoldkit.modules.livesale.utils

/** A screen whose pages can be navigated; null while there is nothing to navigate. */
interface NavigationProvider {
    /**
     * May change between calls, so it is asked for each time.
     */
    fun provideNavigation(): Navigation?
}
