/*
 * Handles deleting an order from the bag. Success reloads the cart. Both outcomes report
 * removeProduct to freshpaintService with a flag that says whether the delete worked.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSDefaultResponse
import com.solrito.commentsoldkit.entities.CSOrder

internal class DeleteOrderCallback(
    private val viewModel: BagViewModel,
    private val order: CSOrder
) : CSCallback<CSDefaultResponse> {
    override fun onSuccess(obj: CSDefaultResponse) {
        viewModel.loadCart()
        viewModel.freshpaintService.removeProduct(true, order)
    }

    override fun onError(t: Throwable?) {
        viewModel.freshpaintService.removeProduct(false, order)
        viewModel.handleOnError(t)
    }
}
