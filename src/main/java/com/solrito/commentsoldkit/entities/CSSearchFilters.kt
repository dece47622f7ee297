package com.solrito.commentsoldkit.entities

import java.io.Serializable

/**
 * A snapshot of the chosen search options; [sizeFilter] is CSSearchOptions.sizeFilterLine, each
 * size followed by a comma ("S,M,").
 */
data class CSSearchFilters(
    val sizeFilter: String,
    val isSearchInStock: Boolean
) : Serializable {

    /** The sizes as sent to the server ("S,M"), or null when none is chosen. */
    val cleanSizeFilter: String?
        get() = sizeFilter.removeSuffix(",").ifEmpty { null }
}
