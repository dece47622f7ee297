/*
 * The collections/{idOrSlug} answer, holding only the collection's title.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSCollectionInfo(
    @SerializedName("title")
    val title: String? = null
) : Serializable
