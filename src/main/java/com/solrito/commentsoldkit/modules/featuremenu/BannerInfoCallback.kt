/*
 * Success stores the banner result, null included, in the view model's state; failure only logs
 * the exception message to Embrace.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import io.embrace.android.embracesdk.Embrace

internal class BannerInfoCallback(private val viewModel: FeatureMenuViewModel) : CSCallback<CSSearchResult> {
    override fun onSuccess(obj: CSSearchResult?) {
        // copy keeps the other state fields, so a null result clears only bannerInfo.
        viewModel.setState { it.copy(bannerInfo = obj) }
    }

    override fun onError(ex: Throwable?) {
        Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(ex?.message).message)
    }
}
