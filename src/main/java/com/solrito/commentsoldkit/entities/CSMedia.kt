package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A photo or video of a product. */
data class CSMedia(
    @SerializedName("mediaURL")
    val mediaURL: String? = null
) : Serializable
