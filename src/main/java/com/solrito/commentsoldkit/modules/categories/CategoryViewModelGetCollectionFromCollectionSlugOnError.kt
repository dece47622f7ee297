package com.solrito.commentsoldkit.modules.categories

/**
 * Keeps the requested slug as collectionID even on failure, while clearing products and the
 * loading flag.
 */
internal class CategoryViewModelGetCollectionFromCollectionSlugOnError(private val collectionString: String) : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        return it.copy(
            isLoading = false,
            collectionID = collectionString,
            products = listOf()
        )
    }
}
