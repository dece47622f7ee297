/*
 * A subcategory with its numeric ID and an optional title, read by Gson.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSSubcategory(
    @SerializedName("id")
    val id: Int,
    @SerializedName("title")
    val title: String? = null
) : Serializable
