package com.solrito.commentsoldkit.services.analytics

import android.content.Context
import com.fenbenor.android_sdk.RxBeacon
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.services.data.DataStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the fenbenor token, a random id that ties the device beacon to the next purchase: checkout
 * sends it and renews it after a successful one.
 */
@Singleton
class AnalyticsService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val dataStorage: DataStorage
) {

    /**
     * Held as a Lazy rather than by delegation alone, so updateFenbenorToken can ask whether the
     * beacon exists yet.
     */
    private val beacon = lazy {
        RxBeacon(
            context,
            context.getString(R.string.shop_api_name),
            System.getProperty("beacon.url") ?: context.getString(R.string.beacon_url),
            false
        ).also { it.cartId = fenbenorToken() }
    }

    /** The device beacon; the system property "beacon.url" overrides the beacon_url setting. */
    val fenbenorBeacon: RxBeacon by beacon

    /** The current token, made on first use. */
    fun fenbenorToken(): String? {
        val token = dataStorage.getString(KEY_FENBENOR_TOKEN)
        // NOT_SET means no token is stored, so a new one is made and saved.
        return if (token == DataStorage.NOT_SET) updateFenbenorToken() else token
    }

    /** Replaces the token with a new one, on the beacon too. */
    fun updateFenbenorToken(): String {
        val token = UUID.randomUUID().toString()
        dataStorage.setString(KEY_FENBENOR_TOKEN, token)
        // Only a beacon already built is updated. One built later reads the stored token, and
        // checking here avoids building it.
        if (beacon.isInitialized()) {
            beacon.value.cartId = token
        }
        return token
    }

    private companion object {
        const val KEY_FENBENOR_TOKEN = "fenbenorToken"
    }
}
