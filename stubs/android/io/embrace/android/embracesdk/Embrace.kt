// Stand-in for the Embrace Android SDK (io.embrace.android.embracesdk.Embrace), which is not served
// by Maven Central. Nothing is sent anywhere: errors and moments go to the Android log and are kept
// in `records`.
package io.embrace.android.embracesdk

import android.util.Log

class Embrace private constructor() {

    val records: MutableList<String> = mutableListOf()

    fun logError(message: String) {
        logError(message, null)
    }

    fun logError(message: String, properties: Map<String, Any>?) {
        Log.e("Embrace", "$message ${properties ?: ""}")
        records.add("error: $message")
    }

    fun logError(throwable: Throwable) {
        logError(throwable.toString(), null)
    }

    fun startEvent(name: String) {
        Log.i("Embrace", "start $name")
        records.add("start: $name")
    }

    fun endEvent(name: String) {
        Log.i("Embrace", "end $name")
        records.add("end: $name")
    }

    companion object {
        private val instance = Embrace()

        @JvmStatic
        fun getInstance(): Embrace = instance
    }
}
