package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One page of favourites, newest first. */
data class CSFavorites(
    @SerializedName("hasOlder")
    val hasOlder: Boolean = false,
    @SerializedName("favorites")
    val favorites: List<CSFeedProduct> = emptyList()
) : Serializable
