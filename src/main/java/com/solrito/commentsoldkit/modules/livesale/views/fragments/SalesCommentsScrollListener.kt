package com.solrito.commentsoldkit.modules.livesale.views.fragments

import androidx.recyclerview.widget.RecyclerView

/** A comment list being dragged stops fading and shows fully. */
class SalesCommentsScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            // The running fade is stopped first; otherwise it would keep lowering alpha after it
            // is set back to 1.
            recyclerView.animate().cancel()
            recyclerView.alpha = 1f
        }
    }
}
