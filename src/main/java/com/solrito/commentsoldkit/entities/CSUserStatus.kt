package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** What the server knows of this device's user. */
data class CSUserStatus(
    @SerializedName("isGuest")
    val isGuest: Boolean = true
) : Serializable
