/*
 * Checks MyFeedViewModel's paging and favourites against the test backend. Product pages of four
 * come back as 4, 4, 2 and then an empty page that marks the end of the ten products, and a later
 * cold start clears the end flag. Live replays page by the last event id seen. favorite and
 * unFavorite change FavoritesStore at once and the server afterwards.
 */
package com.solrito.commentsoldkit.modules.myfeed

import com.solrito.commentsoldkit.modules.BackendTest
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class MyFeedViewModelTest : BackendTest() {

    private fun viewModel() = MyFeedViewModel(deps.csLogger(), deps.service(), deps.serviceManager(), deps.dataStorage(),
        deps.settingsManager(), deps.freshpaintEventService())

    @Test
    fun productsPageToTheEndAndAColdStartOpensThemAgain() {
        val viewModel = viewModel()
        val pages = viewModel.feedProducts.record()
        // With an empty size filter all ten products page through; coldStart starts from the first
        // page.
        viewModel.requestProducts(sizeFilter = "", coldStart = true)
        waitUntil { pages.size == 1 }
        assertEquals(listOf(101, 102, 103, 104), pages[0]?.map { it.productID })
        assertEquals(10, viewModel.totalItemCount.value)
        for (page in 2..4) {
            viewModel.requestProducts(sizeFilter = "")
            waitUntil { pages.size == page }
        }
        // Only the fourth request, after 4 + 4 + 2 = 10 products, comes back empty and marks the
        // end.
        assertEquals(listOf(4, 4, 2, 0), pages.map { it?.size })
        assertTrue(viewModel.isEndOfFeed())

        viewModel.requestProducts(sizeFilter = "", coldStart = true)
        waitUntil { pages.size == 5 }
        assertFalse(viewModel.isEndOfFeed())
    }

    @Test
    fun liveReplaysPageAndFavoritesReachServerAndStore() {
        val viewModel = viewModel()
        val replays = viewModel.liveReplays.record()
        // 0 asks for the newest replays; the next call passes 7997, the last id of that page.
        viewModel.requestLiveReplays(0)
        waitUntil { replays.size == 1 }
        assertEquals(listOf(8000, 7999, 7998, 7997), replays[0]?.map { it.eventID })
        // clearLiveReplays goes true for the request from 0.
        assertEquals(true, viewModel.clearLiveReplays.value)
        viewModel.requestLiveReplays(7997)
        waitUntil { replays.size == 2 }
        assertEquals(listOf(7996, 7995), replays[1]?.map { it.eventID })

        viewModel.favorite(107)
        viewModel.unFavorite(108)
        // The store changes before any server call returns; the server is checked after.
        assertTrue(FavoritesStore.getInstance().isProductFavorited(107))
        assertFalse(FavoritesStore.getInstance().isProductFavorited(108))
        waitUntil { serverFavorites().let { 107 in it && 108 !in it } }
    }
}
