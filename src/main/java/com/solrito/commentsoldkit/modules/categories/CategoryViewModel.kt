/*
 * Drives a product listing screen opened from a menu destination: it resolves a category or a
 * collection, fetches the first page of products, and fetches later pages on request, with every
 * outcome written into CategoryState through setState. A category takes two requests in a row:
 * getCategoryFromId fetches the category, then getCollectionFromCategorySlug fetches its products
 * by the category's id. A collection issues a title request and a products request back to back
 * without waiting, and chooses the id or slug endpoint by whether the value parses as an integer.
 * Two mutable fields are shared across these calls: destination holds the last requested id or
 * slug, and totalItems holds the first-page total. Favorite toggles change the local
 * FavoritesStore before calling the API and only log failures.
 */
package com.solrito.commentsoldkit.modules.categories

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCategory
import com.solrito.commentsoldkit.entities.CSCollectionInfo
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSSearchFilters
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.modules.base.BaseViewModel
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import io.embrace.android.embracesdk.Embrace
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Starts from a default CategoryState(); settingsManager and freshpaintEventService are public, so
 * callers outside the view model can read them.
 */
@HiltViewModel
class CategoryViewModel @Inject constructor(
    private val service: CSService,
    private val serviceManager: CSServiceManager,
    val settingsManager: CSSettingsManager,
    private val csLogger: CSLogger,
    private val dataStorage: DataStorage,
    val freshpaintEventService: FreshpaintEventService,
    application: Application
) : BaseViewModel<CategoryState>(CategoryState(), application) {
    /**
     * Set only from first-page results (category, slug and id loads), with a null total read as 0;
     * loadMoreProducts never changes it.
     */
    private var totalItems = 0
    /**
     * Last id or slug requested, written by getCategoryFromId and both collection loaders;
     * loadDestination prefers it over the menu's id until clearDestination empties it.
     */
    var destination: String = ""

    // region Lifecycle

    fun totalItemCount(): Int = totalItems

    /**
     * True only when the app config enables favorites and the stored guest-mode flag is false.
     */
    fun shouldShowFavorites(): Boolean = settingsManager.appConfig.isFavoritesEnabled && !dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE")

    /**
     * Color.parseColor throws IllegalArgumentException if the configured tint string is not a
     * colour it can parse.
     */
    fun getTintColor(): Int = Color.parseColor(settingsManager.appConfig.colors.tint)

    /**
     * Shows loading first, then sends the request that matches the destination type; the filters
     * come from the current searchFromDefaults.
     */
    fun loadDestination(menuDestination: CSMenuDestination, title: String?, source: CSTransitionSource, position: Int? = null) {
        // set our initial state
        setState { state -> state.copy(isLoading = true) }
        if (menuDestination is CSMenuDestination.Category) {
            // An empty destination falls back to the menu id; after a sub-category click set
            // destination to "42", a reload fetches category "42" again.
            getCategoryFromId(this.destination.ifEmpty { menuDestination.id },
                title, searchFromDefaults.cleanSizeFilter, searchFromDefaults.isSearchInStock)
        } else if (menuDestination is CSMenuDestination.Collection) {
            // The menu id decides the route: "15" goes to the id endpoint, while "summer-sale"
            // goes to the slug endpoint.
            if (menuDestination.id.toIntOrNull() != null) {
                // If destination is empty or not numeric, toIntOrNull gives null and the menu id
                // is used, so "" with menu id "15" loads collection 15.
                getCollectionFromCollectionId(this.destination.toIntOrNull() ?: menuDestination.id.toInt(),
                    searchFromDefaults.cleanSizeFilter, searchFromDefaults.isSearchInStock, source, position)
            } else {
                // ifBlank, unlike the ifEmpty above, also treats a whitespace-only destination as
                // unset.
                getCollectionFromCollectionSlug(this.destination.ifBlank { menuDestination.id },
                    searchFromDefaults.cleanSizeFilter, searchFromDefaults.isSearchInStock, source, position)
            }
        }
    }

    fun clearDestination() {
        destination = ""
    }

    /**
     * Rebuilt on every read, so each request uses whatever search options are selected at that
     * moment.
     */
    val searchFromDefaults: CSSearchFilters
        get() {
            return CSSearchFilters(settingsManager.selectedSearchOptions.sizeFilterLine,
                settingsManager.selectedSearchOptions.isSearchInStock)
        }

    /**
     * when user clicks on a shop category, we must query for the corresponding collection ID
     */
    // endregion

    // region Public Methods

    fun handleSubCategoryClick(id: String, title: String) {

        // Shows the spinner before the two-step category fetch; getCategoryFromId also records the
        // id as destination.
        setState { state -> state.copy(isLoading = true) }

        getCategoryFromId(id, title, searchFromDefaults.cleanSizeFilter, searchFromDefaults.isSearchInStock)
    }

    /**
     * The product goes into the local store before the request is made, and an API error leaves it
     * there; the error is only logged.
     */
    fun favorite(productId: Int) {
        // add to favorites and store
        FavoritesStore.getInstance().add(productId)
        val postFavorite = CSPostFavorites(null, productId)
        viewModelScope.launch {
            serviceManager.makeRequest(false, service.addFavoriteProduct(postFavorite), object : CSCallback<CSStatus?> {
                override fun onSuccess(obj: CSStatus?) {
                    // everything is okay
                }

                // Logs only the wrapped message text, not the Throwable that the loading handlers
                // pass to Embrace.
                override fun onError(ex: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex?.message).message)
                }
            })
        }
    }

    /**
     * Mirrors favorite: the product is removed locally first, and a failed request is only logged.
     */
    fun unFavorite(productId: Int) {
        // remove it from the API and our locally stored list
        FavoritesStore.getInstance().remove(productId)
        viewModelScope.launch {
            // The product id is sent as a string.
            serviceManager.makeRequest(false, service.removeFavoriteProduct(productId.toString()), object : CSCallback<CSStatus?> {
                override fun onSuccess(obj: CSStatus?) {
                }

                override fun onError(ex: Throwable?) {
                    Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex?.message).message)
                }
            })
        }
    }

    fun logContentViewEvent(product: CSFeedProduct) {
        // The content type is always "COLLECTION", including when the screen shows a category.
        csLogger.logContentViewEvent(getApplication<Application>().applicationContext, product.productName, "COLLECTION",
            product.productID.toString(), product.maxRetail)
    }

    /**
     * handle a back press
     * first, check if we have any categories left on the stack
     * if so, remove the last one
     * if not, set a flag so we can exit
     */
    fun handleBackPress() {
        // currentState is read inside the launched coroutine, so the check uses the state at the
        // time it runs.
        viewModelScope.launch {

            if (currentState.categoryStack.isEmpty()) {
                // no more categories, set result and flag that we can exit
                setState { state -> state.copy(shouldExit = true) }
            } else {
                // Works on a copy so the stack held in the current state is never mutated; with
                // [A, B], B is removed, the state gets [A], and B is reloaded.
                val categoryStack = ArrayDeque<CSCategory>(currentState.categoryStack)
                // remove the last one, and load it into view
                val lastCategory = categoryStack.removeLastOrNull()
                setState { state -> state.copy(categoryStack = categoryStack) }
                // make API call to grab collectionID from category
                lastCategory?.let {
                    // Reloading through getCategoryFromId also makes B the new destination and
                    // sends its title to the analytics event.
                    getCategoryFromId(lastCategory.id.toString(), lastCategory.title,
                        searchFromDefaults.cleanSizeFilter, searchFromDefaults.isSearchInStock)
                }
            }
        }
    }

    /**
     * lastPostId is passed to the products endpoints to pick the page; the endpoint is chosen from
     * the current state.
     */
    fun loadMoreProducts(lastPostId: Int) {
        // A stored category wins; otherwise collectionID "15" uses the id endpoint and
        // "new-arrivals" uses the slug endpoint.
        val searchResultsCall = if (currentState.category != null) {
            service.getProductsCategoryIDs(currentState.category?.id.toString(),
                searchFromDefaults.cleanSizeFilter, searchFromDefaults.isSearchInStock, lastPostId)
        } else {
            if (currentState.collectionID.toIntOrNull() != null) {
                service.getProductsCollectionId(currentState.collectionID, searchFromDefaults.cleanSizeFilter,
                    searchFromDefaults.isSearchInStock, lastPostId)
            } else {
                service.getProductsCollectionSlug(currentState.collectionID, searchFromDefaults.cleanSizeFilter,
                    searchFromDefaults.isSearchInStock, lastPostId)
            }
        }

        serviceManager.makeRequest(false, searchResultsCall, object : CSCallback<CSSearchResult> {
            override fun onSuccess(obj: CSSearchResult?) {
                obj?.let {
                    // The page is stored in moreProducts, separate from searchResult; a null body
                    // leaves the state unchanged.
                    setState { state -> state.copy(isLoading = false, moreProducts = it) }
                }
            }

            override fun onError(ex: Throwable?) {
                ex?.let {
                    Embrace.getInstance().logError(it)
                }
                // A failure clears the spinner and keeps the existing results.
                setState { state -> state.copy(isLoading = false) }
            }
        })
    }
// endregion

    // region Private Methods

    /**
     * function designed to query the category API for the specific category.
     * Once we have our category, we can get our CollectionID and query for the closet.
     */
    private fun getCategoryFromId(categoryID: String, title: String?, sizeFilter: String? = null, inStock: Boolean = false) {
        // get the category based on slug name/id
        freshpaintEventService.viewCategorySubCategory(title)
        // Recorded before the request, so destination changes even if the category fetch fails.
        destination = categoryID
        serviceManager.makeRequest(false, service.getCategory(categoryID), object : CSCallback<CSCategory?> {
            override fun onSuccess(obj: CSCategory?) {
                obj?.let {
                    // A returned category chains into the products request; a null body ends
                    // loading without changing the results.
                    getCollectionFromCategorySlug(obj, sizeFilter, inStock)
                } ?: setState { state -> state.copy(isLoading = false) }
            }

            override fun onError(ex: Throwable?) {
                ex?.let {
                    Embrace.getInstance().logError(it)
                }
                setState { state -> state.copy(isLoading = false) }
            }
        })
    }

    /**
     * get the collection from the slug ID of the category
     */
    private fun getCollectionFromCategorySlug(queryCategory: CSCategory, sizeFilter: String? = null, inStock: Boolean = false) {
        // Keeps the spinner on between the category request and the products request.
        setState { state -> state.copy(isLoading = true) }
        serviceManager.makeRequest(false, service.getProductsCategoryIDs(queryCategory.id.toString(), sizeFilter, inStock),
            object : CSCallback<CSSearchResult?> {
                override fun onSuccess(obj: CSSearchResult?) {
                    obj?.let {
                        totalItems = it.totalItems ?: 0
                        // Storing the category here is what makes loadMoreProducts use the
                        // category endpoint afterwards.
                        setState { state -> state.copy(isLoading = false, category = queryCategory, searchResult = it) }
                    }
                }

                override fun onError(ex: Throwable?) {
                    ex?.let {
                        Embrace.getInstance().logError(it)
                    }
                    setState { state -> state.copy(isLoading = false) }
                }
            })
    }

    /**
     * query the collection info for a specific ID or SLUG
     * @param idOrSlug id or slug {see @method getCollectionInfo definition}
     */
    private fun getCollectionTitle(idOrSlug: String, source: CSTransitionSource, position: Int?) {
        // check to see if this is in fact, a shop The look
        if (idOrSlug.toIntOrNull() != null && idOrSlug.toIntOrNull() == -1) {
            // An id of -1 makes no network call: the title comes from a string resource and the
            // event is sent with a fixed name.
            freshpaintEventService.viewCollection("ShopTheLook", source, position)
            setState { state ->
                state.copy(title = getStringForResource(R.string.shop_the_look))
            }
        } else {
            // Any other id or slug asks the API for the collection's title.
            serviceManager.makeRequest(false, service.getCollectionInfo(idOrSlug), object : CSCallback<CSCollectionInfo?> {
                override fun onSuccess(obj: CSCollectionInfo?) {
                    obj?.let {
                        // after getting our collection title, we should hold onto it for navigation
                        if (it.title != null) {
                            // The analytics event is sent only for a non-null title, but the state
                            // title is set even when it is null.
                            freshpaintEventService.viewCollection(it.title, source, position)
                        }
                        setState { state -> state.copy(title = it.title) }
                    }
                }

                override fun onError(ex: Throwable?) {
                    ex?.let {
                        Embrace.getInstance().logError(it)
                    }
                    // A failed title fetch is logged and clears isLoading.
                    setState { state -> state.copy(isLoading = false) }
                }
            })
        }
    }

    /**
     * query for collectionSlug name
     */
    private fun getCollectionFromCollectionSlug(collectionString: String, sizeFilter: String? = null,
                                                inStock: Boolean = false, source: CSTransitionSource, position: Int?) {
        // The title request is sent before the products request and neither waits for the other,
        // so the title and results can arrive in either order.
        setState { state -> state.copy(isLoading = true) }
        getCollectionTitle(collectionString, source, position)
        // The slug is recorded so a later loadDestination reloads it.
        destination = collectionString
        serviceManager.makeRequest(false, service.getProductsCollectionSlug(collectionString, sizeFilter, inStock),
            object : CSCallback<CSSearchResult?> {
                override fun onSuccess(obj: CSSearchResult?) {
                    obj?.let { searchResult ->
                        totalItems = searchResult.totalItems ?: 0
                        // collectionID keeps the slug string, which fails toIntOrNull, so
                        // loadMoreProducts takes the slug endpoint.
                        setState { state -> state.copy(isLoading = false, collectionID = collectionString, searchResult = searchResult) }
                    }
                }

                override fun onError(ex: Throwable?) {
                    ex?.let {
                        Embrace.getInstance().logError(it)
                    }
                    // On failure collectionID is still recorded, unlike the id path, so paging can
                    // still address this slug.
                    setState { state -> state.copy(isLoading = false, collectionID = collectionString) }
                }
            })
    }

    /**
     * get collections based on an ID
     */
    private fun getCollectionFromCollectionId(collectionId: Int, sizeFilter: String? = null, inStock: Boolean = false, source: CSTransitionSource, position: Int?) {
        setState { state -> state.copy(isLoading = true) }
        // Stored as a decimal string, so a later loadDestination sees a numeric destination and
        // takes the id route.
        destination = collectionId.toString()
        getCollectionTitle(collectionId.toString(), source, position)
        serviceManager.makeRequest(false, service.getProductsCollectionId(collectionId.toString(), sizeFilter, inStock),
            object : CSCallback<CSSearchResult?> {
                override fun onSuccess(obj: CSSearchResult?) {
                    obj?.let { collectionSearch ->
                        totalItems = collectionSearch.totalItems ?: 0
                        // collectionID is the decimal string of the id, so loadMoreProducts takes
                        // the id endpoint.
                        setState { state -> state.copy(isLoading = false, collectionID = collectionId.toString(), searchResult = collectionSearch) }
                    }
                }

                override fun onError(ex: Throwable?) {
                    ex?.let {
                        Embrace.getInstance().logError(it)
                    }
                    // On failure collectionID is left unchanged and only the spinner is cleared.
                    setState { state -> state.copy(isLoading = false) }
                }
            })
    }

    // endregion
}
