package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An entry of a shop menu or of the feature menu. */
data class CSMenuItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("hasNesting")
    val hasNesting: Boolean = false,
    @SerializedName("isHeader")
    val isHeader: Boolean = false,
    /** Where the item leads, in the format [CSMenuDestination.parse] reads. */
    @SerializedName("destination")
    val destination: String? = null
) : Serializable {

    /**
     * Parsed afresh on each read, not cached; a header always gives Error, whatever its
     * destination.
     */
    val menuDestination: CSMenuDestination
        get() = CSMenuDestination.parse(destination, isHeader)
}
