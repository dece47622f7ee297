/*
 * A link with its title, both declared non-null, mapped by Gson.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSProfileLink(
    @SerializedName("title")
    val title: String,
    @SerializedName("url")
    val url: String
) : Serializable
