/*
 * First step of PayPal checkout, run on the refreshed legacy cart. Its final amount is checked
 * against the cart the user saw. If they differ, the user is told the amount changed and the cart
 * reloads. If they match, the PayPal nonce and the analytics token are posted to paypalCheckout,
 * and PayPalPlaceOrderCallback handles the result.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSPostPayPal
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString

internal class PayPalCheckoutCallback(
    private val existingCart: CSCart?,
    private val viewModel: BagViewModel,
    private val paypalNonce: String?
) : CSCallback<CSLegacyCart> {
    override fun onSuccess(obj: CSLegacyCart?) {
        if (obj != null) {
            // A null response or a null existingCart ends the flow with no state change and no
            // request.
            existingCart?.let {
                // The amounts are compared as formatted price strings, so two values that format
                // alike count as equal.
                if (it.finalAmount.doubleToPriceFormatString() != obj.finalAmount.doubleToPriceFormatString()) {
                    viewModel.setState(PayPalAmountChangedState(viewModel))
                    viewModel.loadCart()
                } else {
                    viewModel.serviceManager
                        .makeRequest(
                            true,
                            viewModel.service.paypalCheckout(
                                CSPostPayPal(
                                    paypalNonce = paypalNonce,
                                    fenbenorToken = viewModel.analyticsService.fenbenorToken()
                                )
                            ),
                            PayPalPlaceOrderCallback(viewModel, it, obj)
                        )
                }
            }
        }
    }

    override fun onError(ex: Throwable?) {
        // Unlike other callbacks here, this one passes false as the second argument.
        viewModel.handleOnError(ex, false)
    }
}
