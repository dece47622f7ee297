/*
 * On success the holder goes through the view model's removeUnsupportedNavigationTypes and is then
 * stored in the state; on failure only an Embrace error is logged and the state is left alone.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSFeaturedMenuHolder
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import io.embrace.android.embracesdk.Embrace

/** Keeps only the featured tabs the app can show. */
internal class FeaturedMenuCallback(private val viewModel: FeatureMenuViewModel) : CSCallback<CSFeaturedMenuHolder> {
    override fun onSuccess(obj: CSFeaturedMenuHolder?) {
        obj?.let { viewModel.removeUnsupportedNavigationTypes(it) }
        // A null answer is stored too, clearing any earlier menu.
        viewModel.setState { it.copy(featureMenu = obj) }
    }

    override fun onError(ex: Throwable?) {
        Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex?.message).message)
    }
}
