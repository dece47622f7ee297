/*
 * Answer of checkout/klarna/intent: a success flag, the client token and the payment intent id,
 * both null when the server sends none.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSKlarnaToken(
    @SerializedName("isSuccessful")
    val isSuccessful: Boolean = false,
    @SerializedName("clientToken")
    val clientToken: String? = null,
    @SerializedName("paymentIntentId")
    val paymentIntentId: String? = null
) : Serializable
