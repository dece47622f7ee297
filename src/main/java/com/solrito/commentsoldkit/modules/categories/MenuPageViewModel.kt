/*
 * Loads shop menu pages from the service, removes menu items whose destinations cannot be shown,
 * and sends category and shop menu analytics events. loadMenuPageAdapter fetches a menu only for
 * nested navigation or when the menu stack is empty, then hands the result to
 * launchMenuPageAdapterSuccess on viewModelScope. Tapping a nested item starts another fetch, and
 * back presses and item selection change state through reducers passed to setState.
 */
package com.solrito.commentsoldkit.modules.categories

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSMenu
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.entities.CSMenuItem
import com.solrito.commentsoldkit.modules.base.BaseViewModel
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import io.embrace.android.embracesdk.Embrace
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class MenuPageViewModel @Inject constructor(
  private val dataStorage: DataStorage,
  private val service: CSService,
  private val serviceManager: CSServiceManager,
  private val settingsManager: CSSettingsManager,
  private val freshpaintEventService: FreshpaintEventService,
  application: Application
) : BaseViewModel<MenuPageState>(MenuPageState(), application) {

  fun loadMenuPageAdapter(
    comingFrom: CSTransitionSource? = null,
    title: String = "",
    id: String = ""
  ) {
    // Any other call with a non-empty stack makes no request. For example, comingFrom null with
    // one menu already stacked leaves state unchanged.
    if (comingFrom == CSTransitionSource.NESTED_MENU || currentState.menuStack.isEmpty()) {
      serviceManager.makeRequest(false, service.getMenu(id), object : CSCallback<CSMenu> {
        override fun onSuccess(obj: CSMenu?) {
          // A successful response with a null body is dropped without any state change.
          obj?.let { menu ->
            viewModelScope.launch { launchMenuPageAdapterSuccess(menu, title, comingFrom) }
          }
        }

        override fun onError(ex: Throwable?) {
          // Failures are only logged, so the current menu state stays as it was.
          ex?.let { Embrace.getInstance().logError(it) }
        }

      })
    }
  }

  fun viewCategoryEvent(title: String) {
    freshpaintEventService.viewCategoryShop(title)
  }

  fun viewShopMenuEvent(source: CSTransitionSource, menuItemCount: Int) {
    freshpaintEventService.viewShopMenu(source, menuItemCount)
  }

  fun onMenuItemTapped(menuItem: CSMenuItem) {
    // Items without nesting trigger nothing here.
    if (menuItem.hasNesting) {
      loadMenuPageAdapter(
        CSTransitionSource.NESTED_MENU,
        menuItem.title,
        menuItem.id
      )
    }
  }

  fun handleBackPress() {
    viewModelScope.launch {
      setState(::handleBackPressReducer)
    }
  }

  private fun shouldHideCMS(): Boolean {
    // The override only matters when stored exactly as "true" or "false". Any other value becomes
    // null and falls through to the remote config checks.
    val cmsOverride = dataStorage.getString("feature_flag_cms_override").toBooleanStrictOrNull()
    if (cmsOverride == true) {
      return false
    }
    // A missing config or an invalid kit version hides CMS pages.
    if (settingsManager.appConfig?.featureFlags?.android?.cmsPages?.isKitVersionValid() != true) {
      return true
    }
    val cmsPages = settingsManager.appConfig?.featureFlags?.android?.cmsPages ?: return true
    // Reached only when the version is valid; enabled false hides the pages.
    return !cmsPages.enabled
  }

  internal fun removeUnsupportedNavigationTypes(menu: CSMenu) {
    // Mutates the menu's list in place, and shouldHideCMS is evaluated again for each CMS item.
    menu.menuItems.removeIf {
      when (it.menuDestination) {
        is CSMenuDestination.CMSPage -> {
          shouldHideCMS()
        }

        is CSMenuDestination.Product,
        is CSMenuDestination.Category,
        is CSMenuDestination.Collection,
        is CSMenuDestination.Feed,
        is CSMenuDestination.Live,
        is CSMenuDestination.Menu,
        is CSMenuDestination.Search,
        is CSMenuDestination.Checkout,
        is CSMenuDestination.ExternalPage -> {
          // Don't remove if displayable in native
          false
        }

        is CSMenuDestination.Error -> {
          // Remove destinations that fall into the error bucket
          if (!it.isHeader) {
            // But don't enter this if its an intentional header
            Embrace.getInstance().logError("Invalid Destination Type, Shop Menu")
            true
          } else {
            false
          }
        }
      }
    }
  }

  /**
   * Updates the state for the given tapped menu item.
   */
  fun setMenuItem(tappedMenuItem: CSMenuItem? = null) {
    // partial binds the tapped item, which may be null, as the reducer's first argument.
    setState(::menuItemReducer.partial(tappedMenuItem))
  }
}
