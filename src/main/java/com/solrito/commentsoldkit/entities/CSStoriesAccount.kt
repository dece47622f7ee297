package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The shop's stories account shown on the feature menu. */
data class CSStoriesAccount(
    @SerializedName("username")
    val username: String? = null,
    @SerializedName("profileImage")
    val profileImage: String? = null
) : Serializable
