package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One page of products, with the number of products matching in all pages. */
data class CSSearchResult(
    @SerializedName("products")
    val products: List<CSFeedProduct>? = null,
    @SerializedName("totalItems")
    val totalItems: Int? = null
) : Serializable
