/*
 * Loads the user's favorite products in pages for a feed screen and hands the results to the UI
 * through LiveData. requestProducts reads a stored guest-mode flag and only calls
 * getFavoriteProducts when it is off. getFavoriteProducts fetches the page after the favorite ID
 * of the last loaded item, then posts a clear signal, the page, or an empty-state signal.
 * removeFavorite updates the shared FavoritesStore before the server call and restores the ID if
 * the call fails.
 */
package com.solrito.commentsoldkit.modules.favorite

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSFavorites
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSFeedType
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class FavoriteFeedViewModel @Inject constructor(
        private val service: CSService,
        private val serviceManager: CSServiceManager,
        val settingsManager: CSSettingsManager,
        private val dataStorage: DataStorage,
        private val csLogger: CSLogger,
        private val freshpaintEventService: FreshpaintEventService,
        application: Application): AndroidViewModel(application) {

    private val _receivedProducts = MutableLiveData<Event<List<CSFeedProduct>>>()
    /**
     * Both signals carry no payload: they are posted with null, so observers act on the emission
     * itself.
     */
    private val _clearProducts = MutableLiveData<Void>()
    private val _showEmptyState = MutableLiveData<Void>()

    // Paging cursor: favorite ID of the last loaded item
    private var oldestLoadedProductID = 0

    /**
     * Becomes true when a response is null or has no older page; a cold start or a response that
     * reports older pages sets it back to false.
     */
    var endOfFeed = false

    /**
     * Set before a request and cleared in both callbacks, so a call made while a page is in flight
     * is dropped, not queued.
     */
    private var isLoading = false

    val receivedProducts: LiveData<Event<List<CSFeedProduct>>>
        get() = _receivedProducts

    val clearProducts: LiveData<Void>
        get() = _clearProducts

    val showEmptyState: LiveData<Void>
        get() = _showEmptyState

    /**
     * Parsed from the configured string on every read; Color.parseColor throws
     * IllegalArgumentException if the string is not a recognized color.
     */
    val tintColor: Int
        get() = Color.parseColor(settingsManager.appConfig.colors.tint)

    fun requestProducts(isColdStart: Boolean) {
        viewModelScope.launch {
            // In guest mode nothing is requested or posted, so observers get no signal at all.
            val isGuestModeEnabled = dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")

            if (!isGuestModeEnabled) {
                getFavoriteProducts(isColdStart)
            }
        }
    }

    fun removeFavorite(productID: Int) {
        // The local store drops the ID before the request and takes it back if the request fails.
        FavoritesStore.getInstance().remove(productID)
        serviceManager.makeRequest(false, service.removeFavoriteProduct(productID.toString()), object : CSCallback<Any?> {
            override fun onSuccess(obj: Any?) {
            }

            override fun onError(ex: Throwable?) {
                FavoritesStore.getInstance().add(productID)
                ex?.localizedMessage?.let { requestFailed(it) }
            }
        })
    }

    fun requestFailed(message: String) {
        csLogger.logError(message)
    }

    fun showEmptyState() {
        _showEmptyState.postValue(null)
    }

    fun clearFeed() {
        _clearProducts.postValue(null)
    }

    fun logContentViewEvent(product: CSFeedProduct) {
        csLogger.logContentViewEvent(
                getApplication<Application>().applicationContext,
                product.productName,
                CSFeedType.FAVORITES.toString(),
                product.productID.toString(),
                product.maxRetail
        )
    }

    fun logLoginLocation() {
        freshpaintEventService.viewLoginModalFavorites()
    }

    private fun getFavoriteProducts(coldStart: Boolean = false) {
        if (coldStart) {
            // Cursor 0 asks for the first page, and clearing endOfFeed lets a refresh reload even
            // a fully paged feed.
            oldestLoadedProductID = 0
            endOfFeed = false
        }

        if (endOfFeed) {
            return
        }

        if (!isLoading) {
            isLoading = true
            serviceManager.makeRequest(false, service.getFavorites(oldestLoadedProductID), object : CSCallback<CSFavorites?> {
                override fun onSuccess(obj: CSFavorites?) {
                    isLoading = false

                    // Clearing waits for a successful reply, so the old list stays visible until
                    // the new first page arrives.
                    if (coldStart) {
                        clearFeed()
                    }

                    if (obj != null && obj.hasOlder) {
                        endOfFeed = false
                        // For example, a page whose last item has favoriteID 57 makes the next
                        // call getFavorites(57).
                        oldestLoadedProductID = obj.favorites.last().favoriteID
                    } else {
                        endOfFeed = true
                    }

                    // Only an empty first page posts the empty state; an empty later page leaves
                    // the list shown.
                    if (obj?.favorites.isNullOrEmpty()) {
                        if (coldStart) showEmptyState()
                    } else {
                        _receivedProducts.postValue(Event(obj?.favorites))
                    }
                }

                override fun onError(ex: Throwable?) {
                    isLoading = false
                    // Any failure, on the first page or a later one, posts the empty state;
                    // resetting isLoading lets the next call retry.
                    showEmptyState()
                    ex?.localizedMessage?.let { requestFailed(it) }
                }
            })
        }
    }

    fun getDataStorageBoolean(key: String): Boolean {
        return dataStorage.getBoolean(key)
    }
}
