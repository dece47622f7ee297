/*
 * Fetches a featured menu's banner info, menu and stories account, and filters the menu down to
 * the destinations it can handle. Each fetch runs on the view-model scope through the service
 * manager and passes its response to a callback that holds this view model.
 * removeUnsupportedNavigationTypes edits the given holder's list in place. Whether CMS pages are
 * kept depends on a stored override string and the app config's feature flags.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSFeaturedMenuHolder
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.modules.base.BaseViewModel
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import io.embrace.android.embracesdk.Embrace
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
internal class FeatureMenuViewModel @Inject constructor(
    private val serviceManager: CSServiceManager,
    private val settingsManager: CSSettingsManager,
    private val service: CSService,
    private val dataStorage: DataStorage,
    application: Application
) :
    BaseViewModel<FeatureMenuState>(FeatureMenuState(), application) {

    var selectedTab: Int? = null

    /**
     * Calls `search-products` endpoint and updates FeatureMenuState.bannerInfo if the call is
     * successful
     */
    fun getBannerInfo() {
        viewModelScope.launch {
            serviceManager.makeRequest(
                false, service.searchProducts(), BannerInfoCallback(this@FeatureMenuViewModel)
            )
        }
    }

    /**
     * Calls `featured-menu` endpoint and updates FeatureMenuState.featureMenu if the call is
     * successful
     */
    fun getFeaturedMenu() {
        viewModelScope.launch {
            serviceManager.makeRequest(
                false, service.getFeaturedMenu(), FeaturedMenuCallback(this@FeatureMenuViewModel)
            )
        }
    }

    /**
     * Same pattern as the other fetches, requesting the Instagram account and handing the response
     * to StoriesAccountCallback.
     */
    fun getStoriesAccount() {
        viewModelScope.launch {
            serviceManager.makeRequest(
                false,
                service.getInstagramAccount(),
                StoriesAccountCallback(this@FeatureMenuViewModel)
            )
        }
    }

    /**
     * Removes any of the FeaturedHolder destinations that the [Content Kit][CSKit] is unable to handle/navigate to.
     */
    fun removeUnsupportedNavigationTypes(featureMenu: CSFeaturedMenuHolder) {
        // The second pass below keeps CMSPage items, so this first pass is the only place they are
        // removed.
        if (shouldHideCMS()) {
            // Remove if FeatureFlag is disabled (null) or unknown (false/kit is invalid)
            featureMenu.featuredItems.removeIf { it.menuDestination is CSMenuDestination.CMSPage }
        }

        // The when is used as a value with no else branch, so it must cover every destination type
        // and a new type needs a choice here. Example with CMS hidden: [Product, Feed, CMSPage]
        // becomes [Feed] after both passes.
        featureMenu.featuredItems.removeIf {
            when (it.menuDestination) {
                is CSMenuDestination.Checkout,
                is CSMenuDestination.ExternalPage,
                is CSMenuDestination.Live,
                is CSMenuDestination.Menu,
                is CSMenuDestination.Product,
                is CSMenuDestination.Search,
                is CSMenuDestination.Category -> true
                is CSMenuDestination.CMSPage,
                is CSMenuDestination.Collection,
                is CSMenuDestination.Feed -> false
                is CSMenuDestination.Error -> {
                    // Error destinations are logged to Embrace and then dropped like other
                    // unsupported types.
                    Embrace.getInstance().logError("Invalid Destination Type, Feature Menu: ${it.destination}")
                    true
                }
            }
        }
    }

    /**
     * toBooleanStrictOrNull is case-sensitive, so only the exact string "true" forces CMS on.
     * "false", "TRUE", a missing key or any other value falls to the config check. That check
     * hides CMS unless both the kit version is valid and the flag is enabled, and any null in the
     * chain also hides it.
     */
    private fun shouldHideCMS() = when (dataStorage.getString("feature_flag_cms_override")
        ?.toBooleanStrictOrNull()) {
        true -> false // Force-On
        else -> {
            // Normal behaviour:
            // Hide if FeatureFlag is disabled or unknown (null/kit is invalid)
            settingsManager.appConfig.featureFlags?.android?.cmsPages?.isKitVersionValid() != true || settingsManager.appConfig.featureFlags?.android?.cmsPages?.enabled != true
        }
    }
}
