/*
 * Shows one shipment's orders through ListAdapter, which diffs each submitted list with ORDER_DIFF
 * and uses CheckoutOrderViewHolder rows; binding gives the holder each order, the delete callback
 * and a product-click adapter.
 */
package com.solrito.commentsoldkit.modules.checkout.adapter.dropship

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ListAdapter
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.modules.checkout.adapter.CheckoutOrderViewHolder
import com.solrito.commentsoldkit.modules.checkout.adapter.ORDER_DIFF

/** A shipment's products; a tap passes the product's id, name and size. */
internal class DropShipOrderAdapter(
    private val onDeleteClicked: (order: CSOrder, sharedImageView: AppCompatImageView) -> Unit,
    private val onProductClicked: (productId: Int, productName: String, size: String) -> Unit,
    private val isGuestMode: Boolean
) : ListAdapter<CSOrder, CheckoutOrderViewHolder>(ORDER_DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CheckoutOrderViewHolder.from(parent)

    override fun onBindViewHolder(holder: CheckoutOrderViewHolder, position: Int) {
        // The holder may report a null name or size; orEmpty turns either into empty text, so
        // onProductClicked always receives non-null strings.
        holder.bind(getItem(position), onDeleteClicked) { productId, productName, size ->
            onProductClicked(productId, productName.orEmpty(), size.orEmpty())
        }
    }
}
