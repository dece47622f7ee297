/*
 * Runs product searches: the trimmed query plus the size and in-stock filters held by
 * SearchViewModel go to requestProducts, and results come back through LiveData into FeedAdapter.
 * A cold search also logs an event and arms reportSearch, so the next total count is passed once
 * to MainActivity's view model. Scrolling near the end of the list asks for another page with the
 * same query. Filters are edited in FilterActivity, and onResume compares them with the snapshot
 * taken before leaving, searching again only if they changed.
 */
package com.solrito.commentsoldkit.modules.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.FragmentSearchBinding
import com.solrito.commentsoldkit.entities.CSSearchFilters
import com.solrito.commentsoldkit.modules.filter.FilterActivity
import com.solrito.commentsoldkit.modules.filter.FilterClearHeaderAdapter
import com.solrito.commentsoldkit.modules.filter.FilterHorizontalAdapter
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.modules.search.adapters.FeedAdapter
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint

/**
 * Search: a query with the chosen size and in-stock filters, results in a grid paged while
 * scrolling, favourite toggles on the tiles. Each new search is reported to the main screen.
 */
@AndroidEntryPoint(Fragment::class)
class SearchFragment : Hilt_SearchFragment() {

    private val viewModel: SearchViewModel by viewModels()

    private var _binding: FragmentSearchBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, when _binding is null.
     */
    private val binding: FragmentSearchBinding
        get() = _binding!!

    private var feedAdapter: FeedAdapter? = null
    private var filterTagsAdapter: FilterHorizontalAdapter? = null
    /**
     * A snapshot taken only when FilterActivity is opened, and null otherwise, so onResume
     * compares filters only after a trip there.
     */
    private var lastKnownFilters: CSSearchFilters? = null
    /**
     * The last submitted query, which can differ from the text field until the user searches
     * again.
     */
    private var query = ""
    /**
     * True from a cold search until the next totalItemCount value arrives; paging never sets it.
     */
    private var reportSearch = false

    private val currentFilters: CSSearchFilters
        get() = CSSearchFilters(viewModel.getSelectedSearchOptions().sizeFilterLine, viewModel.getSelectedSearchOptions().isSearchInStock)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = FeedAdapter(ArrayList(), activity, CSTransitionSource.HOME, object : FeedAdapter.FeedAdapterListener {
            override fun favoriteButtonClicked(productID: Int, isFavorite: Boolean) {
                if (isFavorite) viewModel.favorite(productID) else viewModel.unFavorite(productID)
                // Every tile is redrawn because each bind rereads favourite state from the store.
                feedAdapter?.notifyDataSetChanged()
            }
        }, viewModel.settingsManager, viewModel.dataStorage, viewModel.csLogger)
        feedAdapter = adapter
        binding.searchResults.adapter = adapter
        binding.searchResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                // Pages only while the list is non-empty and shorter than the server total, and
                // the last visible tile is within two of the end. For example, with a total of 40,
                // 20 shown and tile 18 visible, 20 is in 1 until 40 and 18 >= 18, so a page is
                // requested.
                if (adapter.itemCount in 1 until (viewModel.totalItemCount.value ?: 0) &&
                    layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 2) {
                    search(coldStart = false)
                }
            }
        })

        // Restores the query kept in MainActivity's state, so a recreated fragment shows the last
        // search.
        binding.searchQuery.setText((activity as? MainActivity)?.viewModel?.currentState?.searchQuery.orEmpty())
        binding.searchQuery.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) newSearch()
            // The search action is consumed by returning true; any other action falls through to
            // default handling.
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        binding.searchButton.setOnClickListener { newSearch() }

        val tagsAdapter = FilterHorizontalAdapter(CSTransitionSource.HOME, viewModel.getSelectedSearchOptions(),
            object : FilterHorizontalAdapter.FilterAdapterListener {
                override fun onFilterDeleteClicked() = filtersChanged()
            }, viewModel.freshpaintEventService)
        filterTagsAdapter = tagsAdapter
        val clearAdapter = FilterClearHeaderAdapter(object : FilterClearHeaderAdapter.ClearFiltersListener {
            override fun onClearFiltersClicked() {
                // Clearing runs before filtersChanged, so the search that follows reads the
                // filters as they are after clearing.
                tagsAdapter.clearAllFilters()
                filtersChanged()
            }
        }, viewModel.freshpaintEventService)
        binding.searchFilterLayout.apply {
            setupFilterTagsList(ConcatAdapter(clearAdapter, tagsAdapter))
            setTabLayoutVisibility(false)
            onFilterButtonClicked {
                // The snapshot must be taken before leaving, because onResume compares against it
                // on return.
                lastKnownFilters = currentFilters
                startActivity(FilterActivity.newInstance(requireContext(), CSTransitionSource.HOME))
                viewModel.freshpaintEventService.viewFiltersSearch()
            }
        }

        viewModel.clearFeed.observe(viewLifecycleOwner) {
            // Pages from feedProducts are appended rather than replaced, so only this signal
            // empties the list.
            adapter.feedProducts.clear()
            adapter.notifyDataSetChanged()
        }
        viewModel.feedProducts.observe(viewLifecycleOwner) { products ->
            adapter.feedProducts.addAll(products.orEmpty())
            adapter.notifyDataSetChanged()
            // The empty view shows only when no product has been added since the last clear.
            binding.searchEmpty.isVisible = adapter.feedProducts.isEmpty()
        }
        viewModel.totalItemCount.observe(viewLifecycleOwner) { count ->
            binding.searchFilterLayout.updateFilterTotalItems(count)
            // Reports once per cold search: the flag is cleared first, so later counts from paging
            // are not sent.
            if (reportSearch) {
                reportSearch = false
                (activity as? MainActivity)?.viewModel?.apply {
                    updateResultCount(count)
                    searchEvent(query)
                }
            }
        }

        // A query restored from MainActivity runs at once, so the results match the text in the
        // field.
        if (binding.searchQuery.text.isNotBlank()) {
            newSearch()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the bar first so its counts show filters chosen in FilterActivity.
        updateFilterBar()
        lastKnownFilters?.let {
            // Cleared before comparing, so a later resume without a visit to the filter screen
            // searches nothing.
            lastKnownFilters = null
            if (it != currentFilters) {
                search(coldStart = true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the adapters and binding are dropped with it.
        feedAdapter = null
        filterTagsAdapter = null
        _binding = null
    }

    private fun newSearch() {
        // The trimmed query is kept here for paging and in MainActivity's state for restoring the
        // field.
        query = binding.searchQuery.text.toString().trim()
        (activity as? MainActivity)?.viewModel?.updateSearchQuery(query)
        search(coldStart = true)
    }

    private fun filtersChanged() {
        updateFilterBar()
        search(coldStart = true)
    }

    private fun updateFilterBar() {
        val selected = viewModel.getNumSelectedSearchOptions()
        binding.searchFilterLayout.apply {
            // A count of 0 hides the tag row.
            setFilterTagsVisibility(selected != 0)
            updateFilterCount(selected)
        }
        filterTagsAdapter?.notifyDataSetChanged()
    }

    /**
     * coldStart is passed to requestProducts unchanged, and only a cold search logs an event and
     * arms reportSearch.
     */
    private fun search(coldStart: Boolean) {
        val filters = currentFilters
        if (coldStart) {
            reportSearch = true
            viewModel.logSearchEvent(requireContext(), filters.cleanSizeFilter, filters.isSearchInStock, null)
        }
        // An empty query goes out as null, and a missing size filter as "".
        viewModel.requestProducts(query.ifEmpty { null }, filters.cleanSizeFilter.orEmpty(), filters.isSearchInStock, coldStart)
    }
}
