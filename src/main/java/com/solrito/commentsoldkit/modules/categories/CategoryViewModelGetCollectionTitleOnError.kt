package com.solrito.commentsoldkit.modules.categories

/**
 * Only the title is cleared here; the loading flag and products are left untouched.
 */
internal object CategoryViewModelGetCollectionTitleOnError : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        return it.copy(
            title = null
        )
    }
}
