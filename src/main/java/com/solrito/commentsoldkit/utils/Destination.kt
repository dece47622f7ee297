package com.solrito.commentsoldkit.utils

/** The kind of screen a deep link opens. */
enum class Destination {
    HOME,
    PRODUCT,
    CATEGORY,
    COLLECTION,
    CMS_PAGE,
    MENU,
    FEED,
    LIVE,
    SEARCH,
    CHECKOUT,
    /**
     * For a deep link that fits none of the other kinds.
     */
    UNKNOWN
}
