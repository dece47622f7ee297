/*
 * Shows a two-column product feed under a horizontal strip of live replays, both filled from the
 * activity-scoped MyFeedViewModel through the LiveData observed in observeData. Every product
 * request goes through startSearchFromDefaults, which reads the selected search options from the
 * settings manager and asks the view model for either a fresh (cold) load or the next page. Cold
 * loads come from view creation, pull-to-refresh, clearing or deleting filters, and returning from
 * the filter screen with changed options. Further pages come from scrolling to the bottom or from
 * a feed that is still short after a batch arrives. lastKnownFilters carries an options snapshot
 * across the trip to FilterActivity so that onResume can decide whether to reload.
 */
package com.solrito.commentsoldkit.modules.myfeed

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentMyFeedBinding
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSLiveReplay
import com.solrito.commentsoldkit.entities.CSSearchFilters
import com.solrito.commentsoldkit.modules.filter.FilterActivity
import com.solrito.commentsoldkit.modules.filter.FilterClearHeaderAdapter
import com.solrito.commentsoldkit.modules.filter.FilterHorizontalAdapter
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.modules.search.adapters.FeedAdapter
import com.solrito.commentsoldkit.modules.search.adapters.LiveReplaysAdapter
import com.solrito.commentsoldkit.utils.autoCleaned
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(Fragment::class)
internal class MyFeedFragment : Hilt_MyFeedFragment() {
    /*
    ___________________________________________________________________________________________
                                             Variables
    ___________________________________________________________________________________________
    */
    private lateinit var binding: FragmentMyFeedBinding
    /**
     * Scoped to the activity, so this fragment shares one view model instance, and its LiveData,
     * with the host activity and any other fragment asking for it there.
     */
    private val viewModel: MyFeedViewModel by activityViewModels()

    /**
     * Set only when the filter button is pressed, so onResume never reloads before the user has
     * visited the filter screen at least once.
     */
    private var lastKnownFilters: CSSearchFilters? = null

    /**
     * The filterTagsAdapter factory passes this listener in, so onCreateView assigns it before
     * filterTagsAdapter is first read.
     */
    private lateinit var tagsAdapterListener: FilterHorizontalAdapter.FilterAdapterListener
    private var transitionSource: CSTransitionSource? = null
    /**
     * The feedAdapter factory hands this over, so onCreateView sets it before initViews first
     * reads feedAdapter.
     */
    private var feedAdapterListener: FeedAdapter.FeedAdapterListener? = null
    /**
     * Stays null if the fragment has no activity when the view is created; every use goes through
     * a null-safe call.
     */
    private var liveReplaysAdapter: LiveReplaysAdapter? = null

    private var filterTagsAdapter: FilterHorizontalAdapter by autoCleaned {
        FilterHorizontalAdapter(
            CSTransitionSource.FEED,
            viewModel.settingsManager.selectedSearchOptions,
            tagsAdapterListener,
            viewModel.freshpaintEventService
        )
    }

    /**
     * Starts with an empty list; addProductsToFeed and clearFeed change its feedProducts directly
     * and then notify, so that list is the grid's only item store.
     */
    private val feedAdapter: FeedAdapter by autoCleaned {
        FeedAdapter(
            ArrayList(),
            activity,
            CSTransitionSource.FEED,
            feedAdapterListener,
            viewModel.settingsManager,
            viewModel.dataStorage,
            viewModel.csLogger
        )
    }

    /*
    ___________________________________________________________________________________________
                                       Lifecycle Override
    ___________________________________________________________________________________________
    */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentMyFeedBinding.inflate(layoutInflater, container, false)

        transitionSource = CSTransitionHolderSingleton.getInstance().source

        activity?.let { nonNullActivity ->
            liveReplaysAdapter =
                LiveReplaysAdapter(
                    nonNullActivity,
                    viewModel.settingsManager,
                    CSTransitionSource.CAROUSEL
                )
        }

        // isFavorite true sends a favorite request and false an unfavorite request for that
        // product id; the favorites observer then redraws the grid.
        feedAdapterListener = object : FeedAdapter.FeedAdapterListener {
            override fun favoriteButtonClicked(productID: Int, isFavorite: Boolean) {
                when (isFavorite) {
                    true -> {
                        viewModel.favorite(productID)
                    }

                    false -> viewModel.unFavorite(productID)
                }
            }
        }

        // Deleting one tag reruns the search from scratch with whatever options are still
        // selected.
        tagsAdapterListener = object : FilterHorizontalAdapter.FilterAdapterListener {
            override fun onFilterDeleteClicked() {
                startSearchFromDefaults(true)
            }
        }

        /*
        ___________________________________________________________________________________________
                                              Setup UI
        ___________________________________________________________________________________________
        */
        binding.recyclerView.setHasFixedSize(true)
        // Keeps up to 50 off-screen item views bound, so scrolling back over them does not rebind.
        binding.recyclerView.setItemViewCacheSize(50)

        // A tint of exactly "#000000" falls back to the dark color resource; any other value is
        // parsed as the refresh spinner color.
        if (viewModel.settingsManager.appConfig.colors.tint != "#000000") {
            binding.swipeRefresh.setColorSchemeColors(Color.parseColor(viewModel.settingsManager.appConfig.colors.tint))
        } else {
            binding.swipeRefresh.setColorSchemeResources(R.color.csDarkColor)
        }

        // Reloads products from scratch, restarts live replays from id 0 and, when the host is a
        // MainActivity, has it refresh its live banner.
        binding.swipeRefresh.setOnRefreshListener {
            coldLoad()
            viewModel.requestLiveReplays(0)
            (activity as? MainActivity)?.updateIsLiveBanner()
        }

        binding.filterSearchContainer.isTitleVisible(true)

        // Runs after liveReplaysAdapter is built above, because it attaches that adapter to the
        // horizontal list.
        initViews()

        coldLoad()

        // Clears every selected option through the tag adapter first, so the cold search that
        // follows reads empty options.
        val clearListener = object : FilterClearHeaderAdapter.ClearFiltersListener {
            override fun onClearFiltersClicked() {
                filterTagsAdapter.clearAllFilters()
                startSearchFromDefaults(true)
            }
        }

        val filterClearHeaderAdapter =
            FilterClearHeaderAdapter(
                clearListener,
                viewModel.freshpaintEventService
            )

        // The clear-all header comes first, followed by the tags, in one horizontal list.
        val concatAdapter = ConcatAdapter(filterClearHeaderAdapter, filterTagsAdapter)

        binding.filterSearchContainer.setupFilterTagsList(concatAdapter)

        /*
        ___________________________________________________________________________________________
                                             Scroll Listener
        ___________________________________________________________________________________________
        */
        setRecyclerViewScrollListener()

        setLiveReplaysRecyclerViewScrollListener()

        /*
        ___________________________________________________________________________________________
                                             Button Listeners
        ___________________________________________________________________________________________
        */
        binding.filterSearchContainer.onFilterButtonClicked {
            // Snapshot of the options before leaving, compared against the current options in
            // onResume on return.
            lastKnownFilters = getSearchFromDefaults()

            if (activity != null) {
                startActivity(
                    FilterActivity.newInstance(
                        requireContext(),
                        CSTransitionSource.FEED
                    )
                )
                viewModel.viewFiltersFeed()
            }
        }

        binding.filterSearchContainer.setTabLayoutVisibility(false)
        // Hidden at start; setFilterText shows the total again once at least one option is
        // selected.
        binding.filterSearchContainer.showTotalItems(false)

        // Observers are bound to viewLifecycleOwner, so they stop with this view and are attached
        // again each time the view is rebuilt.
        observeData()
        return binding.root
    }

    /**
     * Hides the strip and its title only when both the incoming batch and the adapter are empty;
     * otherwise shows them and appends the batch on the UI thread. An empty batch arriving with 5
     * replays already loaded takes the else branch, so the strip stays visible.
     */
    private fun updateLiveReplays(replays: List<CSLiveReplay>) {
        activity?.also { mainActivity ->
            liveReplaysAdapter?.also { adapter ->
                if (replays.isEmpty() && adapter.itemCount <= 0) {
                    binding.apply {
                        liveReplaysView.visibility = View.GONE
                        liveSalesTitle.visibility = View.GONE
                    }
                } else {
                    binding.apply {
                        liveReplaysView.visibility = View.VISIBLE
                        liveSalesTitle.visibility = View.VISIBLE
                    }
                    mainActivity.runOnUiThread {
                        adapter.addLiveReplays(replays)
                    }
                }
            }
            liveReplaysAdapter?.also {
                if (it.itemCount > 0) {
                    binding.apply {
                        liveReplaysView.visibility = View.VISIBLE
                        liveSalesTitle.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun observeData() {
        viewModel.totalItemCount.observe(viewLifecycleOwner) { count ->
            binding.filterSearchContainer.updateFilterTotalItems(count)
        }

        viewModel.favorites.observe(viewLifecycleOwner) {
            // A full redraw, so every visible card picks up the new favorite state.
            feedAdapter.notifyDataSetChanged()
        }

        viewModel.clearLiveReplays.observe(viewLifecycleOwner) {
            // Only an explicit true clears; false or null leaves the replays as they are.
            if (it == true) {
                liveReplaysAdapter?.clear()
            }
        }

        viewModel.liveReplays.observe(viewLifecycleOwner) { replays ->
            updateLiveReplays(replays)
        }

        viewModel.feedProducts.observe(viewLifecycleOwner) { productList ->
            productList?.let {
                addProductsToFeed(it)
            }
            // Stops the spinner on every emission, including a null list that adds nothing.
            binding.swipeRefresh.isRefreshing = false
        }

        viewModel.clearFeed.observe(viewLifecycleOwner) {
            // Only an explicit true empties the grid; other values are ignored.
            if (it == true) {
                clearFeed()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        feedAdapter.notifyDataSetChanged()
        val currentSearchFilters = getSearchFromDefaults()
        // Reloads only when a snapshot exists and differs from the current options; the snapshot
        // is then advanced, so a later resume with the same options does not reload again.
        if (lastKnownFilters != null && lastKnownFilters != currentSearchFilters) {
            lastKnownFilters = currentSearchFilters
            // Logs the new size filter and in-stock flag, with false used when the flag is absent.
            viewModel.csLogger.logSearchEvent(
                context, lastKnownFilters?.sizeFilter,
                lastKnownFilters?.isSearchInStock ?: false, null
            )

            coldLoad()

            // maybe we should DiffUtils this if it causes issues
            filterTagsAdapter.notifyDataSetChanged()
        }

        // Live replays are requested again from id 0 on every resume, the same as pull-to-refresh.
        viewModel.requestLiveReplays(0)
        viewModel.viewMyFeedEvent()
    }

    /*
    ___________________________________________________________________________________________
                                           Observable Data
    ___________________________________________________________________________________________
    */
    private fun updateShowFilterTotalItems(numFiltersEnabled: Int) {
        // Shows the total only when at least one option is selected.
        binding.filterSearchContainer.showTotalItems(numFiltersEnabled != 0)
    }

    private fun clearFeed() {
        // Stops the refresh spinner before the list is emptied.
        setControlsDisabled()

        // An already empty list skips the redraw.
        if (!feedAdapter.feedProducts.isEmpty()) {
            feedAdapter.feedProducts.clear()
            feedAdapter.notifyDataSetChanged()
        }
    }

    /*
    ___________________________________________________________________________________________
                                          Lifecycle Override
    ___________________________________________________________________________________________
    */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // Redraws the grid whenever the fragment becomes visible again.
        if (menuVisible) {
            feedAdapter.notifyDataSetChanged()
        }
    }

    /*
    ___________________________________________________________________________________________
                                           Helper Methods
    ___________________________________________________________________________________________
     */

    private fun addProductsToFeed(productList: List<CSFeedProduct>) {
        // Works on a copy, then drops every product whose variantID is null before anything
        // reaches the adapter.
        val newList = productList.toMutableList()
        newList.removeIf {
            tempListFilter(it)
        }

        val currentPosition = feedAdapter.feedProducts.size
        feedAdapter.feedProducts.addAll(newList)

        // An empty grid gets a full refresh; otherwise only the new range is announced. With 20
        // items shown and 10 arriving, 2 of them without a variant id, this calls
        // notifyItemRangeInserted(20, 8).
        if (currentPosition == 0) {
            feedAdapter.notifyDataSetChanged()
        } else {
            feedAdapter.notifyItemRangeInserted(currentPosition, newList.size)
        }

        // Pages ahead automatically. If 6 items are left after filtering and the feed has not
        // ended, another non-cold request goes out, and each answer comes back through this method
        // until there are 10 items or the feed ends.
        if (feedAdapter.feedProducts.size < 10 && viewModel.isEndOfFeed().not()) {
            startSearchFromDefaults(false)
        }
    }

    private fun startSearchFromDefaults(isColdStart: Boolean) {
        setFilterText()

        // Drops the last character of a non-empty size line, so a 4-character line is sent as its
        // first 3 characters; an empty line is sent as an empty string.
        val sizeString = getSearchFromDefaults().let {
            if (it.sizeFilter.isNotEmpty()) {
                return@let it.sizeFilter.substring(0, it.sizeFilter.length - 1)
            }
            return@let ""
        }

        val isStock = getSearchFromDefaults().isSearchInStock

        // Passes null as the first argument, along with the trimmed size line and the in-stock
        // flag.
        viewModel.requestProducts(null, sizeString, isStock, isColdStart)
        // Strip visibility follows the replays adapter's current count, not the product request
        // just made.
        liveReplaysAdapter?.apply {
            binding.liveReplaysView.visibility = if (itemCount > 0) View.VISIBLE else View.GONE
            binding.liveSalesTitle.visibility = if (itemCount > 0) View.VISIBLE else View.GONE
        }
    }

    private fun setFilterText() {
        binding.filterSearchContainer.apply {
            setFilterTagsVisibility(viewModel.settingsManager.selectedSearchOptions.numSelectedOptions != 0)
            updateFilterCount(viewModel.settingsManager.selectedSearchOptions.numSelectedOptions)
            // The header title is the same fixed string whatever filters are selected.
            val appropriateFeedHeaderName = getString(R.string.recently_added)
            setTitle(appropriateFeedHeaderName)
        }
        updateShowFilterTotalItems(viewModel.settingsManager.selectedSearchOptions.numSelectedOptions)
    }

    /*
    ___________________________________________________________________________________________
                                          get Search Filters
    ___________________________________________________________________________________________
     */
    private fun getSearchFromDefaults(): CSSearchFilters {
        // Builds a new snapshot on each call; onResume compares two of these with !=.
        val sizeFilter =
            viewModel.settingsManager.selectedSearchOptions.sizeFilterLine
        val isInStock =
            viewModel.settingsManager.selectedSearchOptions.isSearchInStock
        return CSSearchFilters(sizeFilter, isInStock)
    }

    /*
    ___________________________________________________________________________________________
                                          Request Products
    ___________________________________________________________________________________________
     */
    private fun coldLoad() {
        // The scroll to the top is posted, so it runs after layouts already queued, while the cold
        // search starts at once.
        binding.nestedScrollView.post {
            binding.nestedScrollView.smoothScrollTo(0, 0)
        }
        startSearchFromDefaults(true)
    }

    /*
    ___________________________________________________________________________________________
                                            Init Views
    ___________________________________________________________________________________________
     */

    private fun initViews() {
        // A two-column vertical staggered grid.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        binding.recyclerView.layoutManager = layoutManager
        // Stable ids are turned on before the adapter is attached, because RecyclerView.Adapter
        // rejects this change once observers are registered.
        feedAdapter.setHasStableIds(true)
        binding.recyclerView.adapter = feedAdapter

        val liveReplaysLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.liveReplaysView.layoutManager = liveReplaysLayoutManager
        binding.liveReplaysView.adapter = liveReplaysAdapter
    }

    private fun setControlsDisabled() {
        // Disabling controls here only means stopping the refresh spinner.
        binding.swipeRefresh.isRefreshing = false
    }

    /*
    ___________________________________________________________________________________________
                                    Scroll Listener View
    ___________________________________________________________________________________________
     */
    /**
     * set scroll listener to detect When View Moving To end of the List
     */
    private fun setRecyclerViewScrollListener() {
        binding.nestedScrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
                val view: View? = v.getChildAt(v.childCount - 1)
                if (view != null) {
                    // diff reaches 0 at the bottom. With content 3000 px tall and the scroll view
                    // 1000 px tall, scrollY 2000 gives a diff of 0.
                    val diff = scrollY - (view.measuredHeight - v.measuredHeight)
                    // Fires only while moving down at or past the bottom, and asks for the next
                    // page each time it does.
                    if (diff >= 0 && scrollY > oldScrollY) {
                        startSearchFromDefaults(false)
                    }
                }
            }
        )
    }

    private fun setLiveReplaysRecyclerViewScrollListener() {
        binding.liveReplaysView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast depends on initViews having given this list a LinearLayoutManager.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.also { linearLayoutManager ->
                    liveReplaysAdapter?.also { replaysAdapter ->
                        val lastCompletelyVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition()
                        // With 12 replays, seeing position 11 completely requests the page after
                        // lastLiveReplayID. With no item completely visible the position is
                        // NO_POSITION (-1), which equals itemCount - 1 for an empty adapter.
                        if (lastCompletelyVisibleItem == replaysAdapter.itemCount - 1) {
                            viewModel.requestLiveReplays(replaysAdapter.lastLiveReplayID)
                        }
                    }
                }
            }
        })
    }

    companion object {
        private const val IN_STOCK = "IN_STOCK"

        /**
         * Builds the fragment with the flag stored in its arguments under IN_STOCK.
         */
        fun newInstance(inStock: Boolean): MyFeedFragment {
            val myFeedFragment = MyFeedFragment()

            val args = Bundle()
            args.putBoolean(IN_STOCK, inStock)
            myFeedFragment.arguments = args

            return myFeedFragment
        }
    }
}

// Products matching this are left out of the feed
private fun tempListFilter(product: CSFeedProduct): Boolean = product.variantID == null
