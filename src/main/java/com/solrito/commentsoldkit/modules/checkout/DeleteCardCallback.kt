/*
 * Handles the server's response to deleting a saved card for CardChangeViewModel, reloading
 * payment methods on success and setting a failure state otherwise.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSStatus

internal class DeleteCardCallback(
    private val card: CSCard,
    private val viewModel: CardChangeViewModel
) : CSCallback<CSStatus> {
    override fun onSuccess(obj: CSStatus?) {
        if (obj?.isSuccessful == true) {
            // If the deleted card was the selected payment source, the selection is cleared before
            // the reload.
            if (card.cardID == viewModel.currentState.paymentSource) {
                viewModel.setState(CardSelectionClearedState)
            }
            viewModel.loadPaymentMethods()
        } else {
            viewModel.setState(CardDeleteFailedState(viewModel))
        }
    }

    override fun onError(ex: Throwable?) {
        viewModel.setState(CardRequestErrorState(ex))
    }
}
