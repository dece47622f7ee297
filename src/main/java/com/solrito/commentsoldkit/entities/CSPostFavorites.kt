package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Request body pairing a product with a customer's favorites.
 */
data class CSPostFavorites(
    /** Null: the customer of the request's token. */
    @SerializedName("customerID")
    val customerID: Int?,
    @SerializedName("productID")
    val productID: Int
) : Serializable
