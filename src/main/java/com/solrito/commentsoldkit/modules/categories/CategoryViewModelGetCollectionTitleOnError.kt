package com.solrito.commentsoldkit.modules.categories

/**
 * Only the title is cleared here; loading flags and products are left untouched.
 */
internal object CategoryViewModelGetCollectionTitleOnError : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        return it.copy(
            collectionTitle = null
        )
    }
}
