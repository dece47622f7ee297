/*
 * Binds feed products to tiles. Favourite state is read from FavoritesStore on each bind, so after
 * the listener updates the store, notifyItemChanged redraws the tile in its new state. A tap
 * stores the product and source in CSTransitionHolderSingleton before starting ProductActivity,
 * which lets later screens such as ProductPhotoGallery read them.
 */
package com.solrito.commentsoldkit.modules.search.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemFeedProductBinding
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString

/**
 * Product tiles of a feed; [feedProducts] is the list shown, changed by the caller. A tap opens the
 * product; the heart (when favourites are on and the user is not a guest) reports to [listener],
 * which updates FavoritesStore at once, and shows the new state.
 */
class FeedAdapter(
    val feedProducts: ArrayList<CSFeedProduct>,
    private val activity: FragmentActivity?,
    private val source: CSTransitionSource,
    private val listener: FeedAdapterListener?,
    private val settingsManager: CSSettingsManager,
    private val dataStorage: DataStorage,
    private val csLogger: CSLogger
) : RecyclerView.Adapter<FeedAdapter.FeedViewHolder>() {

    interface FeedAdapterListener {
        /**
         * isFavorite is the state wanted after the tap, the reverse of what the tile showed.
         */
        fun favoriteButtonClicked(productID: Int, isFavorite: Boolean)
    }

    class FeedViewHolder(val binding: ItemFeedProductBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = feedProducts.size

    /**
     * RecyclerView uses the product id as the item id only when stable ids are enabled.
     */
    override fun getItemId(position: Int): Long = feedProducts[position].productID.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FeedViewHolder(ItemFeedProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
        val product = feedProducts[position]
        // The store, not feedProducts, holds favourite state.
        val isFavorite = FavoritesStore.getInstance().isProductFavorited(product.productID)
        holder.binding.apply {
            feedProductName.text = product.productName
            feedProductPrice.text = product.minPrice.doubleToPriceFormatString()
            // Hidden when favourites are off in the config or the guest-mode flag is set; a
            // missing flag reads false, so the heart shows.
            feedProductFavorite.isVisible =
                settingsManager.appConfig.isFavoritesEnabled && !dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")
            feedProductFavorite.setText(if (isFavorite) R.string.shell_favorite_on else R.string.shell_favorite_off)
            feedProductFavorite.isSelected = isFavorite
            // isFavorite is captured at bind time. A tile showing "off" sends true, and if the
            // listener has updated the store, the rebind captures true, so the next tap sends
            // false.
            feedProductFavorite.setOnClickListener {
                listener?.favoriteButtonClicked(product.productID, !isFavorite)
                notifyItemChanged(holder.bindingAdapterPosition)
            }
            root.setOnClickListener {
                // A tap does nothing when the adapter was built without an activity.
                val context = activity ?: return@setOnClickListener
                csLogger.logContentViewEvent(context, product.productName, source.toString(), product.productID.toString(), product.maxRetail)
                CSTransitionHolderSingleton.getInstance().apply {
                    // The feed item is converted to a full CSProduct for screens that read the
                    // holder.
                    this.product = CSProduct(product)
                    this.source = this@FeedAdapter.source
                }
                // The adapter position is passed, but ProductActivity.newInstance does not store
                // it.
                context.startActivity(ProductActivity.newInstance(context, product.productID.toString(), source.toString(), holder.bindingAdapterPosition))
            }
        }
    }
}
