/*
 * The device token, device name and device version that Gson writes, with two flags: whether the
 * prompt was given and whether permission was given.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * No field has a default, so a caller must supply all five.
 */
data class CSPostDeviceInfo(
    @SerializedName("deviceToken")
    val deviceToken: String,
    @SerializedName("deviceName")
    val deviceName: String,
    @SerializedName("deviceVersion")
    val deviceVersion: String,
    @SerializedName("promptGiven")
    val promptGiven: Boolean,
    @SerializedName("permissionGiven")
    val permissionGiven: Boolean
) : Serializable
