package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A live sale (or a replay of one) as the player needs it: its stream link, how long it has been
 * on air, its watchers, whether it is still live and whether this shopper is blocked from it.
 */
data class CSLiveSale(
    @SerializedName("streamID")
    val streamID: Int = 0,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("streamURL")
    val streamURL: String? = null,
    @SerializedName("secondsLive")
    val secondsLive: Long = 0,
    @SerializedName("watchers")
    val watchers: Int = 0,
    @SerializedName("isLive")
    val isLive: Boolean = false,
    @SerializedName("isUserBlocked")
    val isUserBlocked: Boolean = false
) : Serializable
