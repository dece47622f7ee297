/*
 * Shows bag lines in a RecyclerView. CheckoutAdapter creates holders and binds each CSOrder with
 * the two callbacks it was given. ORDER_DIFF tells ListAdapter which rows to keep, move or rebind
 * when a new list arrives.
 */
package com.solrito.commentsoldkit.modules.checkout.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.ItemCheckoutProductBinding
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString
import com.solrito.commentsoldkit.utils.load

/** The bag's products: a tap opens the product, Remove asks to delete it. */
class CheckoutAdapter(
    private val onDeleteClicked: (order: CSOrder, sharedImageView: AppCompatImageView) -> Unit,
    private val onProductClicked: (productId: Int, productName: String?, size: String?) -> Unit,
    private val isGuestMode: Boolean
) : ListAdapter<CSOrder, CheckoutOrderViewHolder>(ORDER_DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CheckoutOrderViewHolder.from(parent)

    override fun onBindViewHolder(holder: CheckoutOrderViewHolder, position: Int) {
        // Binding sets new listeners that capture this position's order, replacing those of any
        // earlier order the holder showed.
        holder.bind(getItem(position), onDeleteClicked, onProductClicked)
    }
}

internal val ORDER_DIFF = object : DiffUtil.ItemCallback<CSOrder>() {
    // Rows are matched by cartID, so the same line with changed fields is rebound in place instead
    // of being replaced.
    override fun areItemsTheSame(oldItem: CSOrder, newItem: CSOrder) = oldItem.cartID == newItem.cartID

    // Contents are compared with CSOrder's equals, and unequal contents trigger a rebind.
    override fun areContentsTheSame(oldItem: CSOrder, newItem: CSOrder) = oldItem == newItem
}

/** One bag line: picture, name, options and price, with a Remove button. */
class CheckoutOrderViewHolder(
    private val binding: ItemCheckoutProductBinding
) : RecyclerView.ViewHolder(binding.root) {

    fun bind(
        order: CSOrder,
        onDeleteClicked: (CSOrder, AppCompatImageView) -> Unit,
        onProductClicked: (Int, String?, String?) -> Unit
    ) {
        binding.itemCheckoutProductNameText.text = order.productName
        // Option values are joined in the map's iteration order, so Red and M give "Red / M". A
        // null map leaves the text null.
        binding.itemCheckoutProductVariantText.text = order.variantMap?.values?.joinToString(" / ")
        binding.itemCheckoutProductPriceText.text = order.price?.doubleToPriceFormatString()
        binding.itemCheckoutProductImage.load(order.thumbnail)
        binding.itemCheckoutProductRemoveButton.setOnClickListener {
            onDeleteClicked(order, binding.itemCheckoutProductImage)
        }
        binding.root.setOnClickListener {
            // The size passed on is the map's "size" entry, which is null when that entry is
            // absent or there is no map.
            onProductClicked(order.productID, order.productName, order.variantMap?.get("size"))
        }
    }

    companion object {
        /**
         * Inflated without attaching, because the RecyclerView attaches the view itself.
         */
        fun from(parent: ViewGroup) = CheckoutOrderViewHolder(
            ItemCheckoutProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }
}
