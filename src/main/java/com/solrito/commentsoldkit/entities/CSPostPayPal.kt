/*
 * A PayPal nonce and a fenbenorToken, which Gson writes under those keys.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Either value may be null.
 */
data class CSPostPayPal(
    @SerializedName("paypalNonce")
    val paypalNonce: String?,
    @SerializedName("fenbenorToken")
    val fenbenorToken: String?
) : Serializable
