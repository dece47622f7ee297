package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Card checkout body; [cardId] and [amount] are required, notes and the offer may be null.
 */
data class CSPostStripeCard(
    @SerializedName("cardId")
    val cardId: String,
    @SerializedName("orderNotes")
    val orderNotes: String?,
    @SerializedName("amount")
    val amount: Double,
    /** The secondary offer taken with this purchase, or null. */
    @SerializedName("secondaryOfferId")
    val secondaryOfferId: Int? = null
) : Serializable
