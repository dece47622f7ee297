/*
 * All server work goes through the interactor, and all results leave as LiveData the screen
 * observes. requestStream loads the sale once, and onSaleLoaded either stops there (a blocked
 * shopper, or a live sale no longer on air) or starts playback; for a live sale it also starts a
 * one-second coroutine clock whose periodic reloads reset seconds and watchers from the server. A
 * replay has no clock: playbackProgressUpdate feeds it the player's position. Both paths end in
 * refresh, which tracks the seconds already covered so comments are not loaded twice.
 */
package com.solrito.commentsoldkit.modules.livesale.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSLiveComment
import com.solrito.commentsoldkit.entities.CSLiveProductEvent
import com.solrito.commentsoldkit.entities.CSLiveSale
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.modules.livesale.contracts.LiveSaleContracts
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.Event
import io.embrace.android.embracesdk.Embrace
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The live sale screen's state. A live sale runs on a clock of its own (re-synced with the server
 * every [REFRESH_SECONDS]); a replay follows the player's position. At each refresh the featured
 * products (the one on show now drives the overlay) and the new comments are loaded for that
 * second of the stream.
 */
class LiveSaleViewModel(
    application: Application,
    private val interactor: LiveSaleContracts.Interactor,
    val isReplay: Boolean,
    private val dataStorage: DataStorage,
    private val settingsManager: CSSettingsManager
) : AndroidViewModel(application) {

    /**
     * Needed because the view model takes constructor arguments; the cast is unchecked because
     * modelClass is ignored and a LiveSaleViewModel is always returned.
     */
    class Factory(
        private val application: Application,
        private val interactor: LiveSaleContracts.Interactor,
        private val isReplay: Boolean,
        private val dataStorage: DataStorage,
        private val settingsManager: CSSettingsManager
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LiveSaleViewModel(application, interactor, isReplay, dataStorage, settingsManager) as T
    }

    private val _streamLink = MutableLiveData<Event<String>?>()
    private val _messageLiveData = MutableLiveData<Event<String>?>()
    private val _numOfWatchers = MutableLiveData<String?>()
    private val _clearOverlayEvent = MutableLiveData<Event<Unit>>()
    private val _currentProduct = MutableLiveData<CSLiveProductEvent?>()
    private val _currentOverlayTextEvent = MutableLiveData<String?>()
    private val _productClickedEvent = MutableLiveData<Event<CSLiveProductEvent>>()
    private val _loadProductByIdentifierEvent = MutableLiveData<Event<Int>?>()
    private val _openShopTrayEvent = MutableLiveData<Event<Unit>?>()
    private val _secondsLive = MutableLiveData<Event<Long>>()
    private val _openPlayerController = MutableLiveData<Event<Unit>>()
    private val _isPlayerOn = MutableLiveData<Boolean>()
    private val _liveSaleEndedLiveData = MutableLiveData<LiveSaleEndedOption>()
    private val _cartCount = MutableLiveData<Int>()
    private val _checkoutButtonLiveData = MutableLiveData<Event<Unit>?>()
    private val _playerSeekToLiveData = MutableLiveData<Event<Long>>()
    private val _blockUserEvent = MutableLiveData<Event<Unit>>()
    private val _bottomSheetVisibilityStatus = MutableLiveData<Boolean?>()
    private val _salesCommentsEvent = MutableLiveData<Event<List<CSLiveComment>>>()
    private val _liveProducts = MutableLiveData<List<CSLiveProductEvent>>()
    private val _pageToShowEvent = MutableLiveData<Event<Fragment>>()
    private val _bottomSheetFullHeight = MutableLiveData<Boolean>()
    private val _signInEvent = MutableLiveData<Event<Unit>>()

    /** The stream to play, once per [requestStream]. */
    val streamLink: LiveData<Event<String>?> = _streamLink
    /**
     * Only the first load's failure is shown; retries fail silently.
     */
    val messageLiveData: LiveData<Event<String>?> = _messageLiveData
    /**
     * A formatted plural string, set only for a live sale at each sale load.
     */
    val numOfWatchers: LiveData<String?> = _numOfWatchers
    /** No product is featured any more: the overlay goes. */
    val clearOverlayEvent: LiveData<Event<Unit>> = _clearOverlayEvent
    /** The product on show now. */
    val currentProduct: LiveData<CSLiveProductEvent?> = _currentProduct
    /** The overlay text (markdown) to show, set once the overlay's product is in place. */
    val currentOverlayTextEvent: LiveData<String?> = _currentOverlayTextEvent
    val productClickedEvent: LiveData<Event<CSLiveProductEvent>> = _productClickedEvent
    /** A product to open by its id: its page if it was featured, else the shop tray. */
    val loadProductByIdentifierEvent: LiveData<Event<Int>?> = _loadProductByIdentifierEvent
    val openShopTrayEvent: LiveData<Event<Unit>?> = _openShopTrayEvent
    /** Seconds on air (live) or seconds played (replay). */
    val secondsLive: LiveData<Event<Long>> = _secondsLive
    val openPlayerController: LiveData<Event<Unit>> = _openPlayerController
    /**
     * Only set for a replay, by setBottomSheetVisible.
     */
    val isPlayerOn: LiveData<Boolean> = _isPlayerOn
    /**
     * Set when a live sale is found off air; replays never set it.
     */
    val liveSaleEndedLiveData: LiveData<LiveSaleEndedOption> = _liveSaleEndedLiveData
    val cartCount: LiveData<Int> = _cartCount
    val checkoutButtonLiveData: LiveData<Event<Unit>?> = _checkoutButtonLiveData
    /** A position to seek to, in milliseconds. */
    val playerSeekToLiveData: LiveData<Event<Long>> = _playerSeekToLiveData
    val blockUserEvent: LiveData<Event<Unit>> = _blockUserEvent
    val bottomSheetVisibilityStatus: LiveData<Boolean?> = _bottomSheetVisibilityStatus
    /** New comments, oldest first. */
    val salesCommentsEvent: LiveData<Event<List<CSLiveComment>>> = _salesCommentsEvent
    /** Every product featured so far, the one on show now last: the shop tray. */
    val liveProducts: LiveData<List<CSLiveProductEvent>> = _liveProducts
    /** A page for the bottom sheet, shown once it is up ([navigateToLater]). */
    val pageToShowEvent: LiveData<Event<Fragment>> = _pageToShowEvent
    val bottomSheetFullHeight: LiveData<Boolean> = _bottomSheetFullHeight
    /** Checkout needs a signed-in shopper. */
    val signInEvent: LiveData<Event<Unit>> = _signInEvent

    /** The replay's resume point in seconds, kept per replay. */
    var lastPosition: Long
        get() = dataStorage.getLong(positionKey(), 0)
        set(value) = dataStorage.setLong(positionKey(), value)

    /**
     * True when the config flag is true or a jwt is stored; a null flag counts as false.
     */
    val isGuestCheckoutEnabled: Boolean
        get() = settingsManager.appConfig.isGuestCheckoutEnabled == true ||
            dataStorage.getString("jwt") != DataStorage.NOT_SET

    /**
     * Only stored here for the screen, through setReleasePlayerWhenLeaving and
     * isReleasePlayerWhenLeaving.
     */
    private var releasePlayerWhenLeaving = true
    /**
     * The live clock; null when not running.
     */
    private var timerJob: Job? = null
    /**
     * Live: seconds on air, counted locally and reset from the server at each sale load. Replay:
     * the last whole second the player reported.
     */
    private var seconds = 0L
    /**
     * Second of the last refresh, or of the last reload request on the live clock; -1 before any.
     */
    private var lastRefreshSecond = -1L
    /**
     * Upper bound of the last comments request; -1 before any.
     */
    private var lastCommentSecond = -1L
    /**
     * Set by the first accepted sale; makes trackStart run once and tells DuringLive from NotLive.
     */
    private var hasStarted = false

    init {
        // Kept so a screen recreated while a payment is processing reopens the same stream.
        dataStorage.setInt(REPLAY_ID_KEY, interactor.replayId)
    }

    /** Loads the stream; [isRetry] after a player error, which waits a little first. */
    fun requestStream(isRetry: Boolean) {
        // In viewModelScope, so a pending retry delay ends when the view model is cleared.
        viewModelScope.launch {
            if (isRetry) delay(RETRY_DELAY_MILLIS)
            interactor.loadSale(object : CSCallback<CSLiveSale> {
                override fun onSuccess(obj: CSLiveSale?) {
                    // withLink is true only here, so the stream link is emitted only from
                    // requestStream.
                    obj?.let { onSaleLoaded(it, true) }
                }

                override fun onError(t: Throwable?) {
                    interactor.logError(t?.message)
                    if (!isRetry) {
                        _messageLiveData.value = Event(getApplication<Application>().getString(R.string.live_sale_load_error))
                    }
                }
            })
        }
    }

    private fun onSaleLoaded(sale: CSLiveSale, withLink: Boolean) {
        // Checked first: a blocked shopper gets no stream, clock or products.
        if (sale.isUserBlocked) {
            _blockUserEvent.value = Event(Unit)
            return
        }
        // Replays skip this check; a live sale off air stops the clock, and hasStarted tells
        // whether the shopper saw it end or it never ran.
        if (!isReplay && !sale.isLive) {
            invalidateTimer()
            _liveSaleEndedLiveData.value = if (hasStarted) LiveSaleEndedOption.DuringLive else LiveSaleEndedOption.NotLive
            return
        }
        if (!hasStarted) {
            hasStarted = true
            interactor.trackStart()
        }
        // Timer reloads pass false, so the player is not handed the link again every few seconds.
        if (withLink) {
            sale.streamURL?.let { _streamLink.value = Event(it) }
        }
        if (isReplay) {
            // A replay starts from the saved position; later refreshes come from
            // playbackProgressUpdate.
            refresh(lastPosition)
        } else {
            _numOfWatchers.value = getApplication<Application>().resources
                .getQuantityString(R.plurals.live_watchers, sale.watchers, sale.watchers)
            // Resyncs the local clock with the server at every load, including the timer's
            // reloads.
            seconds = sale.secondsLive
            _secondsLive.value = Event(seconds)
            refresh(seconds)
            // A no-op if the clock already runs, as it does after a reload.
            startTimer()
        }
    }

    private fun startTimer() {
        // Each reload calls startTimer again; this guard keeps one loop.
        if (timerJob?.isActive == true) return
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                seconds++
                _secondsLive.value = Event(seconds)
                // Example: a load at 120 sets lastRefreshSecond to 120, so the tick reaching 125
                // reloads; the answer's refresh then sets it to the server's second.
                if (seconds - lastRefreshSecond >= REFRESH_SECONDS) {
                    // Set before the async reload so the ticks while it is pending do not reload
                    // again.
                    lastRefreshSecond = seconds
                    interactor.loadSale(object : CSCallback<CSLiveSale> {
                        override fun onSuccess(obj: CSLiveSale?) {
                            obj?.let { onSaleLoaded(it, false) }
                        }

                        override fun onError(t: Throwable?) {
                            interactor.logError(t?.message)
                        }
                    })
                }
            }
        }
    }

    /**
     * Cancelling ends the loop at its next delay; null lets startTimer launch a new one.
     */
    fun invalidateTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /** Loads the products featured and the comments made up to [second]. */
    private fun refresh(second: Long) {
        // Also read by the live clock and playbackProgressUpdate to space out refreshes.
        lastRefreshSecond = second
        interactor.loadProducts(second, object : CSCallback<List<CSLiveProductEvent>> {
            override fun onSuccess(obj: List<CSLiveProductEvent>?) {
                // A null answer keeps the current products and overlay.
                val products = obj ?: return
                _liveProducts.value = products
                val current = products.lastOrNull()
                if (current == null) {
                    // An empty list clears the overlay once, not at every refresh while nothing is
                    // featured.
                    if (_currentProduct.value != null) {
                        _currentProduct.value = null
                        _clearOverlayEvent.value = Event(Unit)
                    }
                } else if (current != _currentProduct.value) {
                    // Only a different product is emitted, so the overlay is not redrawn at each
                    // refresh.
                    _currentProduct.value = current
                }
            }

            override fun onError(t: Throwable?) {
                interactor.logError(t?.message)
            }
        })
        // After a seek back the comments start over from there.
        val from = if (lastCommentSecond in 0..second) lastCommentSecond else -1
        lastCommentSecond = second
        interactor.loadComments(from, second, object : CSCallback<List<CSLiveComment>> {
            override fun onSuccess(obj: List<CSLiveComment>?) {
                // Nothing is emitted for a null or empty answer.
                if (!obj.isNullOrEmpty()) _salesCommentsEvent.value = Event(obj)
            }

            override fun onError(t: Throwable?) {
                interactor.logError(t?.message)
            }
        })
    }

    /** A replay's clock: the player's position. */
    fun playbackProgressUpdate(playerTime: PlayerTime) {
        // A live sale keeps its own clock.
        if (!isReplay) return
        // Whole seconds: 12,345 ms gives 12.
        val second = playerTime.position / 1000
        // Repeats of the same second are ignored.
        if (second == seconds) return
        seconds = second
        _secondsLive.value = Event(second)
        // Refreshes when the player moved 5 or more seconds past the last refresh or went back
        // before it: with lastRefreshSecond at 30, 34 does nothing, 35 refreshes and a seek to 20
        // refreshes.
        if (second - lastRefreshSecond !in 0 until REFRESH_SECONDS) refresh(second)
    }

    fun seekToLastPosition() {
        val position = lastPosition
        // 0 means no saved point, so nothing is emitted; seconds become milliseconds.
        if (position > 0) _playerSeekToLiveData.value = Event(position * 1000)
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    fun timerContent(seconds: Long): String {
        // 3725 gives 1:02:05; 65 gives 1:05.
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
        } else {
            String.format("%d:%02d", minutes, seconds % 60)
        }
    }

    fun requestCartCount() {
        interactor.loadCartCount(object : CSCallback<CSCartCount> {
            override fun onSuccess(obj: CSCartCount?) {
                // A null answer leaves the count as it was.
                obj?.let { _cartCount.value = it.count }
            }

            override fun onError(t: Throwable?) {
                interactor.logError(t?.message)
            }
        })
    }

    /**
     * Null for a live sale until the first loadSale answer.
     */
    fun getFreshpaintStreamId(): Int? = interactor.streamId

    fun setCurrentOverlayTextEvent(overlayText: String?) {
        _currentOverlayTextEvent.value = overlayText
    }

    fun userClicksProduct(productEvent: CSLiveProductEvent) {
        _productClickedEvent.value = Event(productEvent)
    }

    fun loadProductByIdentifier(productId: Int) {
        _loadProductByIdentifierEvent.value = Event(productId)
    }

    /**
     * lastOrNull finds the latest featuring of a product shown more than once; null if it was
     * never featured or nothing is loaded.
     */
    fun getProductEventWithProductIdentifier(productId: Int): CSLiveProductEvent? =
        _liveProducts.value?.lastOrNull { it.productDetails.productID == productId }

    fun openShopTray() {
        // The Embrace event is started before the tray is asked to open.
        Embrace.getInstance().startEvent(EmbraceEventMessages.OpenShopAllTray.event)
        _openShopTrayEvent.value = Event(Unit)
    }

    fun openCheckout() {
        _checkoutButtonLiveData.value = Event(Unit)
    }

    fun showGuestSignIn() {
        _signInEvent.value = Event(Unit)
    }

    fun showPlayerController() {
        _openPlayerController.value = Event(Unit)
    }

    /** Queues [page] for the bottom sheet, which shows it once it is up. */
    fun navigateToLater(page: Fragment) {
        _pageToShowEvent.value = Event(page)
    }

    /** The bottom sheet went up or down; a replay pauses while it is up. */
    fun setBottomSheetVisible(isVisible: Boolean) {
        _bottomSheetVisibilityStatus.value = isVisible
        // A live sale keeps playing under the sheet.
        if (isReplay) _isPlayerOn.value = !isVisible
    }

    fun updateBottomSheetDialogMaxHeight(isFullHeight: Boolean) {
        _bottomSheetFullHeight.value = isFullHeight
    }

    fun loadProduct(productId: Int, onLoaded: (CSProduct?) -> Unit) {
        interactor.loadProduct(productId, object : CSCallback<List<CSProduct>> {
            override fun onSuccess(obj: List<CSProduct>?) {
                // Only the first product of the answer is used; an empty list gives null.
                val product = obj?.firstOrNull()
                product?.let { interactor.trackProductView(it) }
                // onLoaded is called on every answer, with null on failure.
                onLoaded(product)
            }

            override fun onError(t: Throwable?) {
                interactor.logError(t?.message)
                onLoaded(null)
            }
        })
    }

    /** Adds [variant] to the cart; [onDone] gets the server's message. */
    fun addToCart(product: CSProduct, variant: CSVariant, onDone: (String?) -> Unit) {
        interactor.addToCart(product, variant, object : CSCallback<CSStatus> {
            override fun onSuccess(obj: CSStatus?) {
                // Also runs on a status that is not successful; the cart count is reloaded either
                // way.
                requestCartCount()
                onDone(obj?.message)
            }

            override fun onError(t: Throwable?) {
                // The exception's message, which may be null.
                onDone(t?.message)
            }
        })
    }

    /** Back from a payment that left the app: the bag opens again so checkout can finish. */
    fun checkPaymentInProgress() {
        // Reads the same flag clearReplayId checks.
        if (dataStorage.getBoolean(PROCESSING_PAYMENT_KEY)) openCheckout()
    }

    /** Forgets the stream to reopen, unless a payment is processing. */
    fun clearReplayId() {
        // -1 is the same value the live sale stores.
        if (!dataStorage.getBoolean(PROCESSING_PAYMENT_KEY)) dataStorage.setInt(REPLAY_ID_KEY, -1)
    }

    fun setReleasePlayerWhenLeaving(release: Boolean) {
        releasePlayerWhenLeaving = release
    }

    fun isReleasePlayerWhenLeaving(): Boolean = releasePlayerWhenLeaving

    /**
     * For replay 42 the key is LIVE_REPLAY_POSITION_42; a live sale uses -1.
     */
    private fun positionKey() = "LIVE_REPLAY_POSITION_${interactor.replayId}"

    override fun onCleared() {
        // Stops the live clock when the view model goes away.
        invalidateTimer()
    }

    companion object {
        /**
         * Both the live reload interval and the replay refresh window.
         */
        const val REFRESH_SECONDS = 5L
        /**
         * The wait before a retried sale load.
         */
        const val RETRY_DELAY_MILLIS = 5000L
        private const val REPLAY_ID_KEY = "LIVE_REPLAY_ID"
        private const val PROCESSING_PAYMENT_KEY = "PROCESSING_PAYMENT"
    }
}
