/*
 * Shows a product feed for either a category, with one tab per subcategory, or a collection. The
 * screen is driven by a view model whose CategoryState is turned into views by render. initView
 * wires up back handling, the filter tag bar and the menu, then attaches the feed adapter.
 * onResume asks the view model to load the destination from the navigation arguments, and reloads
 * if the filters changed while the filter screen was open. render hands products to handleCategory
 * or handleCollection, which submit them to the feed adapter. stackSize mirrors the state's
 * category stack and decides whether back leaves the screen or goes to the view model.
 */
package com.solrito.commentsoldkit.modules.categories

import android.os.Build
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ConcatAdapter
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentCategoryBinding
import com.solrito.commentsoldkit.entities.CSCategory
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSSearchFilters
import com.solrito.commentsoldkit.entities.CSSubcategory
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.filter.FilterActivity
import com.solrito.commentsoldkit.modules.filter.FilterClearHeaderAdapter
import com.solrito.commentsoldkit.modules.filter.FilterHorizontalAdapter
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.utils.autoCleaned
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.hide
import com.solrito.commentsoldkit.utils.show
import dagger.hilt.android.AndroidEntryPoint

/**
 * The Hilt plugin generates Hilt_CategoryFragment, which extends the BaseFragment named in the
 * annotation; extending it is what lets the viewModels() delegate and injected members be
 * supplied.
 */
@AndroidEntryPoint(BaseFragment::class)
class CategoryFragment : Hilt_CategoryFragment <FragmentCategoryBinding, CategoryState, CategoryViewModel>() {

    override val viewModel: CategoryViewModel by viewModels()
    private val args: CategoryFragmentArgs by navArgs()

    /**
     * Stays true until the first load in onResume. With navFeatureMenu set, it limits loading to
     * that first resume.
     */
    private var initialLoad = true

    /**
     * Favorite visibility is read once, when the adapter is first created. Both click callbacks
     * point back at this fragment's listener methods.
     */
    val collectionFeedAdapter by autoCleaned {
        CollectionFeedAdapter(
            ::onFeedItemClicked,
            ::onFavoriteClicked,
            viewModel.shouldShowFavorites()
        )
    }

    /**
     * Reads the selected search options directly rather than holding its own list, so callers must
     * call notifyDataSetChanged after the options change.
     */
    private var filterTagsAdapter by autoCleaned {
        FilterHorizontalAdapter(
            CSTransitionSource.CATEGORY,
            viewModel.settingsManager.selectedSearchOptions,
            categoryFilterTagsListener(this),
            viewModel.freshpaintEventService
        )
    }

    /**
     * Copied from state.categoryStack.size in render. At 0 or below, back leaves the screen;
     * otherwise back is passed to viewModel.handleBackPress.
     */
    private var stackSize = 0
    private var lastKnownFilters: CSSearchFilters? = null

    // region initializations
    override fun initView() {
        // Only runs on API 30 and lower. The outer filter layout must be a ViewGroup with a
        // LayoutTransition set, or this cast or call fails.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            val outerFilterLayout =
                binding.categoryFilterLayout.getViewById(R.id.outer_filter_layout) as ViewGroup
            outerFilterLayout.layoutTransition.setAnimateParentHierarchy(false)
        }
        // Each new view starts with no filter options selected, whatever was chosen before.
        viewModel.settingsManager.selectedSearchOptions.clearSelectedOptions()
        if (args.withToolbar) {
            // Registered only when a toolbar is shown. It is tied to viewLifecycleOwner, so it is
            // removed when the view is destroyed.
            activity?.onBackPressedDispatcher?.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // Same branching as the home menu item. MainActivity's wasBackPressEvent
                        // is set before the destination is cleared and navigation goes up.
                        if (stackSize <= 0) {
                            (activity as? MainActivity)?.viewModel?.wasBackPressEvent = true
                            viewModel.clearDestination()
                            findNavController().navigateUp()
                        } else {
                            viewModel.handleBackPress()
                        }
                    }
                })
        }
        binding.categoryFilterLayout.tabLayout.show()
        binding.categoryFilterLayout.setSelectedTabIndicatorColor(viewModel.getTintColor())

        val filterClearHeaderAdapter =
            FilterClearHeaderAdapter(
            object : FilterClearHeaderAdapter.ClearFiltersListener {
                override fun onClearFiltersClicked() {
                    // Clears the selections, scrolls the feed to the top, refreshes the filter
                    // count and reloads, in that order, so the reload uses the cleared filters.
                    filterTagsAdapter.clearAllFilters()
                    binding.categoryFeedList.apply {
                        if (isAdded) {
                            // Posted so the scroll runs after the list has handled the pending
                            // change.
                            post {
                                smoothScrollToPosition(0)
                            }
                        }
                    }
                    setFilterText()
                    loadDestination()
                }
            }, freshpaintEventService = viewModel.freshpaintEventService)

        val concatTagAdapter =
            ConcatAdapter(filterClearHeaderAdapter, filterTagsAdapter)
        binding.categoryFilterLayout.setupFilterTagsList(concatTagAdapter)
        binding.categoryFilterLayout.onFilterButtonClicked { view ->
            lastKnownFilters = viewModel.searchFromDefaults
            activity?.let {
                val filterIntent =
                    FilterActivity.newInstance(requireContext(), CSTransitionSource.CATEGORY)
                startActivity(filterIntent)
                viewModel.freshpaintEventService.viewFiltersCategory()
            }
        }

        setupMenu()
        setupViews()
    }

    internal fun setFilterText() {
        binding.categoryFilterLayout.apply {
            // Both values come from numSelectedOptions. With 2 selected, the tags are shown with a
            // count of 2; with 0, the tags are hidden.
            setFilterTagsVisibility(viewModel.settingsManager.selectedSearchOptions.numSelectedOptions != 0)
            updateFilterCount(viewModel.settingsManager.selectedSearchOptions.numSelectedOptions)
        }
        filterTagsAdapter.notifyDataSetChanged()

    }

    override fun onResume() {
        super.onResume()
        setFilterText()
        // Without navFeatureMenu, every resume loads. With it, only the first does: on a second
        // resume the whole condition is false and nothing loads here. A load also clears
        // lastKnownFilters, so the comparison below runs only when no load happened.
        if (!args.navFeatureMenu || args.navFeatureMenu && initialLoad) {
            loadDestination()
            initialLoad = false
            lastKnownFilters = null
        }

        // lastKnownFilters is a snapshot taken when the filter screen opened, used on the first
        // resume after it. If the filters differ on return and the feed did not just load above,
        // it is reloaded; if the filter screen was never opened, it stays null and nothing happens.
        lastKnownFilters?.let {
            if (it != viewModel.searchFromDefaults) {
                loadDestination()
                filterTagsAdapter.notifyDataSetChanged()
            }
            lastKnownFilters = null
        }
    }

    internal fun loadDestination() {
        // Nothing is loaded when no destination argument was passed.
        args.destination?.let { destination ->
            viewModel.loadDestination(destination, args.title, args.comingFrom, args.position)
        }
    }

    private fun setupMenu() {
        // Bound to viewLifecycleOwner at RESUMED, so the item handler is active only while the
        // fragment is resumed and is removed with the view.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                /* no-op */
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    android.R.id.home -> {
                        // The isAdded check keeps findNavController from running once the fragment
                        // is detached.
                        if (isAdded) {
                            if (stackSize <= 0) {
                                (activity as? MainActivity)?.viewModel?.wasBackPressEvent = true
                                viewModel.clearDestination()
                                findNavController().navigateUp()
                            } else {
                                viewModel.handleBackPress()
                            }
                        }
                    }
                }
                // Consumes only the home item; other items are left for other menu providers.
                return menuItem.itemId == android.R.id.home
            }

            override fun onPrepareMenu(menu: Menu) {
                /* no-op */
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun setupViews() {
        binding.apply {
            // Shown under the same withToolbar flag that decides whether the back callback is
            // registered.
            categoryCollapsingToolbar.visibility = if (args.withToolbar) View.VISIBLE else View.GONE
            categoryFeedList.adapter = collectionFeedAdapter

            categoryAppbar.apply {
                // Always goes to the view model, unlike the back key and the home item, which
                // first check stackSize.
                setNavigationOnClickListener {
                    viewModel.handleBackPress()
                }
                setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.main_top_search -> {
                            (activity as? MainActivity)?.pressSearchClick()
                            true
                        }
                        R.id.main_top_cart -> {
                            (activity as? MainActivity)?.handleCartPress()
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }
            }

            categoryFeedList.addOnScrollListener(categoryFeedScrollListener(this, this@CategoryFragment))
        }


    }
    // endregion

    override fun render(state: CategoryState) {
        // Updated before the shouldExit return, so the back handlers always see the latest stack
        // size.
        stackSize = state.categoryStack.size
        // An exit state leaves the screen the same way a back press with an empty stack does; the
        // return skips all view updates.
        if (state.shouldExit) {
            (activity as? MainActivity)?.viewModel?.wasBackPressEvent = true
            viewModel.clearDestination()
            findNavController().navigateUp()
            return
        } else {
            binding.categoryAppBarLayout.visibility = if (state.isLoading) View.INVISIBLE else View.VISIBLE
            if (binding.categoryAppBarLayout.visibility == View.INVISIBLE) {
                // The bar is invisible only while loading, so this always passes true and expands
                // the app bar during a load.
                binding.categoryAppBarLayout.setExpanded(state.isLoading)
            }
            binding.categoryProgressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
            binding.categoryFeedList.visibility = if (state.isLoading) View.INVISIBLE else View.VISIBLE

            // While paging (loadMore true), the filter bar keeps its current visibility instead of
            // hiding during the load.
            if (!state.loadMore) {
                binding.categoryFilterLayout.visibility =
                    if (state.isLoading) View.INVISIBLE else View.VISIBLE
            }

            if (!state.isLoading) {
                binding.categoryFeedList.show()
                // A category takes precedence. The collection path runs only when there is no
                // category, collectionID is not blank and products is not null.
                state.category?.let { category ->
                    binding.categoryCollapsingToolbar.title = category.title
                    handleCategory(state.loadMore, category, state.products, state.totalItems)
                } ?: kotlin.run {
                    if (state.collectionID.isNotBlank()) {
                        if (!state.title.isNullOrBlank()) {
                            binding.categoryCollapsingToolbar.title = state.title
                        }
                        state.products?.let { products ->
                            handleCollection(state.loadMore, products, state.totalItems)
                        }
                    }
                }
            }

            binding.categoryFilterLayout.apply {
                // Without navFeatureMenu, the title is hidden and tabs are allowed. With it, the
                // title comes from the arguments, then from state.title, then an empty string.
                if (!args.navFeatureMenu) {
                    isTitleVisible(false)
                    setTabLayoutVisibility(true)
                } else {
                    args.title?.let {
                        setTitle(it)
                    } ?: setTitle(state.title ?: "")
                }
            }
        }
    }

    private fun handleCategory(
        loadMore: Boolean?,
        category: CSCategory,
        products: List<CSFeedProduct>?,
        totalItems: Int = 0
    ) {
        // The total, the tabs and the scroll to the top wait for the list diff to be applied. Only
        // loadMore == false scrolls; null does not, and neither does navFeatureMenu.
        products?.let { feedProducts ->
            collectionFeedAdapter.submitList(feedProducts) {
                binding.categoryFilterLayout.updateFilterTotalItems(totalItems)
                addCategoryTabs(category.id, category.subcategory)
                binding.let { binding ->
                    if (!args.navFeatureMenu && loadMore == false) {
                        binding.categoryFeedList.post {
                            if (isAdded) {
                                binding.categoryFeedList.scrollToPosition(0)
                            }
                        }
                    }
                }
            }
        }
        // The empty view appears when the incoming list is empty, or when none came and the
        // adapter holds nothing; the adapter's list changes only once the submit above completes.
        val shouldShowEmptyCategory = products?.isEmpty() ?: collectionFeedAdapter.currentList.isEmpty()
        binding.categoryEmptySearchResults.root.visibility = if (shouldShowEmptyCategory) View.VISIBLE else View.GONE
    }


    /**
     * Rebuilds the tabs. Listeners are cleared before the tabs are removed, so removing them
     * cannot trigger the old handler.
     */
    private fun addCategoryTabs(categoryID: Int, subCategoryList: List<CSSubcategory>) {
        binding.categoryFilterLayout.setTabLayoutVisibility(subCategoryList.isNotEmpty())
        binding.categoryFilterLayout.clearOnTabSelectedListeners()
        binding.categoryFilterLayout.removeAllTabs()
        if (binding.categoryFilterLayout.tabsVisible) {
            // The first tab, labelled with the feed string, carries the category's own id.
            // Subcategory tabs follow in list order, so 2 subcategories give 3 tabs.
            val productsTab = binding.categoryFilterLayout.tabLayout.newTab().apply {
                text = getString(R.string.feed)
                id = categoryID
            }
            binding.categoryFilterLayout.tabLayout.addTab(productsTab)
            binding.categoryFilterLayout.tabLayout.selectTab(productsTab)
            subCategoryList.forEach {
                val tab = binding.categoryFilterLayout.tabLayout.newTab().apply {
                    text = it.title
                    id = it.id
                }
                binding.categoryFilterLayout.tabLayout.addTab(tab)
            }

            // Added after the feed tab is selected, so that initial selection does not reach the
            // listener.
            binding.categoryFilterLayout.tabLayout.addOnTabSelectedListener(categoryTabSelectedListener(categoryID, this))
        }
    }

    private fun handleCollection(loadMore: Boolean?, products: List<CSFeedProduct>, totalItems: Int = 0) {
        // Collections have no subcategory tabs, so the tab row is hidden.
        if (binding.categoryFilterLayout.tabLayout.visibility == View.VISIBLE) {
            binding.categoryFilterLayout.tabLayout.hide()
        }
        // Same deferred total update and scroll to the top as in handleCategory, but without
        // rebuilding tabs.
        collectionFeedAdapter.submitList(products) {
            binding.categoryFilterLayout.updateFilterTotalItems(totalItems)
            binding.let { binding ->
                if (!args.navFeatureMenu && loadMore == false) {
                    binding.categoryFeedList.post {
                        if (isAdded) {
                            binding.categoryFeedList.scrollToPosition(0)
                        }
                    }
                }
            }
        }
        binding.categoryEmptySearchResults.root.visibility =
            if (products.isEmpty()) View.VISIBLE else View.GONE
        // For an empty result, the total is set to 0 at once and the filter bar is forced visible,
        // even while paging, when render leaves it untouched.
        if (products.isEmpty()) {
            binding.categoryFilterLayout.updateFilterTotalItems(0)
            binding.categoryFilterLayout.visibility = View.VISIBLE
        }
    }

    // region listeners

    fun onFeedItemClicked(product: CSFeedProduct, bindingAdapterPosition: Int) {
        // The view event is logged before the product screen is opened.
        viewModel.logContentViewEvent(product)

        // The singleton must be filled in before ProductActivity starts. The source follows the
        // same category-or-collection choice render makes.
        val holder = CSTransitionHolderSingleton.getInstance()
        holder.product = CSProduct(product)
        holder.source = if (viewModel.currentState.category != null) CSTransitionSource.CATEGORY else CSTransitionSource.COLLECTION
        holder.isRemovable = false
        holder.isEditMode = true
        // The label "Collection" is passed whether the source is a category or a collection.
        startActivity(
            ProductActivity.newInstance(
                activity,
                product.productID.toString(),
                "Collection",
                bindingAdapterPosition
            )
        )
    }

    fun onFavoriteClicked(productId: Int, isFavorite: Boolean) {
        viewModel.apply {
            // isFavorite is the requested new state: true calls favorite, false calls unFavorite.
            if (isFavorite) {
                favorite(productId)
            } else {
                unFavorite(productId)
            }
        }
    }

    // endregion

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentCategoryBinding.inflate(inflater ,container, false)

}
