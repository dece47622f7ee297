package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The live sale now on air. */
data class CSLiveSaleStream(
    @SerializedName("streamID")
    val streamID: Int,
    @SerializedName("title")
    val title: String? = null
) : Serializable
