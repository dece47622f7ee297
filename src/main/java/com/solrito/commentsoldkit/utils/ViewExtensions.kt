package com.solrito.commentsoldkit.utils

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/** Loads the image at [url] into this view (nothing for null). */
fun ImageView.load(url: String?) {
    Glide.with(this).load(url).into(this)
}

/**
 * Fills the button with the shop's [color]; with [fadeWhenDisabled] a disabled button shows it at
 * 40% opacity.
 */
fun MaterialButton.setBrandColorStateList(@ColorInt color: Int, fadeWhenDisabled: Boolean) {
    // 0x66 is 102 of 255, about 40%; it replaces the colour's own alpha.
    val disabledColor = if (fadeWhenDisabled) ColorUtils.setAlphaComponent(color, 0x66) else color
    // States match in order: the not-enabled set first, then the empty set for every other state.
    backgroundTintList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(disabledColor, color)
    )
}
