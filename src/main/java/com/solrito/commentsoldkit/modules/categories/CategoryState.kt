package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSCategory
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSSearchResult

/**
 * The category screen's state. The view model hands in a first page as [searchResult] and a next
 * page as [moreProducts]; [copy] turns them into the [products] and [totalItems] the fragment
 * shows. The CategoryViewModelGet* reducers use older names for the same fields (showLoader,
 * currentCategory, currentCollection, collectionTitle, totalProducts).
 */
class CategoryState(
    val isLoading: Boolean = false,
    val shouldExit: Boolean = false,
    val categoryStack: List<CSCategory> = emptyList(),
    val category: CSCategory? = null,
    val collectionID: String = "",
    val title: String? = null,
    val products: List<CSFeedProduct>? = null,
    val totalItems: Int = 0,
    val loadMore: Boolean = false,
    val searchResult: CSSearchResult? = null,
    val moreProducts: CSSearchResult? = null
) {
    val isNavigatingUp: Boolean
        get() = shouldExit

    val menuTitle: String?
        get() = title

    fun copy(
        isLoading: Boolean = this.isLoading,
        shouldExit: Boolean = this.shouldExit,
        categoryStack: List<CSCategory> = this.categoryStack,
        category: CSCategory? = this.category,
        collectionID: String = this.collectionID,
        title: String? = this.title,
        products: List<CSFeedProduct>? = this.products,
        totalItems: Int = this.totalItems,
        searchResult: CSSearchResult? = this.searchResult,
        moreProducts: CSSearchResult? = this.moreProducts,
        showLoader: Boolean = isLoading,
        currentCategory: CSCategory? = category,
        currentCollection: String = collectionID,
        collectionTitle: String? = title,
        totalProducts: Int = totalItems,
        @Suppress("UNUSED_PARAMETER") isPerformingRequest: Boolean = false
    ): CategoryState = when {
        searchResult !== this.searchResult -> CategoryState(showLoader, shouldExit, categoryStack, currentCategory,
            currentCollection, collectionTitle, searchResult?.products, searchResult?.totalItems ?: 0, false, searchResult, moreProducts)
        moreProducts !== this.moreProducts -> CategoryState(showLoader, shouldExit, categoryStack, currentCategory,
            currentCollection, collectionTitle, products.orEmpty() + moreProducts?.products.orEmpty(), totalProducts, true,
            searchResult, moreProducts)
        else -> CategoryState(showLoader, shouldExit, categoryStack, currentCategory, currentCollection, collectionTitle,
            products, totalProducts, loadMore && products === this.products, searchResult, moreProducts)
    }
}
