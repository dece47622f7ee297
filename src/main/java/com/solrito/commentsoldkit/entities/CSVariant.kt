package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSVariant(
    @SerializedName("id")
    val id: Int,
    @SerializedName("productID")
    val productID: Int,
    @SerializedName("color")
    val color: String? = null,
    @SerializedName("size")
    val size: String? = null,
    @SerializedName("price")
    val price: Double = 0.0,
    /** Units in stock. */
    @SerializedName("quantity")
    val quantity: Int = 0
) : Serializable {

    /** The options this variant has, e.g. "color" to "Red" and "size" to "M"; null when none. */
    val eventVariantMap: Map<String, String>?
        get() {
            // LinkedHashMap keeps color ahead of size in iteration order.
            val map = LinkedHashMap<String, String>()
            color?.takeIf { it.isNotEmpty() }?.let { map["color"] = it }
            size?.takeIf { it.isNotEmpty() }?.let { map["size"] = it }
            // No non-empty option gives null rather than an empty map, e.g. color "" with size
            // null.
            return map.ifEmpty { null }
        }
}
