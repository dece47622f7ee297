// Stand-in for the Freshpaint Android SDK's Traits (io.freshpaint.android.Traits), which is not
// served by Maven Central: the traits of an identified user, kept in a map.
package io.freshpaint.android

class Traits : LinkedHashMap<String, Any?>() {

    fun putValue(key: String, value: Any?): Traits {
        put(key, value)
        return this
    }
}
