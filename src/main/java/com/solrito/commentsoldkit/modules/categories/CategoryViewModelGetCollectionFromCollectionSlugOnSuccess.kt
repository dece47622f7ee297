/*
 * Reducer for a successful collection-slug lookup, storing the slug unchanged as collectionID
 * together with the returned products.
 */
package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSSearchResult

internal class CategoryViewModelGetCollectionFromCollectionSlugOnSuccess(private val result: CSSearchResult, private val collectionString: String) : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        // Clears the loading flag; category and title keep their previous values, and a null
        // totalItems becomes 0.
        return it.copy(
            isLoading = false,
            collectionID = collectionString,
            products = result.products,
            totalItems = result.totalItems ?: 0
        )
    }
}
