/*
 * Formats numbers for display: US dollar amounts, and millisecond durations as zero-padded minutes
 * and seconds.
 */
package com.solrito.commentsoldkit.utils

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The amount in dollars: 12.5 → "$12.50", -3.0 → "-$3.00". */
fun Double.doubleToPriceFormatString(): String = NumberFormat.getCurrencyInstance(Locale.US).format(this)

/** Milliseconds as "mm:ss" (minutes go past 59: 3 700 000 → "61:40"). */
fun Long.toFormattedTimerString(): String {
    // Negatives clamp to zero and show 00:00; leftover milliseconds are dropped, so 1999 becomes
    // 00:01.
    val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(this.coerceAtLeast(0))
    return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
}
