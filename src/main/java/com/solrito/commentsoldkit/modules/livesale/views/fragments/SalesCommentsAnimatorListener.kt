package com.solrito.commentsoldkit.modules.livesale.views.fragments

import android.animation.Animator
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R

/** Once the comments faded out (not cancelled), the list goes back to the newest comment, where the next ones appear. */
class SalesCommentsAnimatorListener(private val fragment: SalesCommentsFragment) : Animator.AnimatorListener {

    private var isCancelled = false

    override fun onAnimationStart(animation: Animator) {
        // Reset at each start, so a cancel in an earlier run does not block this run's end.
        isCancelled = false
    }

    override fun onAnimationEnd(animation: Animator) {
        // onAnimationEnd also follows a cancel, and the flag skips the scroll then. The fragment
        // must still be added for its view to be there.
        if (!isCancelled && fragment.isAdded) {
            fragment.view?.findViewById<RecyclerView>(R.id.sales_comments_recycler_view)?.scrollToPosition(0)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        isCancelled = true
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
