package com.solrito.commentsoldkit.utils

/** The product list a content view came from, as logged. */
enum class CSFeedType {
    /**
     * The only constant; any `when` over this enum has one case.
     */
    FAVORITES
}
