/*
 * Binds a list of live product events to rows that show the name, the formatted price and the
 * image, and passes a tapped row's product to the callback given at construction. The list is
 * replaced whole through submit, which redraws every row with no diffing, so callers pass the full
 * list each time.
 */
package com.solrito.commentsoldkit.modules.livesale.views.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.ItemLiveShopTrayProductBinding
import com.solrito.commentsoldkit.entities.CSLiveProductEvent
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString
import com.solrito.commentsoldkit.utils.load

/** The shop tray's products; a tap gives the product to [onProductClicked]. */
class LiveShopTrayAdapter(
    private val onProductClicked: (CSLiveProductEvent) -> Unit
) : RecyclerView.Adapter<LiveShopTrayAdapter.ViewHolder>() {

    private var products: List<CSLiveProductEvent> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun submit(products: List<CSLiveProductEvent>) {
        this.products = products
        notifyDataSetChanged()
    }

    override fun getItemCount() = products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemLiveShopTrayProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val product = products[position]
        with(holder.binding) {
            liveShopTrayProductName.text = product.productDetails.productName
            liveShopTrayProductPrice.text = product.productDetails.price.doubleToPriceFormatString()
            liveShopTrayProductImage.load(product.productDetails.imageURL)
            // The listener captures this row's product, so a recycled holder gets a new listener
            // for its new product on each bind.
            root.setOnClickListener { onProductClicked(product) }
        }
    }

    class ViewHolder(val binding: ItemLiveShopTrayProductBinding) : RecyclerView.ViewHolder(binding.root)
}
