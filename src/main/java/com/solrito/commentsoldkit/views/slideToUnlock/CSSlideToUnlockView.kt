package com.solrito.commentsoldkit.views.slideToUnlock

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/** A slider that reports once when slid to its end; [reset] brings the thumb back. */
class CSSlideToUnlockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatSeekBar(context, attrs) {

    private var listener: CSSlideToUnlockListener? = null

    init {
        // A rebuilt screen starts at the beginning: a restored end position is no slide.
        isSaveEnabled = false
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser isn't checked, so progress set in code also reports; a disabled view
                // never does.
                if (progress >= max && isEnabled) {
                    listener?.onSlideFinished()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Let go before the end: the thumb goes back.
                if (seekBar.progress < max) {
                    // Setting progress 0 calls onProgressChanged again, but below max, so nothing
                    // reports.
                    reset()
                }
            }
        })
    }

    fun setOnSlideToUnlockListener(listener: CSSlideToUnlockListener) {
        this.listener = listener
    }

    fun reset() {
        progress = 0
    }

    fun changeEnabled(enabled: Boolean) {
        isEnabled = enabled
        // Disabling also returns the thumb, so a re-enabled slider never starts at the end.
        if (!enabled) {
            reset()
        }
    }
}
