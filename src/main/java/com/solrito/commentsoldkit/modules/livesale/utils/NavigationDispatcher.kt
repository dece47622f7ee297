/*
 * Carries out navigation with fragment transactions on one container: each page replaces the
 * current one, and goBack pops the back stack.
 */
package com.solrito.commentsoldkit.modules.livesale.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Pages in the container [containerId] of [fragmentManager]. */
class NavigationDispatcher(
    private val fragmentManager: FragmentManager,
    private val containerId: Int
) : Navigation {

    override fun navigateTo(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = fragmentManager.beginTransaction().replace(containerId, fragment)
        // An unnamed entry; without it, back cannot return to the replaced page.
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun goBack(): Boolean {
        // Nothing to pop: false lets the caller handle back itself.
        if (fragmentManager.backStackEntryCount == 0) return false
        fragmentManager.popBackStack()
        return true
    }
}
