/*
 * Final step of PayPal checkout. It sends the order summary to checkoutSucceeded or checkoutFailed
 * along with the cart from before checkout. It then reports the order to freshpaintService
 * whatever the outcome.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSLegacyCart

internal class PayPalPlaceOrderCallback(
    private val viewModel: BagViewModel,
    private val existingCart: CSCart,
    private val cart: CSLegacyCart
) : CSCallback<CSCheckoutCompletedSummary> {
    override fun onSuccess(obj: CSCheckoutCompletedSummary) {
        if (obj.success) {
            viewModel.checkoutSucceeded(obj, existingCart)
        } else {
            viewModel.checkoutFailed(existingCart)
        }
        // first() requires the legacy cart to hold at least one product; an empty list throws
        // here.
        viewModel.freshpaintService.placeOrder(obj, cart.products.first().cartID)
    }

    override fun onError(ex: Throwable?) {
        viewModel.handleOnError(ex, false)
    }
}
