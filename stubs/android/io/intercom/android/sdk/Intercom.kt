// Stand-in for Intercom's messenger SDK, an outside service that can't be reached from here: the
// app only logs the user out of it, which here has nothing to end.
package io.intercom.android.sdk

class Intercom private constructor() {
    /**
     * Empty; Intercom's logout clears the user's messenger session.
     */
    fun logout() {
    }

    companion object {
        private val instance = Intercom()

        @JvmStatic
        fun client() = instance
    }
}
