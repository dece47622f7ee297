/*
 * The fragment's own favorites list is the source for the grid: received pages are appended,
 * removals are filtered out, and each change submits a fresh copy to the CollectionFeedAdapter.
 * onResume decides on each visit: guests get the sign-in text and a login-location log, while
 * signed-in shoppers call requestProducts(true). The view model's clearProducts event empties the
 * list, and pages arrive through receivedProducts. The scroll listener asks for more while
 * endOfFeed is false. Received products are also recorded in FavoritesStore.
 */
package com.solrito.commentsoldkit.modules.favorite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentFavoriteFeedBinding
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.modules.categories.CollectionFeedAdapter
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.autoCleaned
import dagger.hilt.android.AndroidEntryPoint

/**
 * The shopper's favourites, newest first, paged while scrolling; the toggle on a tile removes it.
 * Guests see a sign-in prompt instead.
 */
@AndroidEntryPoint(Fragment::class)
class FavoriteFeedFragment : Hilt_FavoriteFeedFragment() {

    private val viewModel: FavoriteFeedViewModel by viewModels()

    private var _binding: FragmentFavoriteFeedBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * from the !!.
     */
    private val binding: FragmentFavoriteFeedBinding
        get() = _binding!!

    /** The favourites shown; the adapter gets a copy after each change (its own list updates later). */
    private val favorites = mutableListOf<CSFeedProduct>()

    private val favoritesAdapter by autoCleaned {
        // The method references send tile taps to onFeedItemClicked and favourite toggles to
        // onFavoriteClicked.
        CollectionFeedAdapter(::onFeedItemClicked, ::onFavoriteClicked, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFavoriteFeedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped while the observers, tied to viewLifecycleOwner, stop with the
        // view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.favoriteFeedList.adapter = favoritesAdapter
        binding.favoriteFeedList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The list must use a GridLayoutManager; any other manager makes this cast throw
                // on the first scroll.
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                // Loads more once the last visible tile is within the final two: with 20 items,
                // reaching position 18 triggers it. An empty grid never requests more. The check
                // runs on every scroll callback, so repeated calls reach the view model until the
                // page lands or endOfFeed turns true.
                if (!viewModel.endOfFeed && favoritesAdapter.itemCount > 0 &&
                    layoutManager.findLastVisibleItemPosition() >= favoritesAdapter.itemCount - 2) {
                    viewModel.requestProducts(false)
                }
            }
        })

        viewModel.clearProducts.observe(viewLifecycleOwner) {
            // Both the local list and the adapter are emptied, so a later page is not appended
            // after stale items.
            favorites.clear()
            favoritesAdapter.submitList(emptyList())
        }
        viewModel.showEmptyState.observe(viewLifecycleOwner) {
            // The event's payload is ignored; visibility follows the local list, so the empty view
            // stays hidden while any favourite is shown.
            binding.favoriteFeedEmpty.isVisible = favorites.isEmpty()
        }
        viewModel.receivedProducts.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { products ->
                products.forEach {
                    // Marks each received product as favourited in the shared FavoritesStore,
                    // adding it only when it is missing.
                    if (!FavoritesStore.getInstance().isProductFavorited(it.productID)) {
                        FavoritesStore.getInstance().add(it.productID)
                    }
                }
                binding.favoriteFeedEmpty.isVisible = false
                favorites.addAll(products)
                // toList hands the adapter a new list instance. ListAdapter skips a resubmitted
                // instance it already holds, so passing favorites itself would hide later changes.
                favoritesAdapter.submitList(favorites.toList())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (viewModel.getDataStorageBoolean("PREFERENCE_IS_GUEST_MODE")) {
            binding.favoriteFeedEmpty.setText(R.string.screens_favorites_sign_in)
            binding.favoriteFeedEmpty.isVisible = true
            viewModel.logLoginLocation()
        } else {
            // true is passed on each resume, unlike the false used for scroll paging.
            viewModel.requestProducts(true)
        }
    }

    private fun onFeedItemClicked(product: CSFeedProduct, position: Int) {
        viewModel.logContentViewEvent(product)
        CSTransitionHolderSingleton.getInstance().apply {
            // The shared transition holder is filled before startActivity, so it carries this
            // product with the removable and edit flags set.
            this.product = CSProduct(product)
            isRemovable = true
            isEditMode = true
        }
        // The product id goes as a string, with the source "Favorites" and the tapped position.
        startActivity(ProductActivity.newInstance(activity, product.productID.toString(), "Favorites", position))
    }

    private fun onFavoriteClicked(productId: Int, isFavorite: Boolean) {
        // Only an un-favourite acts; a toggle back to favourite changes nothing here.
        if (!isFavorite) {
            viewModel.removeFavorite(productId)
            // removeAll drops every entry with this id, including duplicates from repeated pages.
            favorites.removeAll { it.productID == productId }
            favoritesAdapter.submitList(favorites.toList())
            binding.favoriteFeedEmpty.isVisible = favorites.isEmpty()
        }
    }
}
