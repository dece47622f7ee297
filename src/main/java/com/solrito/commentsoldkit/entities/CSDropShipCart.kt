/*
 * Models the cart/dropship answer, the cart as a list of shipments, and exposes it through CSCart
 * so checkout can read it like the legacy cart. Money arrives in two forms: finalAmount and
 * deducedBalance are numbers, while subtotal, shipping and tax arrive as Line values whose amounts
 * are already formatted labels. The nested types only hold JSON; none of them computes anything.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The cart split into shipments (one per fulfilment), each with its own shipping. */
data class CSDropShipCart(
    @SerializedName("shipments")
    val shipments: List<CSShipment> = emptyList(),
    @SerializedName("finalAmount")
    override val finalAmount: Double = 0.0,
    @SerializedName("deducedBalance")
    override val deducedBalance: Double? = null,
    @SerializedName("address")
    override val address: CSAddress? = null,
    @SerializedName("email")
    override val email: String? = null,
    @SerializedName("countryCode")
    override val countryCode: String? = null,
    @SerializedName("zip")
    override val zip: String? = null,
    @SerializedName("customerName")
    override val customerName: String = "",
    @SerializedName("isLocalPickupSelected")
    val isLocalPickupSelected: Boolean = false,
    @SerializedName("giftWithPurchaseItem")
    val giftWithPurchaseItem: CSGiftWithPurchaseItem? = null,
    @SerializedName("checkoutMessage")
    val checkoutMessage: String? = null,
    @SerializedName("coupon")
    val coupon: Coupon? = null,
    @SerializedName("storeCreditApplied")
    val storeCreditApplied: Amount? = null,
    @SerializedName("subtotal")
    val subtotal: Line = Line(),
    @SerializedName("shippingTotal")
    val shippingTotal: Line = Line(),
    @SerializedName("tax")
    val tax: Line = Line(),
    @SerializedName("customer")
    val customer: Customer = Customer()
) : CSCart, Serializable {

    /**
     * Empty when no shipment has products; with no shipments at all, all() returns true, so an
     * empty shipment list also counts as empty.
     */
    override val isCartEmpty: Boolean
        get() = shipments.all { it.cartProducts.isEmpty() }

    /**
     * The applied coupon: its name, the discount as a number and a label to show.
     */
    data class Coupon(
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("discount")
        val discount: Double = 0.0,
        @SerializedName("label")
        val label: String? = null
    ) : Serializable

    /**
     * An amount paired with its display label and a message, used both for store credit applied
     * and for the customer's available credit.
     */
    data class Amount(
        @SerializedName("amount")
        val amount: Double = 0.0,
        @SerializedName("amountLabel")
        val amountLabel: String? = null,
        @SerializedName("actionMessage")
        val actionMessage: String? = null
    ) : Serializable

    /** A summary line: its title and its amount as shown, e.g. "$4.00". */
    data class Line(
        @SerializedName("title")
        val title: String? = null,
        @SerializedName("amountLabel")
        val amountLabel: String? = null
    ) : Serializable

    /**
     * The customer as checkout shows them: contact text, saved addresses and store credit, which
     * is null when none is given.
     */
    data class Customer(
        @SerializedName("contactInformation")
        val contactInformation: ContactInformation = ContactInformation(),
        @SerializedName("addresses")
        val addresses: List<CustomerAddress> = emptyList(),
        @SerializedName("storeCredit")
        val storeCredit: Amount? = null
    ) : Serializable

    /**
     * Contact details arrive as one display string.
     */
    data class ContactInformation(
        @SerializedName("displayText")
        val displayText: String? = null
    ) : Serializable

    /**
     * Each saved address comes as a single ready string.
     */
    data class CustomerAddress(
        @SerializedName("newAddressString")
        val newAddressString: String? = null
    ) : Serializable
}
