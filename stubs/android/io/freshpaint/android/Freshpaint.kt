// Stand-in for the Freshpaint Android SDK's client (io.freshpaint.android.Freshpaint), which is not
// served by Maven Central. Nothing is sent anywhere: every tracked event and identify call is kept
// in `received`, in the order it came, so that tests can read what the app sent.
package io.freshpaint.android

import android.content.Context
import android.util.Log

class Freshpaint private constructor(val writeKey: String) {

    sealed class Call {
        data class Track(val event: String, val properties: Properties) : Call()
        data class Identify(val userId: String, val traits: Traits?) : Call()
    }

    val received: MutableList<Call> = mutableListOf()

    fun track(event: String, properties: Properties?) {
        Log.d("Freshpaint", "track $event $properties")
        received.add(Call.Track(event, properties ?: Properties()))
    }

    fun identify(userId: String, traits: Traits?, options: Options?) {
        Log.d("Freshpaint", "identify $userId $traits")
        received.add(Call.Identify(userId, traits))
    }

    class Builder(context: Context, private val writeKey: String) {
        fun build(): Freshpaint = Freshpaint(writeKey)
    }
}
