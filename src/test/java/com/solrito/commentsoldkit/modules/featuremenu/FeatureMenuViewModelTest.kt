/*
 * Checks FeatureMenuViewModel's three loads against the test backend: banner info, the featured
 * menu and the stories account all end up in currentState. The menu is fetched twice, once under
 * the defaults and once by a fresh view model after the CMS override flag is stored, which shows
 * that the flag decides whether the CMS tab f4 is kept.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import com.solrito.commentsoldkit.modules.BackendTest
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class FeatureMenuViewModelTest : BackendTest() {

    private fun viewModel() = FeatureMenuViewModel(deps.serviceManager(), deps.settingsManager(), deps.service(),
        deps.dataStorage(), app)

    @Test
    fun bannerPrunedTabsAndStoriesArrive() {
        val viewModel = viewModel()
        viewModel.getBannerInfo()
        viewModel.getFeaturedMenu()
        viewModel.getStoriesAccount()
        // The wait ends only when all three fields are set, in whatever order the loads finish.
        waitUntil { viewModel.currentState.run { bannerInfo != null && featureMenu != null && storiesAccount != null } }
        assertEquals(10, viewModel.currentState.bannerInfo?.totalItems)
        // Only collections and the feed stay; the CMS tab goes while CMS pages are off.
        assertEquals(listOf("f1", "f2", "f3"), viewModel.currentState.featureMenu?.featuredItems?.map { it.id })
        assertEquals("shop.stories", viewModel.currentState.storiesAccount?.username)

        // The flag is stored as the string "true", and a new view model fetches the menu again
        // with it in effect.
        deps.dataStorage().setString("feature_flag_cms_override", "true")
        val withCms = viewModel()
        withCms.getFeaturedMenu()
        waitUntil { withCms.currentState.featureMenu != null }
        assertEquals(listOf("f1", "f2", "f3", "f4"), withCms.currentState.featureMenu?.featuredItems?.map { it.id })
    }
}
