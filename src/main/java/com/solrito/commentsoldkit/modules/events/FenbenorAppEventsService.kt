package com.solrito.commentsoldkit.modules.events

import com.fenbenor.android_sdk.RxBeacon

// Holds the device beacon once the app hands it over, and starts it.
class FenbenorAppEventsService {

    private var fenbenorBeacon: RxBeacon? = null

    /**
     * The beacon is stored before start(), so the field holds it even if start() throws.
     */
    fun setFenbenorBeacon(beacon: RxBeacon) {
        fenbenorBeacon = beacon
        beacon.start()
    }
}
