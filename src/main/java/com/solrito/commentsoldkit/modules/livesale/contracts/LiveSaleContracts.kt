package com.solrito.commentsoldkit.modules.livesale.contracts

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSLiveComment
import com.solrito.commentsoldkit.entities.CSLiveProductEvent
import com.solrito.commentsoldkit.entities.CSLiveSale
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSVariant

interface LiveSaleContracts {

    /** What the live sale screen needs from the server and the analytics, for a live sale or a replay. */
    interface Interactor {
        /** The replay shown, or -1 for the live sale. */
        val replayId: Int

        /** The stream's id once [loadSale] answered (the replay id for a replay). */
        val streamId: Int?

        fun loadSale(callback: CSCallback<CSLiveSale>)

        /**
         * [second] is a position in the stream, in seconds.
         */
        fun loadProducts(second: Long, callback: CSCallback<List<CSLiveProductEvent>>)

        /**
         * Both bounds are stream seconds. The view model passes -1 as [fromSecond] to load from
         * the start.
         */
        fun loadComments(fromSecond: Long, toSecond: Long, callback: CSCallback<List<CSLiveComment>>)

        fun loadCartCount(callback: CSCallback<CSCartCount>)

        fun loadProduct(productId: Int, callback: CSCallback<List<CSProduct>>)

        /**
         * The outcome goes to [callback] whether the request succeeds or fails.
         */
        fun addToCart(product: CSProduct, variant: CSVariant, callback: CSCallback<CSStatus>)

        /** Tells the analytics the stream started playing. */
        fun trackStart()

        /**
         * Analytics for a product opened from the stream.
         */
        fun trackProductView(product: CSProduct)

        fun logError(message: String?)
    }
}
