/*
 * Shows a checkout screen as one RecyclerView list made of tappable option rows, an optional
 * gift-with-purchase row and one card per shipment. The adapter starts with placeholder options.
 * submitCart later rebuilds the whole list from a CSDropShipCart and flags from the caller, and
 * ListAdapter diffs it against the previous list. Each row type has its own view holder, and taps
 * are handed out through the lambdas given to the constructor. Shipment cards nest a
 * DropShipOrderAdapter for their products and may run a countdown that swaps their shipping groups
 * when it ends.
 */
package com.solrito.commentsoldkit.modules.checkout.adapter.dropship

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.navigation.NavDirections
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemDropShipOptionBinding
import com.solrito.commentsoldkit.databinding.ItemDropShipShipmentBinding
import com.solrito.commentsoldkit.databinding.ItemGiftWithPurchaseItemBinding
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSShipment
import com.solrito.commentsoldkit.modules.checkout.CheckoutFragmentDirections
import com.solrito.commentsoldkit.utils.capitalizeWords
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString
import com.solrito.commentsoldkit.utils.hide
import com.solrito.commentsoldkit.utils.load
import com.solrito.commentsoldkit.utils.show
import java.time.Instant

/**
 * The five lambdas are only stored here and passed to view holders at bind time; isGuestMode
 * reaches only the nested product adapter of shipment cards.
 */
internal class DropShipAdapter(
    private val onOptionClicked: (direction: NavDirections) -> Unit,
    private val onDeleteProductClicked: (csOrder: CSOrder, sharedImageView: AppCompatImageView) -> Unit,
    private val onProductClicked: (productId: Int, productName: String, size: String) -> Unit,
    private val onEditShippingOptionsClicked: (shipmentId: Int, shipmentPlace: String) -> Unit,
    private val onClaimClicked: () -> Unit,
    private val isGuestMode: Boolean,
) : ListAdapter<DropShipItem, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * View type ids. getItemViewType and onCreateViewHolder must agree on them, and any item
         * that is neither an Option nor a GiftWithPurchase falls to id 1 and the shipment holder.
         */
        private const val ITEM_VIEW_SHIPPING_OPTION = 0
        private const val ITEM_VIEW_SHIPPING_SUMMARY = 1
        private const val ITEM_VIEW_GWP_ITEM = 2
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<DropShipItem> =
            object : DiffUtil.ItemCallback<DropShipItem>() {
                override fun areItemsTheSame(
                    oldItem: DropShipItem,
                    newItem: DropShipItem,
                ): Boolean {
                    // Row identity rests on title alone; the content checks below then decide
                    // whether a matched row is rebound.
                    return oldItem.title == newItem.title
                }

                override fun areContentsTheSame(
                    oldItem: DropShipItem,
                    newItem: DropShipItem,
                ): Boolean {
                    if (oldItem is DropShipItem.Option && newItem is DropShipItem.Option) {
                        // An option counts as unchanged only when both infos are non-null and
                        // equal, so options with null info are rebound on every submit.
                        return (oldItem.info != null && newItem.info != null && oldItem.info == newItem.info)
                    } else if (oldItem is DropShipItem.Shipment && newItem is DropShipItem.Shipment) {
                        // Only these fields are compared; a change to any of its products rebinds
                        // the shipment and refreshes its nested list.
                        return (oldItem.shipmentSize == newItem.shipmentSize && oldItem.shipment.shippingTitle == newItem.shipment.shippingTitle && oldItem.shipmentPlace == newItem.shipmentPlace && oldItem.shipment.cartProducts == newItem.shipment.cartProducts && oldItem.shipment.shippingDetails == newItem.shipment.shippingDetails)
                    }
                    // Mixed types and GiftWithPurchase pairs always report a change, so the gift
                    // row is rebound on each submitCart.
                    return false
                }
            }
    }

    init {
        // These are placeholder rows until submitCart runs. Only the shipping address row is given
        // a navigation target here, and submitCart replaces all three.
        submitList(
            listOf(
                DropShipItem.Option(optionTitle = R.string.contact),
                DropShipItem.Option(
                    location = CheckoutFragmentDirections.checkoutFragmentToAddressChangeFragment(false),
                    optionTitle = R.string.shopping_cart_shipping_address
                ),
                DropShipItem.Option(optionTitle = R.string.payment),
            )
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_VIEW_SHIPPING_OPTION -> DropShipOptionViewHolder.from(parent)
            ITEM_VIEW_GWP_ITEM -> DropShipGWPItemViewHolder.from(parent)
            else -> DropShipShipmentViewHolder.from(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DropShipOptionViewHolder) {
            // Each holder is paired with the item type that getItemViewType mapped to it, so these
            // casts hold only while that method and onCreateViewHolder stay in step.
            holder.bind(getItem(position) as DropShipItem.Option, onOptionClicked)
        } else if (holder is DropShipShipmentViewHolder) {
            holder.bind(
                getItem(position) as DropShipItem.Shipment,
                onDeleteProductClicked,
                onProductClicked,
                onEditShippingOptionsClicked,
                isGuestMode
            )
        } else if (holder is DropShipGWPItemViewHolder) {
            holder.bind(getItem(position) as DropShipItem.GiftWithPurchase, onClaimClicked)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is DropShipItem.Option -> {
                ITEM_VIEW_SHIPPING_OPTION
            }
            is DropShipItem.GiftWithPurchase -> {
                ITEM_VIEW_GWP_ITEM
            }
            else -> {
                ITEM_VIEW_SHIPPING_SUMMARY
            }
        }
    }

    /**
     * Updates the list with a new cart model
     */
    fun submitCart(
        dropShipCart: CSDropShipCart,
        defaultPaymentSource: String?,
        isOrderNotesEnabled: Boolean,
        orderNotes: String?,
        isGwpEnabled: Boolean,
        isLive: Boolean,
        callback: Runnable? = null,
    ) {
        // add the list of items
        val items = mutableListOf<DropShipItem>()
        // The list is rebuilt from scratch on each call, in a fixed order: contact, shipping
        // address, payment, optional order notes, optional gift row, then shipments.
        val contactInfoString = dropShipCart.customer.contactInformation.displayText

        // 1) add the contact field
        items.add(
            DropShipItem.Option(
                info = contactInfoString,
                location = CheckoutFragmentDirections.checkoutFragmentToContactFormFragment(),
                optionTitle = R.string.contact
            )
        )

        // 2) add the shipping if necessary
        if (dropShipCart.shipments.size > 1 || (dropShipCart.shipments.size == 1 && !dropShipCart.isLocalPickupSelected)) {
            // The address row appears with more than one shipment, or with exactly one shipment
            // when local pickup is not selected, so one pickup shipment or zero shipments skip it.
            // Only the customer's first address is shown; no address gives null info and the
            // tap-to-add text.
            val shippingAddressString = dropShipCart.customer.addresses.firstOrNull()?.newAddressString
            items.add(
                DropShipItem.Option(
                    info = shippingAddressString,
                    location = CheckoutFragmentDirections.checkoutFragmentToAddressChangeFragment(
                        false,
                        true
                    ),
                    optionTitle = R.string.shopping_cart_shipping_address
                )
            )
        }

        // 3) add the payment method
        items.add(
            DropShipItem.Option(
                info = defaultPaymentSource,
                location = CheckoutFragmentDirections.checkoutFragmentToChangePaymentInfoFragment(
                    dropShipCart.finalAmount.doubleToPriceFormatString()
                ),
                optionTitle = R.string.payment
            )
        )

        // The payment row above passes the cart's final amount, formatted as a price string, to
        // the payment screen. The notes row is added only when enabled, and null or blank notes
        // show tap-to-add.
        if (isOrderNotesEnabled) {
            items.add(
                DropShipItem.Option(
                    info = orderNotes,
                    location = CheckoutFragmentDirections.checkoutFragmentToOrderNotesFragment(),
                    optionTitle = R.string.order_notes
                )
            )
        }

        // add gwp if enabled
        if (isGwpEnabled) {
            // The gift row needs both the flag and a non-null giftWithPurchaseItem. It carries
            // only the product name and image, and its claim tap calls onClaimClicked with no
            // arguments.
            dropShipCart.giftWithPurchaseItem?.let {
                items.add(
                    DropShipItem.GiftWithPurchase(
                        gwpTitle = it.productName,
                        gwpImage = it.productImage,
                    )
                )
            }
        }

        // add shipments when not live
        if (!isLive) {
            // Cards are numbered from one: with three shipments, the second gets shipmentPlace 2
            // and shipmentSize 3, the two values its title is formatted with. When isLive is true,
            // no shipment cards are listed.
            dropShipCart.shipments.forEachIndexed { index, shipment ->
                items.add(
                    DropShipItem.Shipment(
                        shipment = shipment,
                        shipmentTitle = R.string.shipment_total_counter,
                        shipmentPlace = index + 1,
                        shipmentSize = dropShipCart.shipments.size
                    )
                )
            }
        }

        // ListAdapter runs callback once the new list has been committed.
        submitList(items, callback)
    }

    /**
     * The holder is recycled between shipments, so bind must set every view on each call, and a
     * timer from an earlier shipment must not outlive the rebind.
     */
    class DropShipShipmentViewHolder(
        val binding: ItemDropShipShipmentBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * This adapter is created on the first bind only, so it keeps the callbacks and guest flag
         * from that bind; later binds just submit the new product list to it.
         */
        private var orderAdapter: DropShipOrderAdapter? = null

        fun bind(
            item: DropShipItem.Shipment,
            onDeleteProductClicked: (csOrder: CSOrder, sharedImageView: AppCompatImageView) -> Unit,
            onProductClicked: (productId: Int, productName: String, size: String) -> Unit,
            onEditShippingOptionsClicked: (shipmentId: Int, shipmentPlace: String) -> Unit,
            isGuestMode: Boolean,
        ) {
            // The title string takes place and size as format arguments, for example 2 and 3 for
            // the second of three shipments.
            binding.itemDropShipShipmentTitleText.text =
                itemView.context.getString(
                    item.shipmentTitle,
                    item.shipmentPlace,
                    item.shipmentSize,
                )
            binding.itemDropShipShipmentEditText.visibility =
                if (item.shipment.hasShipmentOptions) View.VISIBLE else View.GONE
            // The edit callback gets the shipment id and the title text as rendered, not the raw
            // place number.
            binding.itemDropShipShipmentEditText.setOnClickListener {
                onEditShippingOptionsClicked.invoke(
                    item.shipment.shipmentID,
                    binding.itemDropShipShipmentTitleText.text.toString()
                )
            }

            // timer/group management...
            val timerSeconds = item.shipment.freeShippingTimerEnd
            // Type and price are filled on both paths, so they are ready when the timer ends.
            binding.itemDropShipShipmentTypeText.text = item.shipment.shippingTitle
            binding.itemDropShipShipmentPriceText.text = item.shipment.shippingFeeLabel
            // A missing, zero or past end time shows the regular shipping info and stops any timer.
            if (timerSeconds != null && timerSeconds > Instant.now().epochSecond) {
                // The end time, in epoch seconds, is still ahead of now. The timer restarts from
                // the remaining time on each bind, and the free-shipping group replaces the
                // regular group until onFinish swaps them back.
                createCountdownTimer(item.shipment)
                binding.itemDropShipShipmentFreeShippingGroup.show()
                binding.itemDropShipShipmentGroup.hide()
            } else {
                // This cancels a timer left from an earlier shipment bound to this holder, whose
                // onFinish would otherwise toggle these groups later.
                shippingTimer?.cancel()
                binding.itemDropShipShipmentFreeShippingGroup.hide()
                binding.itemDropShipShipmentGroup.show()
            }

            binding.itemDropShipShipmentFulfilledText.text = item.shipment.shippingDetails
            // The product count is both the plural selector and the format argument, so one
            // product picks the singular form.
            binding.itemDropShipShipmentTotalText.text = itemView.resources.getQuantityString(
                R.plurals.filter_total_items,
                item.shipment.cartProducts.size,
                item.shipment.cartProducts.size,
            )
            if (orderAdapter == null) {
                orderAdapter = DropShipOrderAdapter(
                    onDeleteProductClicked,
                    onProductClicked,
                    isGuestMode
                )
                binding.itemDropShipShipmentProductList.adapter = orderAdapter
            }
            orderAdapter?.submitList(item.shipment.cartProducts)
        }

        /**
         * Kept per holder so that both createCountdownTimer and the expired branch of bind can
         * cancel the previous timer.
         */
        var shippingTimer: CountDownTimer? = null
        /**
         * The remaining time is worked out again from the clock; for example, an end 90 seconds
         * ahead gives 90000 ms. A missing end counts as 0, which gives a negative value and the
         * else branch.
         */
        private fun createCountdownTimer(shipment: CSShipment) {
            // get time countdown time here and convert to millis
            val timeLeftMillis =
                ((shipment.freeShippingTimerEnd ?: 0) - Instant.now().epochSecond) * 1000

            // if it's > 0, start countdown
            if (timeLeftMillis > 0) {
                // initial timer
                shippingTimer?.cancel()
                shippingTimer = null
                // The earlier timer is cancelled first, so at most one timer per holder can reach
                // this binding. It ticks every second, but onTick does nothing, so only the finish
                // has an effect.
                shippingTimer = object : CountDownTimer(timeLeftMillis, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        // countdown over, fall back to the regular shipping info
                        binding.itemDropShipShipmentFreeShippingGroup.hide()
                        binding.itemDropShipShipmentGroup.show()
                    }
                }.start()
            } else {
                // timer is invalid, destroy
                shippingTimer?.cancel()
                // Reached when the end time is no longer ahead once recomputed here; the holder is
                // then left with no timer.
                shippingTimer = null
            }
        }

        companion object {
            /**
             * The view is inflated without attaching it to parent, since RecyclerView adds it
             * itself.
             */
            fun from(parent: ViewGroup): DropShipShipmentViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ItemDropShipShipmentBinding.inflate(layoutInflater, parent, false)
                return DropShipShipmentViewHolder(binding)
            }
        }
    }

    /**
     * Row for contact, address, payment or notes. Its info may hold several lines, which are shown
     * in up to three text views.
     */
    class DropShipOptionViewHolder(
        private val binding: ItemDropShipOptionBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            option: DropShipItem.Option,
            onOptionItemClicked: (direction: NavDirections) -> Unit,
        ) {
            binding.itemDropShipOptionTitleText.setText(option.optionTitle)
            // These views are reset first because the holder may be recycled from a row that
            // showed more lines.
            binding.itemDropShipOptionContentTextSecond.hide()
            binding.itemDropShipOptionContentTextThird.hide()
            // Null, empty or whitespace-only info shows the tap-to-add prompt in the empty style.
            if (option.info.isNullOrBlank()) {
                binding.itemDropShipOptionContentText.setText(R.string.tap_to_add)
                binding.itemDropShipOptionContentText.setTextAppearance(R.style.TextAppearance_MultiShipment_Info_Content)
            } else {
                // Lines past the third are dropped. For example, a two-line address fills the
                // first and second views and leaves the third hidden. Only the first line switches
                // the main view to the filled style.
                option.info.lines().forEachIndexed { index, line ->
                    when (index) {
                        0 -> {
                            binding.itemDropShipOptionContentText.text = line
                            binding.itemDropShipOptionContentText.setTextAppearance(R.style.TextAppearance_MultiShipment_Info_Content_Fill)
                        }

                        // The second and third views are hidden above and shown here when their
                        // line exists.
                        1 -> {
                            binding.itemDropShipOptionContentTextSecond.text = line
                            binding.itemDropShipOptionContentTextSecond.show()
                        }

                        2 -> {
                            binding.itemDropShipOptionContentTextThird.text = line
                            binding.itemDropShipOptionContentTextThird.show()
                        }
                    }
                }
            }
            // A tap does nothing when the option has no location; otherwise its NavDirections go
            // to the click lambda.
            binding.root.setOnClickListener {
                option.location?.let {
                    onOptionItemClicked.invoke(it)
                }
            }
        }

        companion object {
            fun from(parent: ViewGroup): DropShipOptionViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ItemDropShipOptionBinding.inflate(layoutInflater, parent, false)
                return DropShipOptionViewHolder(binding)
            }
        }
    }

    /**
     * Gift row. Apart from the product name and image, its text comes from the layout.
     */
    class DropShipGWPItemViewHolder(
        private val binding: ItemGiftWithPurchaseItemBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        companion object {
            fun from(parent: ViewGroup): DropShipGWPItemViewHolder {
                val layoutInflater = LayoutInflater.from(parent.context)
                val binding = ItemGiftWithPurchaseItemBinding.inflate(layoutInflater, parent, false)
                return DropShipGWPItemViewHolder(binding)
            }
        }

        fun bind(
            item: DropShipItem.GiftWithPurchase,
            onClaimClicked: () -> Unit,
        ) {
            // This rewrites whatever text the view already holds, which on first bind is the
            // layout's text, with its words passed through capitalizeWords.
            binding.gwpFreeText.text = binding.gwpFreeText.text.toString().capitalizeWords()
            binding.gwpProductName.text = item.gwpTitle
            // The listener is replaced on each bind, so a recycled gift row calls only the latest
            // lambda.
            binding.gwpClaimButton.setOnClickListener { onClaimClicked.invoke() }
            // The image value is handed as is to the project's load extension on the image view.
            binding.gwpImage.load(item.gwpImage)
        }
    }
}
