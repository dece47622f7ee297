/*
 * A coupon code that Gson writes under the key "code".
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSPostCoupon(
    @SerializedName("code")
    val code: String
) : Serializable
