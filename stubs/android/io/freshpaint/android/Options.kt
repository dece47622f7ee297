// Stand-in for the Freshpaint Android SDK's Options (io.freshpaint.android.Options), which is not
// served by Maven Central: per-call options of identify; the app passes none.
package io.freshpaint.android

class Options
