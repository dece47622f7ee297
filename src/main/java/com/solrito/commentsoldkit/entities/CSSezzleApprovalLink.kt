/*
 * Whether the request succeeded and the approval link, defaulting to false and null.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSSezzleApprovalLink(
    @SerializedName("isSuccessful")
    val isSuccessful: Boolean = false,
    @SerializedName("link")
    val link: String? = null
) : Serializable
