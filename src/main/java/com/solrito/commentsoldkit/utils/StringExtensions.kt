package com.solrito.commentsoldkit.utils

import android.util.Patterns
import java.util.Locale

/**
 * This "#RRGGBB" (or "#AARRGGBB") colour at [level] tenths of full opacity, as "#AARRGGBB"; e.g.
 * "#FF0000".getTintString(5) is "#80FF0000".
 */
fun String.getTintString(level: Int): String {
    // Level is clamped to 0..10, then rounded: 5 → 127.5 → 128 = 0x80.
    val alpha = Math.round(255 * level.coerceIn(0, 10) / 10f)
    // takeLast(6) drops any alpha already given: "#40FF0000" keeps only FF0000.
    return String.format(Locale.US, "#%02X%s", alpha, removePrefix("#").takeLast(6))
}

/** Each space-separated word lower-cased with a capital first letter: "FREE gift" → "Free Gift". */
fun String.capitalizeWords(): String =
    split(" ").joinToString(" ") { word ->
        word.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
