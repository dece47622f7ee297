/*
 * Counts down once per second toward a checkout deadline and writes the remaining time into the
 * checkout fragment's timer text, with only the time shown in red. When it finishes it hides the
 * timer block and cancels and clears the fragment's shippingTimer.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.graphics.Color
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.core.view.isVisible
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.utils.toFormattedTimerString

internal class CheckoutCountdownTimer(
    millisInFuture: Long,
    private val fragment: CheckoutFragment
) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        val uiString = millisUntilFinished.toFormattedTimerString()
        val completedString = fragment.getString(R.string.shopping_cart_time_left, uiString)
        // The span runs from where the time text sits inside the formatted sentence to its end, so
        // only the time turns red.
        val remainingIndex = completedString.indexOf(uiString)
        val foregroundSpan = ForegroundColorSpan(Color.RED)
        val spannable = SpannableStringBuilder(completedString)
        spannable.setSpan(
            foregroundSpan,
            remainingIndex,
            remainingIndex + uiString.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
        )

        // The text is built on every tick, but the view is set only while the fragment is visible,
        // so ticks while it is hidden change nothing on screen.
        if (fragment.isVisible) {
            fragment.binding.checkoutTimeLeft.checkoutTimerTextView.text = spannable
        }
    }

    override fun onFinish() {
        if (fragment.isVisible) {
            fragment.binding.checkoutTimeLeft.root.isVisible = false
        }
        fragment.shippingTimer?.cancel()
        fragment.shippingTimer = null
    }
}
