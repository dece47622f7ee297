/*
 * The answer of each checkout call (card, Stripe, PayPal, Klarna, Sezzle): a success flag and the
 * order that was placed.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSCheckoutCompletedSummary(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("order")
    val order: Order
) : Serializable {

    /**
     * The placed order: its id, the money totals as plain doubles, the coupon name if any, and the
     * products bought as CSOrder lines.
     */
    data class Order(
        @SerializedName("orderId")
        val orderId: Int = 0,
        @SerializedName("total")
        val total: Double = 0.0,
        @SerializedName("subtotal")
        val subtotal: Double = 0.0,
        @SerializedName("shipCharged")
        val shipCharged: Double = 0.0,
        @SerializedName("taxTotal")
        val taxTotal: Double = 0.0,
        @SerializedName("couponDiscount")
        val couponDiscount: Double = 0.0,
        @SerializedName("coupon")
        val coupon: String? = null,
        @SerializedName("products")
        val products: List<CSOrder> = emptyList()
    ) : Serializable
}
