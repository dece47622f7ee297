/*
 * Turns the live interactor into a replay one by overriding isLive, so analytics and add-to-cart
 * locations say replay, and saleCall, so loadSale fetches the replay's sale, and by setting
 * streamId at construction.
 */
package com.solrito.commentsoldkit.modules.livesale.interactors

import android.app.Application
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource

/** A recorded live sale, [replayId]; its products and comments follow the playback position. */
class LiveReplayInteractor(
    service: CSService,
    serviceManager: CSServiceManager,
    application: Application,
    settingsManager: CSSettingsManager,
    dataStorage: DataStorage,
    csLogger: CSLogger,
    override val replayId: Int,
    freshpaintService: FreshpaintEventService,
    cameFrom: CSTransitionSource?
) : LiveSaleInteractor(service, serviceManager, settingsManager, dataStorage, csLogger, application, freshpaintService, cameFrom) {

    init {
        // Products and comments can load before loadSale answers; a successful loadSale still
        // overwrites this with the answer's streamID.
        streamId = replayId
    }

    override val isLive = false

    /**
     * Called again on every loadSale.
     */
    override fun saleCall() = service.getLiveReplaySale(replayId)
}
