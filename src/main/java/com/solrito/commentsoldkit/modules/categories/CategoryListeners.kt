package com.solrito.commentsoldkit.modules.categories

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solrito.commentsoldkit.databinding.FragmentCategoryBinding
import com.solrito.commentsoldkit.modules.filter.FilterHorizontalAdapter

/** A deleted filter chip does what "clear all" does: refresh the filter bar and reload. */
fun categoryFilterTagsListener(fragment: CategoryFragment): FilterHorizontalAdapter.FilterAdapterListener =
    object : FilterHorizontalAdapter.FilterAdapterListener {
        // A deleted chip needs the same steps as clearing all filters: redraw the filter bar, then
        // reload with what is left.
        override fun onFilterDeleteClicked() {
            fragment.setFilterText()
            fragment.loadDestination()
        }
    }

/**
 * Near the end of the grid (the last [PAGE_AHEAD] tiles visible), asks for the next page after
 * the last product shown, while fewer than the total are shown and nothing is loading. One page
 * is asked for once per last product, so repeated scroll events send no duplicate requests.
 */
fun categoryFeedScrollListener(binding: FragmentCategoryBinding, fragment: CategoryFragment): RecyclerView.OnScrollListener =
    object : RecyclerView.OnScrollListener() {
        // The last product id a page was asked after; null until the first request. The same last
        // product never asks twice, even if its page never came.
        private var requestedAfter: Int? = null

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Without a grid layout manager on the list there is nothing to measure, so the scroll
            // is ignored.
            val layoutManager = binding.categoryFeedList.layoutManager as? GridLayoutManager ?: return
            val products = fragment.collectionFeedAdapter.currentList
            val viewModel = fragment.viewModel
            // Any of these means no request: an empty grid, a load in flight, everything already
            // shown, or the last visible tile more than PAGE_AHEAD from the end. With 20 products,
            // a last visible position of 18 or 19 goes on.
            if (products.isEmpty() || viewModel.currentState.isLoading ||
                products.size >= viewModel.totalItemCount() ||
                layoutManager.findLastVisibleItemPosition() < products.size - PAGE_AHEAD) {
                return
            }
            val lastProductID = products.last().productID
            if (requestedAfter != lastProductID) {
                requestedAfter = lastProductID
                viewModel.loadMoreProducts(lastProductID)
            }
        }
    }

private const val PAGE_AHEAD = 2

/**
 * The "Feed" tab (id [categoryID]) reloads the category itself; a subcategory tab puts the
 * current category on the stack, so back returns to it, and loads the subcategory.
 */
fun categoryTabSelectedListener(categoryID: Int, fragment: CategoryFragment): TabLayout.OnTabSelectedListener =
    object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            val viewModel = fragment.viewModel
            // Read first: the stack's render rebuilds the tabs, and TabLayout reuses this Tab for one.
            val id = tab.id
            val title = tab.text.toString()
            // Only a subcategory tab pushes; choosing the Feed tab leaves the stack as it is.
            if (id != categoryID) {
                // With no current category there is nothing to push, but the subcategory still
                // loads.
                viewModel.currentState.category?.let { current ->
                    viewModel.setState { state -> state.copy(categoryStack = state.categoryStack + current) }
                }
            }
            // The Feed tab also comes through here, with categoryID as its id.
            viewModel.handleSubCategoryClick(id.toString(), title)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }
    }
