/*
 * The answer to deleting a cart item: a server message, possibly null.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSDefaultResponse(
    @SerializedName("message")
    val message: String? = null
) : Serializable
