// Stand-in for Firebase Analytics' client, which needs Google's servers: it keeps the user
// properties the app sets, so a run or test can see them.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    val userProperties: MutableMap<String, String?> = mutableMapOf()

    fun setUserProperty(name: String, value: String?) {
        // Only kept here; Firebase's client also uploads it.
        userProperties[name] = value
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
