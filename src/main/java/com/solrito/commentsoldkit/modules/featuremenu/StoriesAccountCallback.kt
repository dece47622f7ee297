/*
 * Stores the stories account answer in the feature menu state, and a null answer clears it; a
 * failure only logs an Embrace error and leaves the state as it was.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSStoriesAccount
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import io.embrace.android.embracesdk.Embrace

internal class StoriesAccountCallback(private val viewModel: FeatureMenuViewModel) : CSCallback<CSStoriesAccount> {
    override fun onSuccess(obj: CSStoriesAccount?) {
        viewModel.setState { it.copy(storiesAccount = obj) }
    }

    override fun onError(ex: Throwable?) {
        Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex?.message).message)
    }
}
