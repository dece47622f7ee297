/*
 * The client token Gson reads for PayPal, null when the reply lacks it.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSPayPalToken(
    @SerializedName("clientToken")
    val clientToken: String? = null
) : Serializable
