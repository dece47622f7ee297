/*
 * Processes a loaded legacy cart. It saves it as tempCart and either publishes it straight away
 * when it has no products or loads payment methods. It always loads the current user afterwards.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.entities.CSLegacyCart

internal class LegacyCartLoadedHandler(
    private val cart: CSLegacyCart?,
    private val viewModel: BagViewModel
) {

    fun run() {
        // The flag is written only when deducedBalance is present. For example, 12.5 stores true
        // and 0.0 stores false.
        if (cart?.deducedBalance != null) {
            viewModel.dataStorage.setBoolean(
                "balanceApplied",
                (cart.deducedBalance ?: 0.0) > 0.0
            )
        }
        viewModel.tempCart = cart
        if (cart?.products.isNullOrEmpty()) {
            viewModel.setState(
                LegacyCartStateUpdate(cart)
            )
        } else {
            viewModel.loadPaymentMethods()
        }
        viewModel.loadCurrentUser()
    }
}
