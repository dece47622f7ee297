package com.solrito.commentsoldkit.modules.stories.viewmodel

/** A host whose bottom sheet the bag can resize. */
interface StoriesViewModelProvider {
    fun provideStoriesViewModel(): StoriesViewModel
}

interface StoriesViewModel {
    /**
     * true asks for the full-height sheet.
     */
    fun updateBottomSheetDialogMaxHeight(isFullHeight: Boolean)
}
