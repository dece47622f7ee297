/*
 * Holds the category screen's state and folds loaded pages into its product list through a custom
 * copy. A new first-page result replaces the products and the total. A new next-page result
 * appends its products and raises loadMore. Any other change keeps both, so the fragment can tell
 * an appended page from a fresh list.
 */
package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSCategory
import com.solrito.commentsoldkit.entities.CSFeedProduct
import com.solrito.commentsoldkit.entities.CSSearchResult

/**
 * The category screen's state. The view model hands in a first page as [searchResult] and a next
 * page as [moreProducts]; [copy] turns them into the [products] and [totalItems] the fragment
 * shows.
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
    /**
     * Results are compared by reference, so passing the same searchResult or moreProducts object
     * again counts as no change. loadMore is not a parameter: in any other copy it stays set only
     * while products is the same object.
     */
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
        moreProducts: CSSearchResult? = this.moreProducts
    ): CategoryState = when {
        // A new first page wins over a new next page in the same call. Products and total come
        // from it, the total is 0 when it is null, and loadMore is cleared.
        searchResult !== this.searchResult -> CategoryState(isLoading, shouldExit, categoryStack, category,
            collectionID, title, searchResult?.products, searchResult?.totalItems ?: 0, false, searchResult, moreProducts)
        // Appends to the current products and keeps totalItems. For example, 20 shown plus a page
        // of 20 gives 40, with loadMore true.
        moreProducts !== this.moreProducts -> CategoryState(isLoading, shouldExit, categoryStack, category,
            collectionID, title, products.orEmpty() + moreProducts?.products.orEmpty(), totalItems, true,
            searchResult, moreProducts)
        else -> CategoryState(isLoading, shouldExit, categoryStack, category, collectionID, title,
            products, totalItems, loadMore && products === this.products, searchResult, moreProducts)
    }
}
