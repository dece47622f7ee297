/*
 * Reducer for a successful collection-ID lookup, storing the Int ID as text alongside the returned
 * products.
 */
package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSSearchResult

internal class CategoryViewModelGetCollectionFromCollectionIdOnSuccess(private val result: CSSearchResult, private val collectionId: Int) : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        // Title and category keep their previous values; a null totalItems in the result becomes
        // 0.
        return it.copy(
            isLoading = false,
            collectionID = collectionId.toString(),
            products = result.products,
            totalItems = result.totalItems ?: 0
        )
    }
}
