/*
 * One instance is shared by injection. Each event method formats its arguments into a single Log.i
 * line under TAG, and no method keeps state between calls.
 */
package com.solrito.commentsoldkit.modules.events

import android.content.Context
import android.util.Log
import com.solrito.commentsoldkit.entities.CSCart
import io.embrace.android.embracesdk.Embrace
import javax.inject.Inject
import javax.inject.Singleton

// Logs the app's shopping moments and errors: errors go to Embrace, the rest to the Android log.
// fenbenorAppEventsService holds the device beacon.
@Singleton
class CSLogger @Inject constructor() {

    /**
     * Created once with the logger, so every holder of the injected CSLogger reaches the same
     * beacon holder.
     */
    val fenbenorAppEventsService = FenbenorAppEventsService()

    fun logContentViewEvent(context: Context, name: String?, type: String, productId: String, price: Double) {
        Log.i(TAG, "content view: $type $productId $name $price")
    }

    fun logPurchaseEvent(context: Context, paymentProvider: String, cart: CSCart, success: Boolean) {
        // finalAmount goes into the line in its string form; nothing is rounded here.
        Log.i(TAG, "purchase: $paymentProvider amount ${cart.finalAmount} success $success")
    }

    fun logStartCheckoutEvent(context: Context, cart: CSCart, paymentSource: String) {
        Log.i(TAG, "start checkout: $paymentSource amount ${cart.finalAmount}")
    }

    fun logSearchEvent(context: Context?, sizeFilters: String?, inStock: Boolean, collectionId: String?) {
        Log.i(TAG, "search: sizes $sizeFilters in stock $inStock collection $collectionId")
    }

    fun logError(message: String?) {
        // A null message is dropped before Embrace is called; any non-null text is logged as an
        // error.
        message?.let { Embrace.getInstance().logError(it) }
    }

    private companion object {
        const val TAG = "CSLogger"
    }
}
