/*
 * Reducer that sets only the title from fetched collection info.
 */
package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSCollectionInfo

internal class CategoryViewModelGetCollectionTitleOnSuccess(private val collectionInfo: CSCollectionInfo) : Function1<CategoryState, CategoryState> {
    override fun invoke(it: CategoryState) : CategoryState {
        // The loading flag, products and totals are left as they were.
        return it.copy(
            title = collectionInfo.title
        )
    }
}
