/*
 * A JWT read by Gson, null when the reply has none.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSStatusJWT(
    @SerializedName("jwt")
    val jwt: String? = null
) : Serializable
