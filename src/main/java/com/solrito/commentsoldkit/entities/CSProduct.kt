package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A product with its photos and variants; the defaults let a partial response or a feed listing
 * stand in for it.
 */
data class CSProduct(
    @SerializedName("productID")
    val productID: Int,
    /** The cart line holding this product, or 0. */
    @SerializedName("cartID")
    val cartID: Int = 0,
    @SerializedName("productName")
    val productName: String = "",
    @SerializedName("thumbnail")
    val thumbnail: String? = null,
    @SerializedName("minPrice")
    val minPrice: Double = 0.0,
    @SerializedName("maxPrice")
    val maxPrice: Double = 0.0,
    @SerializedName("videoCount")
    val videoCount: Int = 0,
    @SerializedName("photos")
    val photos: List<CSMedia> = emptyList(),
    @SerializedName("inventoryArray")
    val inventoryArray: List<CSVariant> = emptyList(),
    /** The main video's file, or null. */
    @SerializedName("filename")
    val filename: String? = null
) : Serializable {

    /** What is known from a feed listing, until the full product loads. */
    constructor(feedProduct: CSFeedProduct) : this(
        productID = feedProduct.productID,
        productName = feedProduct.productName ?: "",
        thumbnail = feedProduct.thumbnail,
        minPrice = feedProduct.minPrice,
        maxPrice = feedProduct.maxRetail
    )

    /** The variant with this color and size; null and "" both mean the product lacks that option. */
    fun getVariant(color: String?, size: String?): CSVariant? = inventoryArray.firstOrNull {
        (it.color ?: "") == (color ?: "") && (it.size ?: "") == (size ?: "")
    }

    /**
     * Also true when [inventoryArray] is empty, since all() holds for no elements; null and ""
     * both count as no size.
     */
    fun hasNoSizes(): Boolean = inventoryArray.all { it.size.isNullOrEmpty() }

    /**
     * Same rule as hasNoSizes, applied to colors.
     */
    fun hasNoColors(): Boolean = inventoryArray.all { it.color.isNullOrEmpty() }
}
