/*
 * Checks SearchViewModel's paging, filters and favourites against the test backend. A cold start
 * loads a first page of four and reloads favourites, replacing whatever FavoritesStore held, and
 * later requests skip the products already shown. Query, size and in-stock filters narrow the
 * results, and a cold start after the end clears the end flag.
 */
package com.solrito.commentsoldkit.modules.search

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
class SearchViewModelTest : BackendTest() {

    private fun viewModel() = SearchViewModel(deps.service(), deps.serviceManager(), deps.csLogger(), deps.dataStorage(),
        deps.settingsManager(), deps.freshpaintEventService())

    @Test
    fun pagesWithSkipAndReloadsFavoritesOnColdStart() {
        // 999 goes in first to show that the cold start replaces the store's contents with the
        // server's favourites, which include 108.
        FavoritesStore.getInstance().add(999)
        val viewModel = viewModel()
        val pages = viewModel.feedProducts.record()
        viewModel.requestProducts(null, "", coldStart = true)
        waitUntil { pages.size == 1 && viewModel.favorites.value != null }
        assertEquals(listOf(101, 102, 103, 104), pages[0]?.map { it.productID })
        assertEquals(10, viewModel.totalItemCount.value)
        assertFalse(FavoritesStore.getInstance().isProductFavorited(999))
        assertTrue(FavoritesStore.getInstance().isProductFavorited(108))

        // Without coldStart the next page skips the four already shown, giving 105 to 108.
        viewModel.requestProducts(null, "")
        waitUntil { pages.size == 2 }
        assertEquals(listOf(105, 106, 107, 108), pages[1]?.map { it.productID })
    }

    /** Query, size and in-stock reach the server; a cold start after the end opens the feed again. */
    @Test
    fun filtersAndEndOfFeed() {
        val viewModel = viewModel()
        val pages = viewModel.feedProducts.record()
        viewModel.requestProducts("dress", "S", searchInStock = true, coldStart = true)
        waitUntil { pages.size == 1 }
        // "dress" in size S and in stock matches only 108 and 110.
        assertEquals(listOf(108, 110), pages[0]?.map { it.productID })

        // The next page with the same filters lies past both results, so the feed ends.
        viewModel.requestProducts("dress", "S", searchInStock = true)
        waitUntil { pages.size == 2 }
        assertTrue(viewModel.isEndOfFeed())

        viewModel.requestProducts("dress", "S", searchInStock = true, coldStart = true)
        waitUntil { pages.size == 3 }
        assertFalse(viewModel.isEndOfFeed())
    }
}
