package com.solrito.commentsoldkit.utils

/** Where the shopper came from when a screen opens; sent with analytics events. */
enum class CSTransitionSource {
    APP_LINK,
    BANNER,
    CAROUSEL,
    CATEGORY,
    CMS_PAGE,
    COLLECTION,
    FEED,
    HOME,
    INSTAGRAM_STORY,
    LIVE_REPLAY,
    LIVE_SALE,
    NESTED_MENU,
    ORGANIC,
    PRODUCT,
    PUSH,
    SHOP,
    /**
     * For an origin that fits none of the other sources.
     */
    UNKNOWN
}
