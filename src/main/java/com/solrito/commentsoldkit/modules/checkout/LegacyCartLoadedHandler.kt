package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.entities.CSLegacyCart

internal class LegacyCartLoadedHandler(
    private val obj: CSLegacyCart?,
    private val viewModel: BagViewModel
) {

    fun run() {
        // The flag is stored only when a balance is present; a null balance leaves the earlier
        // value.
        val balance = obj?.deducedBalance != null
        if (balance) {
            viewModel.dataStorage.setBoolean(
                "balanceApplied",
                (obj?.deducedBalance ?: 0.0) > 0.0
            )
        }
        viewModel.tempCart = obj
        // A null or empty cart goes straight to state, since there are no products to pay for.
        if (obj?.products.isNullOrEmpty()) {
            viewModel.setState(
                LegacyCartStateUpdate(obj)
            )
        } else {
            viewModel.loadPaymentMethods()
        }
        // The user is loaded in both branches.
        viewModel.loadCurrentUser()
    }
}
