/*
 * Runs a paged product search and keeps the favorites state that goes with it. requestProducts
 * starts a page through requestForSearch, which calls the service through the service manager. On
 * success it updates the skip offset, the end-of-feed flag, the shared FavoritesStore and the
 * LiveData the screen observes. A cold start resets paging, tells the screen to clear its list and
 * reloads the full favorites set. Favorite toggles change the local store at once and send the
 * change to the server in the background.
 */
package com.solrito.commentsoldkit.modules.search

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSSearchOptions
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager

import io.embrace.android.embracesdk.Embrace

import kotlinx.coroutines.launch

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val csService: CSService,
    private val serviceManager: CSServiceManager,
    val csLogger: CSLogger,
    val dataStorage: DataStorage,
    val settingsManager: CSSettingsManager,
    val freshpaintEventService: FreshpaintEventService
) :
    ViewModel() {

    /**
     * Count of products received so far, sent as skip for the next non-cold page; e.g. a first
     * page of 20 sets it to 20 and a second page of 15 raises it to 35.
     */
    private var _feedSkipCount = 0
    private var _feedProducts = MutableLiveData<List<CSFeedProduct>>()
    val feedProducts: LiveData<List<CSFeedProduct>> get() = _feedProducts

    /**
     * Set before a search is sent and cleared only in the success and error callbacks; while it is
     * true, further requestProducts calls send no search, cold starts included.
     */
    private var _isFeedLoading = false
    private var _endOfFeed = false
    /**
     * Posted true on every successful cold-start response, just before the new first page, so the
     * screen can drop its old list.
     */
    private val _clearFeed = MutableLiveData<Boolean>()
    val clearFeed: LiveData<Boolean> get() = _clearFeed
    private var _favorites = MutableLiveData<List<Int>>()
    val favorites: LiveData<List<Int>> get() = _favorites
    private val _totalItemCount = MutableLiveData<Int>()
    val totalItemCount: LiveData<Int>
        get() = _totalItemCount

    fun requestProducts(
        searchQuery: String? = null,
        sizeFilter: String,
        searchInStock: Boolean = false,
        coldStart: Boolean = false,
    ) {
        val skip = if (coldStart) 0 else _feedSkipCount
        if (!_isFeedLoading) {
            _isFeedLoading = true
            requestForSearch(searchQuery, sizeFilter, skip, searchInStock, coldStart)
        }
        // Favorites are reloaded on a cold start even when the search itself was skipped because a
        // page was still loading.
        if (coldStart) {
            //get latest favorites list
            requestFavorites()
        }
    }

    fun isEndOfFeed(): Boolean {
        return _endOfFeed
    }

    private fun requestForSearch(
        searchQuery: String? = null,
        sizeFilter: String,
        skip: Int,
        searchInStock: Boolean,
        coldStart: Boolean,
    ) {
        // The timing event is started only for a non-empty query, matching the same check in
        // onSuccess.
        if (!searchQuery.isNullOrEmpty()) {
            Embrace.getInstance().startEvent(EmbraceEventMessages.Search.event)
        }

        viewModelScope.launch {
            serviceManager.makeRequest(false, csService.searchProducts(searchQuery, "0", sizeFilter, searchInStock, skip),
                object : CSCallback<CSSearchResult> {
                    override fun onSuccess(obj: CSSearchResult?) {
                        if (!searchQuery.isNullOrEmpty()) {
                            Embrace.getInstance().endEvent(EmbraceEventMessages.Search.event)
                        }
                        _isFeedLoading = false
                        //clear if its a new request
                        if (coldStart) {
                            _clearFeed.postValue(true)
                            _endOfFeed = false
                            // A cold start replaces the offset instead of adding to it, so the
                            // next page skips only what this first page returned.
                            _feedSkipCount = obj?.products?.size ?: 0
                        } else {
                            _feedSkipCount += obj?.products?.size ?: 0
                        }
                        // Only an empty product list ends the feed; a null list or null result
                        // leaves the flag unchanged.
                        if (obj?.products?.size == 0) {
                            _endOfFeed = true
                        }
                        // Products the server marks as favorite are added to the shared store;
                        // unmarked ones are not removed here.
                        obj?.products?.forEach {
                            if (it.isFavorite == true) {
                                FavoritesStore.getInstance().add(it.productID)
                            }
                        }
                        // A missing total is posted as 0.
                        _totalItemCount.postValue(obj?.totalItems ?: 0)

                        // Only this page is posted, not the accumulated list, so observers must
                        // append pages themselves unless clearFeed was just posted; a null product
                        // list is posted as null.
                        _feedProducts.postValue(obj?.products)
                    }

                    override fun onError(ex: Throwable?) {
                        _isFeedLoading = false
                        csLogger.logError(ex?.localizedMessage)
                    }
                })
        }
    }

    private fun requestFavorites() {
        viewModelScope.launch {
            serviceManager.makeRequest(false, csService.getAllFavorites(),
                object : CSCallback<List<Int>> {
                    override fun onSuccess(obj: List<Int>?) {
                        // set all favorites
                        FavoritesStore.getInstance().clear()
                        obj?.let {
                            FavoritesStore.getInstance().add(it)
                            _favorites.postValue(it)
                        }
                    }

                    override fun onError(ex: Throwable?) {

                    }
                })
        }
    }

    fun favorite(productId: Int) {
        // The store changes before the request is sent and the callbacks are empty, so it keeps
        // the change whatever the server returns.
        FavoritesStore.getInstance().add(productId)
        val favorites = CSPostFavorites(null, productId)
        viewModelScope.launch {
            serviceManager.makeRequest(false, csService.addFavoriteProduct(favorites), object : CSCallback<CSStatus> {
                override fun onSuccess(obj: CSStatus?) {

                }

                override fun onError(ex: Throwable?) {

                }
            })
        }
    }

    fun unFavorite(productId: Int) {
        // Same order as favorite: local removal first, with the product ID sent as a string.
        FavoritesStore.getInstance().remove(productId)
        viewModelScope.launch {
            serviceManager.makeRequest(false, csService.removeFavoriteProduct(productId.toString()), object : CSCallback<CSStatus> {
                override fun onSuccess(obj: CSStatus?) {

                }

                override fun onError(ex: Throwable?) {

                }
            })
        }
    }

    /**
     * Read straight from the settings manager on each call, so it reflects the current selection.
     */
    fun getSelectedSearchOptions(): CSSearchOptions {
        return settingsManager.selectedSearchOptions
    }

    /**
     * Also reads the current selection at call time; this view model keeps no cached count.
     */
    fun getNumSelectedSearchOptions(): Int {
        return settingsManager.selectedSearchOptions.numSelectedOptions
    }

    fun getTintColor(): String? {
        return settingsManager.appConfig.colors.tint
    }

    /**
     * Passes the filters straight to the logger without changing them.
     */
    fun logSearchEvent(context: Context, sizeFilters: String?, inStock: Boolean, collectionId: String?) {
        csLogger.logSearchEvent(context, sizeFilters, inStock, collectionId)
    }
}
