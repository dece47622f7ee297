// Stand-ins for the Stripe Android SDK's payment models (com.stripe.android.model, payments-core
// 20.x): plain holders of what the app passes to PaymentLauncher.confirm.
package com.stripe.android.model

/**
 * Plain data holders that the app fills and passes to PaymentLauncher.confirm; Builder only
 * collects its six setters and copies them into an Address.
 */
data class Address(
    val city: String? = null,
    val country: String? = null,
    val line1: String? = null,
    val line2: String? = null,
    val postalCode: String? = null,
    val state: String? = null
) {
    class Builder {
        private var city: String? = null
        private var country: String? = null
        private var line1: String? = null
        private var line2: String? = null
        private var postalCode: String? = null
        private var state: String? = null

        fun setCity(city: String?) = apply { this.city = city }
        fun setCountry(country: String?) = apply { this.country = country }
        fun setLine1(line1: String?) = apply { this.line1 = line1 }
        fun setLine2(line2: String?) = apply { this.line2 = line2 }
        fun setPostalCode(postalCode: String?) = apply { this.postalCode = postalCode }
        fun setState(state: String?) = apply { this.state = state }
        fun build() = Address(city, country, line1, line2, postalCode, state)
    }
}

class PaymentMethod {
    /**
     * Holds only address and email, while Stripe's BillingDetails also carries name and phone.
     */
    data class BillingDetails(
        val address: Address? = null,
        val email: String? = null
    )
}

data class PaymentMethodCreateParams(
    val type: String,
    val billingDetails: PaymentMethod.BillingDetails?
) {
    companion object {
        @JvmStatic
        fun createKlarna(billingDetails: PaymentMethod.BillingDetails): PaymentMethodCreateParams =
            PaymentMethodCreateParams("klarna", billingDetails)
    }
}

data class ConfirmPaymentIntentParams(
    val paymentMethodCreateParams: PaymentMethodCreateParams?,
    val clientSecret: String,
    val shipping: Shipping?
) {
    data class Shipping(
        val address: Address,
        val name: String
    )

    companion object {
        @JvmStatic
        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String,
            shipping: Shipping? = null
        ) = ConfirmPaymentIntentParams(paymentMethodCreateParams, clientSecret, shipping)
    }
}
