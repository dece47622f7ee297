/*
 * Wraps, as a function, the step of building a Hilt ViewModel factory tied to a navigation
 * back-stack entry, with the hosting activity as context.
 */
package com.solrito.commentsoldkit.modules.checkout

import androidx.fragment.app.Fragment
import androidx.hilt.navigation.HiltViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import kotlin.reflect.KProperty

internal class NavGraphViewModelFactory(
    private val fragment: Fragment,
    private val backStackEntry: Lazy<NavBackStackEntry>,
    private val backStackEntryMetadata: KProperty<*>?,
) : () -> ViewModelProvider.Factory {
    /**
     * Reading backStackEntry.value here waits to resolve the entry until a factory is requested.
     */
    override fun invoke() = HiltViewModelFactory(
        context = fragment.requireActivity(),
        navBackStackEntry = backStackEntry.value,
    )
}
