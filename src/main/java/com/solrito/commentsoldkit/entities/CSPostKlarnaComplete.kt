/*
 * An amount that Gson writes together with a payment intent ID, order notes and a fenbenorToken.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Only amount is declared non-null; the three strings may be null.
 */
data class CSPostKlarnaComplete(
    @SerializedName("amount")
    val amount: Double,
    @SerializedName("paymentIntentId")
    val paymentIntentId: String?,
    @SerializedName("orderNotes")
    val orderNotes: String?,
    @SerializedName("fenbenorToken")
    val fenbenorToken: String?
) : Serializable
