package com.solrito.commentsoldkit.modules.major

import com.solrito.commentsoldkit.entities.CSLiveSaleStream
import com.solrito.commentsoldkit.entities.CSUserStatus

data class MainActivityState(
    val liveSaleStream: CSLiveSaleStream? = null,
    val isHomeSearchEnabled: Boolean = false,
    val isShopSearchEnabled: Boolean = false,
    val searchQuery: String = "",
    val userStatus: CSUserStatus? = null,
    val cartCount: Int = 0
)
