/*
 * The cart/count answer; count is 0 when built without a value.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSCartCount(
    @SerializedName("count")
    val count: Int = 0
) : Serializable
