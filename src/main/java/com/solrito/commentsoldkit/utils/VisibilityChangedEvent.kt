/*
 * Forwards visibility changes to a single listener: setListener replaces any earlier one, null
 * clears it, and onVisibilityChanged is dropped when none is set.
 */
package com.solrito.commentsoldkit.utils

/** Tells one listener when something is shown or hidden. */
class VisibilityChangedEvent {

    interface VisibilityChangedEventListener {
        fun onVisibilityChanged(isVisible: Boolean)
    }

    private var listener: VisibilityChangedEventListener? = null

    fun setListener(listener: VisibilityChangedEventListener?) {
        this.listener = listener
    }

    fun onVisibilityChanged(isVisible: Boolean) {
        listener?.onVisibilityChanged(isVisible)
    }
}
