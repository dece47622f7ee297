// Stand-in for the Freshpaint Android SDK's Properties (io.freshpaint.android.Properties), which is
// not served by Maven Central: the properties of one tracked event, kept in a map.
package io.freshpaint.android

class Properties : LinkedHashMap<String, Any?>() {

    fun putValue(key: String, value: Any?): Properties {
        put(key, value)
        return this
    }
}
