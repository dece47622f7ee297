package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * cardID is what checkout/card sends as source and deleteCard takes in its path.
 */
data class CSCard(
    /** Kept as the payment source ("DEFAULT_SOURCE") when this card is chosen. */
    @SerializedName("cardID")
    val cardID: String,
    @SerializedName("isDefault")
    val isDefault: Boolean = false,
    @SerializedName("brand")
    val brand: String? = null,
    @SerializedName("lastFour")
    val lastFour: String? = null
) : Serializable
