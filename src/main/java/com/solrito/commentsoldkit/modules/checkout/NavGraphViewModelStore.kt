/*
 * Wraps, as a function, access to the ViewModelStore of a navigation back-stack entry, resolved
 * when it is first requested.
 */
package com.solrito.commentsoldkit.modules.checkout

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry
import kotlin.reflect.KProperty

internal class NavGraphViewModelStore(
    private val backStackEntry: Lazy<NavBackStackEntry>,
    private val backStackEntryMetadata: KProperty<*>?,
) : () -> ViewModelStore {
    override fun invoke() = backStackEntry.value.viewModelStore
}
