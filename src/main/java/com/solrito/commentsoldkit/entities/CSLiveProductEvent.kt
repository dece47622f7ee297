package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A product shown during a live sale, with the overlay text (markdown) shown over the video. */
data class CSLiveProductEvent(
    @SerializedName("overlayText")
    val overlayText: String? = null,
    @SerializedName("productDetails")
    val productDetails: CSLiveProductDetails = CSLiveProductDetails()
) : Serializable

/**
 * A missing price reads as 0.0 and a missing productID as null, so check productID before use.
 */
data class CSLiveProductDetails(
    @SerializedName("productID")
    val productID: Int? = null,
    @SerializedName("productName")
    val productName: String? = null,
    @SerializedName("imageURL")
    val imageURL: String? = null,
    @SerializedName("price")
    val price: Double = 0.0
) : Serializable
