package com.solrito.commentsoldkit.modules.categories

/**
 * On failure, products are emptied and collectionID reset to ""; totalItems keeps its
 * previous value.
 */
internal object CategoryViewModelGetCollectionFromCollectionIdOnError : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState): CategoryState {
        return it.copy(
            isLoading = false,
            collectionID = "",
            products = listOf()
        )
    }
}
