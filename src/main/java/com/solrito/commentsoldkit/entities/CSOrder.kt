package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One line of a cart (or of a placed order). */
data class CSOrder(
    @SerializedName("cartID")
    val cartID: Int,
    @SerializedName("productID")
    val productID: Int,
    @SerializedName("productName")
    val productName: String? = null,
    /** Option name to value, e.g. "color" to "Red". */
    @SerializedName("variantMap")
    val variantMap: Map<String, String>? = null,
    @SerializedName("price")
    val price: Double? = null,
    @SerializedName("thumbnail")
    val thumbnail: String? = null
) : Serializable
