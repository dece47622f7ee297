package com.solrito.commentsoldkit.modules.categories

/**
 * On failure, products are emptied and currentCollection reset to ""; totalProducts keeps its
 * previous value.
 */
internal object CategoryViewModelGetCollectionFromCollectionIdOnError : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState): CategoryState {
        return it.copy(
            showLoader = false,
            currentCollection = "",
            products = listOf(),
            isPerformingRequest = false
        )
    }
}
