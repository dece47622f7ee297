/*
 * Implements the interactor contract by handing each server call to CSServiceManager.makeRequest
 * with the matching CSService call, and sends analytics through the Freshpaint service. loadSale
 * records the stream id from its answer, which loadProducts and loadComments need, so for a live
 * sale those two must follow a successful loadSale. isLive and saleCall are the two hooks a
 * subclass overrides to serve a replay.
 */
package com.solrito.commentsoldkit.modules.livesale.interactors

import android.app.Application
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSLiveComment
import com.solrito.commentsoldkit.entities.CSLiveProductEvent
import com.solrito.commentsoldkit.entities.CSLiveSale
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.modules.attribution.EventStore
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.events.ProductLocations
import com.solrito.commentsoldkit.modules.livesale.contracts.LiveSaleContracts
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource

/** The live sale on air. Its constructor only keeps its arguments: the screen may build one and drop it. */
open class LiveSaleInteractor(
    protected val service: CSService,
    private val serviceManager: CSServiceManager,
    settingsManager: CSSettingsManager,
    dataStorage: DataStorage,
    private val csLogger: CSLogger,
    application: Application,
    private val freshpaintService: FreshpaintEventService,
    private val cameFrom: CSTransitionSource?
) : LiveSaleContracts.Interactor {

    /**
     * -1 marks the live sale; the replay subclass overrides it.
     */
    override val replayId: Int = -1

    /**
     * Null until a loadSale answer arrives; the analytics calls pass it on as it is.
     */
    override var streamId: Int? = null
        protected set

    protected open val isLive = true

    protected open fun saleCall() = service.getLiveSale()

    /**
     * Wraps the caller's callback to record the stream id before passing the answer on; a null
     * answer is passed on and leaves the id unchanged.
     */
    override fun loadSale(callback: CSCallback<CSLiveSale>) {
        serviceManager.makeRequest(false, saleCall(), object : CSCallback<CSLiveSale> {
            override fun onSuccess(obj: CSLiveSale?) {
                obj?.let { streamId = it.streamID }
                callback.onSuccess(obj)
            }

            override fun onError(t: Throwable?) {
                callback.onError(t)
            }
        })
    }

    override fun loadProducts(second: Long, callback: CSCallback<List<CSLiveProductEvent>>) {
        // Without a stream id this returns without calling the callback at all, so the caller gets
        // no answer.
        val id = streamId ?: return
        serviceManager.makeRequest(false, service.getLiveSaleProducts(id, second), callback)
    }

    override fun loadComments(fromSecond: Long, toSecond: Long, callback: CSCallback<List<CSLiveComment>>) {
        val id = streamId ?: return
        serviceManager.makeRequest(false, service.getLiveSaleComments(id, fromSecond, toSecond), callback)
    }

    override fun loadCartCount(callback: CSCallback<CSCartCount>) {
        serviceManager.makeRequest(false, service.getCartCount(), callback)
    }

    override fun loadProduct(productId: Int, callback: CSCallback<List<CSProduct>>) {
        // The service takes the id as a string.
        serviceManager.makeRequest(false, service.getProductId(productId.toString()), callback)
    }

    override fun addToCart(product: CSProduct, variant: CSVariant, callback: CSCallback<CSStatus>) {
        // Ids go as strings, with the attribution event EventStore holds for this product.
        val item = CSPostItem(product.productID.toString(), variant.id.toString(), EventStore.instance.event(product.productID), null)
        serviceManager.makeRequest(false, service.addItemToCart(item), object : CSCallback<CSStatus> {
            override fun onSuccess(obj: CSStatus?) {
                // Logged before the caller hears; a null status counts as a failed add.
                freshpaintService.addProduct(location(), obj?.isSuccessful == true, product, variant, streamId)
                callback.onSuccess(obj)
            }

            override fun onError(t: Throwable?) {
                // A failed request is logged as a failed add too.
                freshpaintService.addProduct(location(), false, product, variant, streamId)
                callback.onError(t)
            }
        })
    }

    override fun trackStart() {
        // From the view model this runs after a loadSale success, which sets streamId before its
        // callback, so the id is known by then.
        freshpaintService.startLive(streamId, isLive, cameFrom)
    }

    override fun trackProductView(product: CSProduct) {
        freshpaintService.viewProductLive(isLive, product)
    }

    override fun logError(message: String?) {
        csLogger.logError(message)
    }

    /**
     * Where the product was added from, for the add-to-cart event.
     */
    private fun location() = if (isLive) ProductLocations.LIVE else ProductLocations.REPLAY
}
