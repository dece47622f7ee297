// Stand-in for the Stripe Android SDK's PaymentConfiguration (com.stripe.android, payments-core
// 20.x), whose SDK cannot reach Stripe from here: init keeps the keys, getInstance throws until
// init has run, as the real one does.
package com.stripe.android

import android.content.Context

class PaymentConfiguration(
    val publishableKey: String,
    val stripeAccountId: String? = null
) {
    companion object {
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        @JvmOverloads
        fun init(context: Context, publishableKey: String, stripeAccountId: String? = null) {
            // Memory only; Stripe's init also persists to SharedPreferences.
            instance = PaymentConfiguration(publishableKey, stripeAccountId)
        }

        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: throw IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().")
    }
}
