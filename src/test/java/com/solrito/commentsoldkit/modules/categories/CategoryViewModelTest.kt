/*
 * Drives CategoryViewModel against the backend that BackendTest provides and checks what ends up
 * in its currentState: product ids, totals, titles, paging, the category stack with back
 * navigation, and favourites. Each test builds its own view model with viewModel() and loads a
 * destination through the load extension. Loading finishes asynchronously, so each test polls
 * currentState with waitUntil before it asserts anything.
 */
package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.modules.BackendTest
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.utils.CSTransitionSource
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
class CategoryViewModelTest : BackendTest() {

    /**
     * Each call builds a new instance from the deps accessor plus the application, so the id, slug
     * and look loads below do not share state.
     */
    private fun viewModel() = CategoryViewModel(deps.service(), deps.serviceManager(), deps.settingsManager(),
        deps.csLogger(), deps.dataStorage(), deps.freshpaintEventService(), app)

    /**
     * The second argument is always null here, and every load is tagged with the CATEGORY
     * transition source.
     */
    private fun CategoryViewModel.load(destination: CSMenuDestination) {
        loadDestination(destination, null, CSTransitionSource.CATEGORY)
        // loadDestination returns before the fetch ends. The wait covers isLoading only, so other
        // fields such as title get their own waits.
        waitUntil { !currentState.isLoading }
    }

    /**
     * Stays null rather than empty when products is null, which keeps a missing list
     * distinguishable in assertions.
     */
    private fun CategoryViewModel.productIds() = currentState.products?.map { it.productID }

    @Test
    fun collectionByIdOrSlugLoadsProductsAndTitleAndPages() {
        val byId = viewModel()
        // A numeric string is looked up as a collection id. "denim-shop" below is looked up as a
        // slug.
        byId.load(CSMenuDestination.Collection("3"))
        waitUntil { byId.currentState.title != null }
        assertEquals(listOf(106, 107, 108, 109), byId.productIds())
        // totalItems is 5 while four ids came back, so this first page is not the whole collection
        // and a further page remains.
        assertEquals(5, byId.currentState.totalItems)
        assertEquals("The Summer Edit", byId.currentState.title)

        // Passes the last id shown, 109. The next page is appended after it (110), not swapped in.
        byId.loadMoreProducts(109)
        waitUntil { byId.currentState.loadMore }
        assertEquals(listOf(106, 107, 108, 109, 110), byId.productIds())

        val bySlug = viewModel()
        bySlug.load(CSMenuDestination.Collection("denim-shop"))
        waitUntil { bySlug.currentState.title != null }
        assertEquals(listOf(103, 105), bySlug.productIds())
        assertEquals("The Denim Shop", bySlug.currentState.title)

        val shopTheLook = viewModel()
        // "-1" yields the "Shop the Look" title with no title wait, so that title is already set
        // once loading clears.
        shopTheLook.load(CSMenuDestination.Collection("-1"))
        assertEquals("Shop the Look", shopTheLook.currentState.title)
    }

    /** Filters hold for the subcategory and for the parent reloaded by back, as for the first load. */
    @Test
    fun categorySubcategoryAndBackKeepTheFilters() {
        // The filters are set on the shared settings before the view model exists. Category 1 then
        // yields only 101 and 104 out of its products.
        deps.settingsManager().selectedSearchOptions.apply { selectedSizes.add("S"); isSearchInStock = true }
        val viewModel = viewModel()
        viewModel.load(CSMenuDestination.Category("1"))
        assertEquals(listOf(101, 104), viewModel.productIds())
        assertEquals(2, viewModel.currentState.totalItems)

        // What the subcategory tab does: push the current category, then load the child.
        viewModel.setState { it.copy(categoryStack = it.categoryStack + it.category!!) }
        // Child 11 loads under the same filters and keeps only 101.
        viewModel.handleSubCategoryClick("11", "Blouses")
        waitUntil { viewModel.currentState.category?.id == 11 }
        assertEquals(listOf(101), viewModel.productIds())

        // Back pops the pushed parent and reloads it with the filters. The stack ends empty and
        // shouldExit stays false.
        viewModel.handleBackPress()
        waitUntil { viewModel.currentState.category?.id == 1 }
        assertEquals(listOf(101, 104), viewModel.productIds())
        assertTrue(viewModel.currentState.categoryStack.isEmpty())
        assertFalse(viewModel.currentState.shouldExit)

        // With nothing left on the stack, back sets shouldExit instead of loading anything.
        viewModel.handleBackPress()
        waitUntil { viewModel.currentState.shouldExit }
    }

    @Test
    fun unknownCategoryStopsTheLoader() {
        val viewModel = viewModel()
        // The load still has to clear isLoading for category 99, or load's wait would time out.
        // products stays null.
        viewModel.load(CSMenuDestination.Category("99"))
        assertEquals(null, viewModel.currentState.products)
    }

    @Test
    fun favoriteAndUnfavoriteReachServerAndStore() {
        val viewModel = viewModel()
        // FavoritesStore changes at once, so it is asserted without a wait. The server's list is
        // polled because it updates later.
        viewModel.favorite(107)
        viewModel.unFavorite(108)
        assertTrue(FavoritesStore.getInstance().isProductFavorited(107))
        assertFalse(FavoritesStore.getInstance().isProductFavorited(108))
        waitUntil { serverFavorites().let { 107 in it && 108 !in it } }
    }
}
