/*
 * Passes the loaded card list to PaymentMethodsLoaded, or the error to PaymentMethodsFailed. Each
 * runs in a viewModelScope coroutine, so it is cancelled once the view model is cleared.
 */
package com.solrito.commentsoldkit.modules.checkout

import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCard
import kotlinx.coroutines.launch

internal class PaymentMethodsCallback(
    private val viewModel: BagViewModel
) : CSCallback<List<CSCard>> {
    override fun onSuccess(cards: List<CSCard>) {
        viewModel.viewModelScope.launch {
            PaymentMethodsLoaded(viewModel, cards).run()
        }
    }

    override fun onError(t: Throwable?) {
        viewModel.viewModelScope.launch {
            PaymentMethodsFailed(viewModel, t).run()
        }
    }
}
