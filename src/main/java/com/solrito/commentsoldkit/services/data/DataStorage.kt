/*
 * Wraps one private SharedPreferences file with typed getters and setters, and every write is
 * applied in the background with apply. The first-launch answer is fixed when the singleton is
 * created, so it stays the same for the whole process.
 */
package com.solrito.commentsoldkit.services.data

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's key-value store, on SharedPreferences. A missing string reads as "notSet", the
 * placeholder callers test for.
 */
@Singleton
class DataStorage @Inject constructor(@ApplicationContext context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // Read once per process: true until a process has created the store before.
    private val firstLaunch = !preferences.getBoolean(KEY_HAS_LAUNCHED, false)

    init {
        if (firstLaunch) {
            // The flag is written with apply, so later processes see the store as already
            // launched, while firstLaunch keeps this process's answer.
            preferences.edit().putBoolean(KEY_HAS_LAUNCHED, true).apply()
        }
    }

    fun isFirstLaunch(): Boolean = firstLaunch

    fun getString(key: String, defaultValue: String = NOT_SET): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean =
        preferences.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Unlike getString and getBoolean, the numeric getters take no default, so every caller must
     * supply one.
     */
    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun setInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun setLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    companion object {
        /**
         * Callers compare getString results against this value, so a stored "notSet" reads the
         * same as a missing key.
         */
        const val NOT_SET = "notSet"
        private const val PREFERENCES_NAME = "cs_data_storage"
        private const val KEY_HAS_LAUNCHED = "hasLaunched"
    }
}
