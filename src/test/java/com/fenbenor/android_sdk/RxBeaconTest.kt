/*
 * Checks under Robolectric that RxBeacon.start sends two hits to the BackendServer beacon URL in
 * order: a startup hit, then device info carrying shop, app version, model and system name, both
 * tagged with RxBeacon.rCookie.
 */
package com.fenbenor.android_sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class RxBeaconTest {

    @Test
    fun startSendsStartupThenDeviceInfoToTheCollector() {
        val server = BackendServer(0)
        try {
            RxBeacon(RuntimeEnvironment.getApplication(), "demoshop", server.url() + "beacon", false).start()
            // The hits arrive asynchronously, so the main looper is idled every 50 ms until two
            // are in or 30 s pass; with fewer than two, the destructuring below throws.
            val deadline = System.currentTimeMillis() + 30_000
            while (server.beaconHits.size < 2 && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            val (startup, deviceInfo) = server.beaconHits
            assertEquals("/startup", startup.path)
            assertEquals(RxBeacon.rCookie, startup.params["fenbenor_cookie"])
            assertEquals("android_idfv", startup.params["source"])
            assertEquals("/device_info", deviceInfo.path)
            assertEquals("1.0", deviceInfo.params["app_version"])
            // Robolectric reports its device model as robolectric.
            assertEquals("robolectric", deviceInfo.params["model"])
            assertEquals(RxBeacon.systemName, deviceInfo.params["system_name"])
            assertEquals("demoshop", deviceInfo.params["shop"])
            assertEquals(RxBeacon.rCookie, deviceInfo.params["fenbenor_cookie"])
        } finally {
            server.stop()
        }
    }
}
