package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The tabs of the feature menu. */
data class CSFeaturedMenuHolder(
    @SerializedName("featuredItems")
    val featuredItems: MutableList<CSMenuItem> = mutableListOf()
) : Serializable
