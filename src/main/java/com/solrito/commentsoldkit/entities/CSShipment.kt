/*
 * One shipment of a cart: its ID, whether it has shipment options, when its free shipping ends,
 * its shipping title, fee label and details, and the cart lines (CSOrder) it holds.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * shipmentID is the only field with no default, so building one in code needs just that ID.
 */
data class CSShipment(
    @SerializedName("shipmentID")
    val shipmentID: Int,
    @SerializedName("hasShipmentOptions")
    val hasShipmentOptions: Boolean = false,
    /** Epoch seconds at which free shipping for this shipment ends, or null. */
    @SerializedName("freeShippingTimerEnd")
    val freeShippingTimerEnd: Long? = null,
    @SerializedName("shippingTitle")
    val shippingTitle: String? = null,
    @SerializedName("shippingFeeLabel")
    val shippingFeeLabel: String? = null,
    @SerializedName("shippingDetails")
    val shippingDetails: String? = null,
    @SerializedName("cartProducts")
    val cartProducts: List<CSOrder> = emptyList()
) : Serializable
