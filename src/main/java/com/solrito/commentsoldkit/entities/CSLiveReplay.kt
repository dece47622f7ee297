package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A recorded live sale; [eventID] is the paging cursor of the replay list. */
data class CSLiveReplay(
    @SerializedName("eventID")
    val eventID: Int,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("thumbnail")
    val thumbnail: String? = null
) : Serializable
