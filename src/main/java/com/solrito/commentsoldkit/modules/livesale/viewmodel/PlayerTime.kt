package com.solrito.commentsoldkit.modules.livesale.viewmodel

/** Where playback is, in milliseconds. */
data class PlayerTime(val position: Long, val duration: Long)
