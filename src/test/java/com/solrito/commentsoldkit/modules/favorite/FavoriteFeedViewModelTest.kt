/*
 * Drives FavoriteFeedViewModel against the backend that BackendTest runs, waiting on the recorded
 * emissions of receivedProducts and showEmptyState. The first test covers paging: a first page of
 * four favourites, then a page with the one left, after which endOfFeed is set, and removeFavorite
 * reaching the server. The second shows that showEmptyState fires only for a first page that is
 * empty or fails, never for an empty later page. The third shows that guest mode sends no request.
 */
package com.solrito.commentsoldkit.modules.favorite

import com.solrito.commentsoldkit.modules.BackendTest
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
class FavoriteFeedViewModelTest : BackendTest() {

    private fun viewModel() = FavoriteFeedViewModel(deps.service(), deps.serviceManager(), deps.settingsManager(),
        deps.dataStorage(), deps.csLogger(), deps.freshpaintEventService(), app)

    @Test
    fun pagesByLastFavoriteWhileOlderAndRemoves() {
        val viewModel = viewModel()
        val pages = viewModel.receivedProducts.record()
        viewModel.requestProducts(true)
        waitUntil { pages.size == 1 }
        // The server decides the order of the first page, which is not ascending product id.
        assertEquals(listOf(104, 110, 106, 101), pages[0]!!.peek().map { it.productID })
        assertFalse(viewModel.endOfFeed)

        // false continues after the last page instead of starting over.
        viewModel.requestProducts(false)
        waitUntil { pages.size == 2 }
        assertEquals(listOf(108), pages[1]!!.peek().map { it.productID })
        assertTrue(viewModel.endOfFeed)

        viewModel.removeFavorite(110)
        // The removal is checked on the server, not in the view model's pages.
        waitUntil { 110 !in serverFavorites() }
    }

    @Test
    fun emptyStateOnlyForAnEmptyOrFailedFirstPage() {
        val viewModel = viewModel()
        val emptyStates = viewModel.showEmptyState.record()
        viewModel.requestProducts(true)
        waitUntil { viewModel.receivedProducts.value != null }
        // The only older favourite goes, so the next page comes back empty: the list stays.
        viewModel.removeFavorite(108)
        waitUntil { 108 !in serverFavorites() }
        viewModel.requestProducts(false)
        waitUntil { viewModel.endOfFeed }
        // Gives any late emission time to arrive before asserting that none came.
        settle()
        assertEquals(0, emptyStates.size)

        // Removes every remaining favourite so the next first page comes back empty, one of the
        // two cases that raise the empty state.
        serverFavorites().forEach { viewModel.removeFavorite(it) }
        waitUntil { serverFavorites().isEmpty() }
        viewModel.requestProducts(true)
        waitUntil { emptyStates.size == 1 }

        // With the server stopped the first page fails, the other case that raises it.
        server.stop()
        viewModel.requestProducts(true)
        waitUntil { emptyStates.size == 2 }
    }

    @Test
    fun guestsGetNoRequest() {
        // Guest mode is stored before the view model is built.
        deps.dataStorage().setBoolean("PREFERENCE_IS_GUEST_MODE", true)
        val viewModel = viewModel()
        val emptyStates = viewModel.showEmptyState.record()
        viewModel.requestProducts(true)
        settle()
        // Nothing was requested, so receivedProducts never got a value.
        assertEquals(null, viewModel.receivedProducts.value)
        assertEquals(0, emptyStates.size)
    }
}
