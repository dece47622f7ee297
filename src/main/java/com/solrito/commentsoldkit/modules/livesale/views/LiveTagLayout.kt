/*
 * Shows one bold, white, padded text label inside a frame and switches its text and background
 * between a live look and a replay look. The label is built once and added in init, which also
 * applies the live look, so a new view shows as live until flipToReplayLayout is called.
 */
package com.solrito.commentsoldkit.modules.livesale.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solrito.commentsoldkit.R

/** The badge in the corner of the live sale: LIVE on red, or REPLAY on grey. */
class LiveTagLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val label = TextView(context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.csWhite))
        setTypeface(typeface, Typeface.BOLD)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // Six dp converted to pixels by screen density; at density 2 this is 12px, giving 24px
        // left and right and 6px top and bottom.
        val padding = (6 * resources.displayMetrics.density).toInt()
        setPadding(padding * 2, padding / 2, padding * 2, padding / 2)
    }

    init {
        addView(label)
        flipToLiveLayout()
    }

    fun flipToLiveLayout() {
        label.setText(R.string.live_tag_live)
        label.setBackgroundResource(R.drawable.live_tag_live_background)
    }

    fun flipToReplayLayout() {
        label.setText(R.string.live_tag_replay)
        label.setBackgroundResource(R.drawable.live_tag_replay_background)
    }
}
