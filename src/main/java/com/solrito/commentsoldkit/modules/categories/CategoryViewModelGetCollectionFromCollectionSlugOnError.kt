package com.solrito.commentsoldkit.modules.categories

/**
 * Keeps the requested slug as currentCollection even on failure, while clearing products and both
 * loading flags.
 */
internal class CategoryViewModelGetCollectionFromCollectionSlugOnError(private val collectionString: String) : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        return it.copy(
            showLoader = false,
            currentCollection = collectionString,
            products = listOf(),
            isPerformingRequest = false
        )
    }
}
