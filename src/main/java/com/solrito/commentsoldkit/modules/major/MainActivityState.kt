/*
 * Holds one snapshot of the main screen: the current live sale stream, which search bars are
 * enabled, the search query, user status, bag count and a one-shot sign-in event.
 */
package com.solrito.commentsoldkit.modules.major

import com.solrito.commentsoldkit.entities.CSLiveSaleStream
import com.solrito.commentsoldkit.entities.CSUserStatus
import com.solrito.commentsoldkit.utils.Event

/**
 * With every field defaulted, MainActivityState() is the state before anything has loaded.
 */
data class MainActivityState(
    val liveSaleStream: CSLiveSaleStream? = null,
    val isHomeSearchEnabled: Boolean = false,
    val isShopSearchEnabled: Boolean = false,
    val searchQuery: String = "",
    val userStatus: CSUserStatus? = null,
    val cartCount: Int = 0,
    /** The jwt of a linked Facebook login is stored. */
    val signedIn: Event<Boolean>? = null
)
