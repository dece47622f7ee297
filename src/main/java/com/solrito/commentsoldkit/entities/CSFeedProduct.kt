package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A product as listed in feeds, search results, collections and favourites. */
data class CSFeedProduct(
    @SerializedName("productID")
    val productID: Int,
    @SerializedName("productName")
    val productName: String? = null,
    @SerializedName("thumbnail")
    val thumbnail: String? = null,
    @SerializedName("minPrice")
    val minPrice: Double = 0.0,
    @SerializedName("maxRetail")
    val maxRetail: Double = 0.0,
    @SerializedName("isFavorite")
    val isFavorite: Boolean = false,
    /** Paging cursor of the favourites list; 0 outside it. */
    @SerializedName("favoriteID")
    val favoriteID: Int = 0,
    /** Set when the listing stands for one variant rather than the whole product. */
    @SerializedName("variantID")
    val variantID: Int? = null
) : Serializable
