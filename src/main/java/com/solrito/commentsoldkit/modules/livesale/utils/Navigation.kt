package com.solrito.commentsoldkit.modules.livesale.utils

import androidx.fragment.app.Fragment

/** Moves between the pages of a container. */
interface Navigation {
    /**
     * By default the previous page stays on the back stack.
     */
    fun navigateTo(fragment: Fragment, addToBackStack: Boolean = true)

    /** Back one page; false when already on the first. */
    fun goBack(): Boolean
}
