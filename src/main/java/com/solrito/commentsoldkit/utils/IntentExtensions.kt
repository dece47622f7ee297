package com.solrito.commentsoldkit.utils

import android.content.Intent
import java.io.Serializable

/**
 * The serializable extra [key] of this intent. Typed T for callers that keep a non-null value, but
 * an absent (or mistyped) extra still gives null.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("getSerializableOf")
fun <T : Serializable?> Intent.getSerializable(key: String, clazz: Class<T>): T =
    getSerializable(this, key, clazz) as T

/** The serializable extra [key] of [intent], or null. */
fun <T : Serializable?> getSerializable(intent: Intent?, key: String, clazz: Class<T>): T? {
    if (intent == null) {
        return null
    }
    @Suppress("DEPRECATION")
    val extra = intent.getSerializableExtra(key)
    // isInstance is false for null and for other types, so a missing or mistyped extra gives null,
    // not a ClassCastException.
    return if (clazz.isInstance(extra)) clazz.cast(extra) else null
}
