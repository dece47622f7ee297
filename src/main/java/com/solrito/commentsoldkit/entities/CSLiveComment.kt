package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A viewer's comment during a live sale; [productID] names the product it asks about, if any. */
data class CSLiveComment(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("comment")
    val comment: String? = null,
    @SerializedName("productID")
    val productID: Int? = null
) : Serializable
