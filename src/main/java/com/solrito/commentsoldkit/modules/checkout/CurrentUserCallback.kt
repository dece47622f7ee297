/*
 * Turns the result of loading the current user's profile into BagViewModel state and clears
 * loadCurrentUserJob on both the success and the error path.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSProfile

internal class CurrentUserCallback(
    private val viewModel: BagViewModel
) : CSCallback<CSProfile> {
    override fun onSuccess(obj: CSProfile?) {
        if (obj != null) {
            viewModel.setState(
                CurrentUserLoadedState(obj)
            )
        } else {
            // A null profile gives the empty state rather than an error.
            viewModel.setState(CurrentUserEmptyState)
        }
        viewModel.loadCurrentUserJob = null
    }

    override fun onError(t: Throwable?) {
        viewModel.handleOnError(t)
        viewModel.loadCurrentUserJob = null
    }
}
