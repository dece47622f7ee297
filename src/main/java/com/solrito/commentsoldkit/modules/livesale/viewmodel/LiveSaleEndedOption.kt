package com.solrito.commentsoldkit.modules.livesale.viewmodel

/** Why the live sale screen closed itself; returned to the caller as LIVE_SALE_RESULT_STATUS_KEY. */
enum class LiveSaleEndedOption {
    /** The live sale ended while the shopper watched it. */
    DuringLive,

    /** No live sale was on air when the screen opened. */
    NotLive
}
