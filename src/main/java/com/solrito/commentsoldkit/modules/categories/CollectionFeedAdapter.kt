/*
 * Shows feed products as grid tiles and wires each tile's tap and favourite toggle to the
 * callbacks its owner passes in. ListAdapter diffs each submitted list by product id and then by
 * equality. Each bind reads the favourite flag from the shared FavoritesStore singleton, and the
 * adapter keeps no favourite state of its own. The toggle redraws its tile with the negated store
 * value at once.
 */
package com.solrito.commentsoldkit.modules.categories

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemCollectionProductBinding
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString

/**
 * Product tiles of a category, collection or favourites grid. A tap reports the product and its
 * position; the favourite toggle (only with [showFavorites]) reports the product id and its new
 * state, read from FavoritesStore.
 */
class CollectionFeedAdapter(
    private val onItemClick: (CSFeedProduct, Int) -> Unit,
    private val onFavoriteClick: (Int, Boolean) -> Unit,
    private val showFavorites: Boolean
) : ListAdapter<CSFeedProduct, CollectionFeedAdapter.ProductViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CSFeedProduct>() {
            // The same productID means the same tile, so DiffUtil moves or rebinds it instead of
            // removing and inserting it.
            override fun areItemsTheSame(oldItem: CSFeedProduct, newItem: CSFeedProduct) =
                oldItem.productID == newItem.productID

            // Uses CSFeedProduct's equals, so a difference in any compared field rebinds the tile.
            override fun areContentsTheSame(oldItem: CSFeedProduct, newItem: CSFeedProduct) = oldItem == newItem
        }
    }

    class ProductViewHolder(val binding: ItemCollectionProductBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProductViewHolder(ItemCollectionProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = getItem(position)
        holder.binding.apply {
            collectionProductName.text = product.productName
            collectionProductPrice.text = product.minPrice.doubleToPriceFormatString()
            collectionProductFavorite.isVisible = showFavorites
            // Set even when the toggle is hidden, so a recycled holder never shows another
            // product's favourite look.
            bindFavorite(holder, FavoritesStore.getInstance().isProductFavorited(product.productID))
            collectionProductFavorite.setOnClickListener {
                // Read from the store at click time rather than captured at bind time.
                val isFavorite = !FavoritesStore.getInstance().isProductFavorited(product.productID)
                onFavoriteClick(product.productID, isFavorite)
                // Redraws only this tile right away; no new list is submitted.
                bindFavorite(holder, isFavorite)
            }
            root.setOnClickListener {
                // Read at click time, so it follows moves made since binding. RecyclerView gives
                // NO_POSITION if the item is no longer bound.
                onItemClick(product, holder.bindingAdapterPosition)
            }
        }
    }

    private fun bindFavorite(holder: ProductViewHolder, isFavorite: Boolean) {
        holder.binding.collectionProductFavorite.apply {
            setText(if (isFavorite) R.string.screens_favorite_on else R.string.screens_favorite_off)
            setTextColor(ContextCompat.getColor(context, if (isFavorite) R.color.screensFavoriteOn else R.color.screensFavoriteOff))
        }
    }
}
