package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSCategory
import com.solrito.commentsoldkit.entities.CSSearchResult

/**
 * Reducer applied on a successful category-slug lookup: clears the loading flag and replaces
 * products, falling back to zero when the result has no item total.
 */
internal class CategoryViewModelGetCollectionFromCategorySlugOnSuccess(private val queryCategory: CSCategory, private val result: CSSearchResult) : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        return it.copy(
            isLoading = false,
            category = queryCategory,
            products = result.products,
            totalItems = result.totalItems ?: 0
        )
    }
}
