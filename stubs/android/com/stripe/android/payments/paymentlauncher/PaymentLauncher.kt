// Stand-in for the Stripe Android SDK's PaymentLauncher (payments-core 20.x), which cannot reach
// Stripe from here: confirm answers PaymentResult.Canceled, as if the shopper left the bank's page,
// unless a test called completeNextPayment() first.
package com.stripe.android.payments.paymentlauncher

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.model.ConfirmPaymentIntentParams

sealed class PaymentResult {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    data class Failed(val throwable: Throwable) : PaymentResult()
}

interface PaymentLauncher {
    fun confirm(params: ConfirmPaymentIntentParams)

    fun interface PaymentResultCallback {
        fun onPaymentResult(paymentResult: PaymentResult)
    }

    companion object {
        private var completeNext = false

        /** Test hook: the next confirm completes the payment. */
        fun completeNextPayment() {
            completeNext = true
        }

        fun create(
            fragment: Fragment,
            publishableKey: String,
            stripeAccountId: String? = null,
            callback: PaymentResultCallback
        ): PaymentLauncher = object : PaymentLauncher {
            // Ignores params; Stripe's confirm sends them to Stripe, which may require
            // authentication.
            override fun confirm(params: ConfirmPaymentIntentParams) {
                val result = if (completeNext) PaymentResult.Completed else PaymentResult.Canceled
                completeNext = false
                Handler(Looper.getMainLooper()).post { callback.onPaymentResult(result) }
            }
        }
    }
}
