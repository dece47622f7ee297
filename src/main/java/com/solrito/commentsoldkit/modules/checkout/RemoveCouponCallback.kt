/*
 * Handles the response to removing a coupon. A successful status sets RemoveCouponClearedState. A
 * null or unsuccessful status sets RemoveCouponFailedState, which carries that response.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSStatus

internal class RemoveCouponCallback(
    private val couponName: String?,
    private val viewModel: BagViewModel,
    private val cartId: Int?
) : CSCallback<CSStatus> {
    override fun onSuccess(obj: CSStatus?) {
        if (obj?.isSuccessful == true) {
            // Each path reports removeGiftCardCoupon to freshpaintService with a success flag, but
            // only when couponName is non-null.
            couponName?.let {
                viewModel.freshpaintService.removeGiftCardCoupon(true, cartId, it)
            }
            viewModel.setState(RemoveCouponClearedState)
        } else {
            couponName?.let {
                viewModel.freshpaintService.removeGiftCardCoupon(false, cartId, it)
            }
            viewModel.setState(RemoveCouponFailedState(obj))
        }
    }

    override fun onError(ex: Throwable?) {
        // A thrown error counts as a failed removal for analytics and is then passed to
        // handleOnError.
        couponName?.let {
            viewModel.freshpaintService.removeGiftCardCoupon(false, cartId, it)
        }
        viewModel.handleOnError(ex)
    }
}
