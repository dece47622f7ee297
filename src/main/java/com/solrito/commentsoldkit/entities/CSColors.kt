/*
 * Server theme colour as a hex string; tintColorInt parses it with Color.parseColor, which throws
 * on a malformed string.
 */
package com.solrito.commentsoldkit.entities

import android.graphics.Color
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSColors(
    @SerializedName("tint")
    val tint: String = "#000000"
) : Serializable {

    val tintColorInt: Int
        get() = Color.parseColor(tint)
}
