/*
 * Server-sent app version for the Android platform, under key "android".
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSAppVersions(
    @SerializedName("android")
    val android: String? = null
) : Serializable
