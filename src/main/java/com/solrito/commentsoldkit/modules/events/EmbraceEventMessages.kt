package com.solrito.commentsoldkit.modules.events

// The names of the moments the app times with Embrace (startEvent / endEvent).
sealed class EmbraceEventMessages(val event: String) {
    /**
     * The event string names the timed moment. Changing it separates new timings from earlier ones
     * under the old name.
     */
    object Search : EmbraceEventMessages("search")
    object LiveLoad : EmbraceEventMessages("live_load")
    object OpenShopAllTray : EmbraceEventMessages("open_shop_all_tray")
    object Checkout : EmbraceEventMessages("checkout")
}
