/*
 * Backs the product feed screen. It pages products from the search service, loads live replays and
 * keeps favorites in step between the shared FavoritesStore and the server. Each request runs
 * through serviceManager.makeRequest inside viewModelScope, and its callback posts results to
 * LiveData for the screen to observe. Loading flags drop a request while one of the same kind is
 * in flight. A running skip count gives the offset for the next page, and a cold start resets that
 * count and reloads the favorites.
 */
package com.solrito.commentsoldkit.modules.myfeed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSLiveReplay
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager

import io.embrace.android.embracesdk.Embrace

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.launch

@HiltViewModel
class MyFeedViewModel @Inject constructor(
    val csLogger: CSLogger,
    private val csService: CSService,
    private val serviceManager: CSServiceManager,
    val dataStorage: DataStorage,
    val settingsManager: CSSettingsManager,
    val freshpaintEventService: FreshpaintEventService
) : ViewModel() {

    private var _endOfFeed = false
    /**
     * Counts the products received since the last cold start and is sent as the skip offset for
     * the next non-cold page request.
     */
    private var _feedSkipCount = 0
    /**
     * Set before a search is sent and cleared in both callbacks, so a failed request does not
     * block later ones.
     */
    private var _isFeedLoading = false
    private var _isReplaysLoading = false
    /**
     * Posted as true before a first page of replays, so observers can drop old items before the
     * new list arrives.
     */
    private val _clearLiveReplays = MutableLiveData<Boolean>()
    private val _clearFeed = MutableLiveData<Boolean>()
    private val _totalItemCount = MutableLiveData<Int>()
    private var _feedProducts = MutableLiveData<List<CSFeedProduct>>()
    private var _liveReplays = MutableLiveData<List<CSLiveReplay>>()
    private var _favorites = MutableLiveData<List<Int>>()

    val clearLiveReplays: LiveData<Boolean> = _clearLiveReplays

    val clearFeed: LiveData<Boolean> = _clearFeed

    val totalItemCount: LiveData<Int> = _totalItemCount

    val feedProducts: LiveData<List<CSFeedProduct>> = _feedProducts

    val liveReplays: LiveData<List<CSLiveReplay>> = _liveReplays

    val favorites: LiveData<List<Int>> = _favorites


    fun requestProducts(
        searchQuery: String? = null,
        sizeFilter: String,
        searchInStock: Boolean = false,
        coldStart: Boolean = false
    ) {
        // After two pages of 20 products, a normal call sends skip 40, while a cold start sends 0.
        val skip = if (coldStart) 0 else _feedSkipCount
        // While a search is in flight the call is dropped, even on a cold start, but favorites are
        // still refreshed below.
        if (!_isFeedLoading) {
            _isFeedLoading = true
            requestForSearch(searchQuery, sizeFilter, skip, searchInStock, coldStart)
        }
        if (coldStart) {
            requestFavorites()
        }
    }

    /**
     * Send an event when the filters are viewed on the Feed
     */
    fun viewFiltersFeed() {
        freshpaintEventService.viewFiltersFeed()
    }

    /**
     * send an event when the Feed is viewed
     */
    fun viewMyFeedEvent() {
        freshpaintEventService.viewMyFeed()
    }

    fun requestLiveReplays(startingAfter: Int) {
        if (!_isReplaysLoading) {
            // A startingAfter of 0 asks for the first page and sends an empty id; 57 would send
            // "57" and append the next page.
            val isPaginated = startingAfter != 0

            _isReplaysLoading = true

            val startAfterEventID = if (isPaginated) startingAfter.toString() else ""

            viewModelScope.launch {
                serviceManager.makeRequest(
                    requiresLogin = false,
                    serverCall = csService.getLiveReplays(startAfterEventID),
                    callback = object : CSCallback<List<CSLiveReplay>> {
                        override fun onSuccess(obj: List<CSLiveReplay>?) {
                            _isReplaysLoading = false
                            // A first page replaces whatever was shown before
                            if (!isPaginated) _clearLiveReplays.postValue(true)
                            // The list may be null if the call returned no body; observers receive
                            // it as is.
                            _liveReplays.postValue(obj)
                        }

                        override fun onError(ex: Throwable?) {
                            _isReplaysLoading = false
                            csLogger.logError(ex?.localizedMessage)
                        }
                    }
                )
            }
        }
    }

    /**
     * The shared store is updated before the network call and the server's answer is ignored, so
     * the local state keeps the change whatever the outcome.
     */
    fun favorite(productId: Int) {
        FavoritesStore.getInstance().add(productId)

        // Only the product id is sent; no customer id is set.
        val favorites = CSPostFavorites(customerID = null, productID = productId)

        viewModelScope.launch {
            serviceManager.makeRequest(
                requiresLogin = false,
                serverCall = csService.addFavoriteProduct(favorites),
                callback = object : CSCallback<CSStatus> {
                    override fun onSuccess(obj: CSStatus?) {}
                    override fun onError(ex: Throwable?) {}
                }
            )
        }
    }

    fun unFavorite(productId: Int) {
        // Same pattern as favorite: local removal first, then a request whose result is ignored.
        FavoritesStore.getInstance().remove(productId)
        viewModelScope.launch {
            serviceManager.makeRequest(
                requiresLogin = false,
                serverCall = csService.removeFavoriteProduct(productId.toString()),
                callback = object : CSCallback<CSStatus> {
                    override fun onSuccess(obj: CSStatus?) {}
                    override fun onError(ex: Throwable?) {}
                }
            )
        }
    }

    /**
     * Becomes true only once a page comes back with an empty product list, and is reset by the
     * next cold start.
     */
    fun isEndOfFeed(): Boolean = _endOfFeed

    private fun requestForSearch(
        searchQuery: String? = null,
        sizeFilter: String,
        skip: Int,
        searchInStock: Boolean,
        coldStart: Boolean
    ) {

        // The timing event is started only for a real query, and onSuccess ends it under the same
        // condition.
        if(!searchQuery.isNullOrEmpty()){
            Embrace.getInstance().startEvent(EmbraceEventMessages.Search.event)
        }

        viewModelScope.launch {
            serviceManager.makeRequest(
                requiresLogin = false,
                serverCall = csService.searchProducts(
                    searchQuery = searchQuery,
                    groupId = "0",
                    areaId = sizeFilter,
                    stockFilterOn = searchInStock,
                    skip = skip
                ),
                callback = object : CSCallback<CSSearchResult> {
                    override fun onSuccess(obj: CSSearchResult?) {

                        if(!searchQuery.isNullOrEmpty()){
                            Embrace.getInstance().endEvent(EmbraceEventMessages.Search.event)
                        }

                        _isFeedLoading = false

                        val returnFeedSize = obj?.products?.size ?: 0

                        // A cold start that returns 20 products sets the skip to 20 and asks
                        // observers to clear the feed; a following page of 20 raises it to 40.
                        if (coldStart) {
                            _clearFeed.postValue(true)
                            _endOfFeed = false
                            _feedSkipCount = returnFeedSize
                        } else {
                            _feedSkipCount += returnFeedSize
                        }

                        // The end of the feed is only marked when an empty product list comes
                        // back. A null result or null list leaves the flag as it was.
                        if (obj?.products?.isEmpty() == true) _endOfFeed = true

                        // Products marked as favorite are added to the shared store; products not
                        // marked are not removed from it.
                        obj?.products?.forEach {
                            if (it.isFavorite) FavoritesStore.getInstance().add(it.productID)
                        }


                        // A missing result or total is reported as 0 items.
                        val itemCount = obj?.totalItems ?: 0
                        _totalItemCount.postValue(itemCount)

                        // Posts only this page, not the whole feed, so observers append unless a
                        // clear was posted first.
                        _feedProducts.postValue(obj?.products)
                    }

                    override fun onError(ex: Throwable?) {
                        _isFeedLoading = false
                        csLogger.logError(ex?.localizedMessage)
                    }
                }
            )
        }

    }

    /**
     * Called only on a cold start, to rebuild the shared favorites from the server.
     */
    private fun requestFavorites() {
        viewModelScope.launch {
            serviceManager.makeRequest(
                requiresLogin = false,
                serverCall = csService.getAllFavorites(),
                callback = object : CSCallback<List<Int>> {
                    override fun onSuccess(obj: List<Int>?) {
                        // The store is emptied on any success, so a null list leaves it empty and
                        // the favorites LiveData unchanged; an error leaves the store as it was.
                        FavoritesStore.getInstance().clear()
                        if (obj != null) {
                            FavoritesStore.getInstance().add(obj)
                            _favorites.postValue(obj)
                        }
                    }

                    override fun onError(ex: Throwable?) {}
                }
            )
        }
    }
}
