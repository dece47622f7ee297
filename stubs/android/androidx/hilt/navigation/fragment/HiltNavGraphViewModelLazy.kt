// Stand-in for androidx.hilt:hilt-navigation-fragment's hiltNavGraphViewModels, which Maven Central
// does not serve: a view model scoped to the navigation graph navGraphId, made by Hilt's factory.
// Its store and factory are the app's NavGraphViewModelStore and NavGraphViewModelFactory.
package androidx.hilt.navigation.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import com.solrito.commentsoldkit.modules.checkout.NavGraphViewModelFactory
import com.solrito.commentsoldkit.modules.checkout.NavGraphViewModelStore
import kotlin.reflect.KClass

inline fun <reified VM : ViewModel> Fragment.hiltNavGraphViewModels(@IdRes navGraphId: Int): Lazy<VM> =
    hiltNavGraphViewModels(navGraphId, VM::class)

fun <VM : ViewModel> Fragment.hiltNavGraphViewModels(@IdRes navGraphId: Int, viewModelClass: KClass<VM>): Lazy<VM> {
    val backStackEntry = lazy { findNavController().getBackStackEntry(navGraphId) }
    return createViewModelLazy(
        viewModelClass,
        NavGraphViewModelStore(backStackEntry, null),
        { backStackEntry.value.defaultViewModelCreationExtras },
        NavGraphViewModelFactory(this, backStackEntry, null)
    )
}
