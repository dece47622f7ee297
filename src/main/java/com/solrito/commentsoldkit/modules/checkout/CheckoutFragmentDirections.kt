/*
 * Builds the NavDirections that the checkout screen navigates with. Each action that carries
 * arguments is a private data class whose arguments getter passes its values to the target's Args
 * class and returns that class's toBundle. Writing and reading therefore share one key set.
 * Actions without arguments are plain ActionOnlyNavDirections. The companion's factories are the
 * only way to create any of them, since the classes are private and so is the outer constructor.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.solrito.commentsoldkit.R

/**
 * The navigation actions of the checkout screen in the nav_bag graph. Each argument is written
 * under its own name, the key the target's Args class reads.
 */
class CheckoutFragmentDirections private constructor() {

    /**
     * Both flags default to false, as in the factory.
     */
    private data class CheckoutFragmentToAddressChangeFragment(
        val hideToolbar: Boolean = false,
        val isDropShip: Boolean = false
    ) : NavDirections {
        override val actionId: Int = R.id.checkoutFragmentToAddressChangeFragment

        /**
         * A getter, so each read builds a new Bundle from the current values.
         */
        override val arguments: Bundle
            get() = AddressChangeFragmentArgs(hideToolbar, isDropShip).toBundle()
    }

    /**
     * A null amount is written as null and comes back as null, which leaves the payment screen's
     * amount text empty.
     */
    private data class CheckoutFragmentToChangePaymentInfoFragment(
        val transactionAmount: String?
    ) : NavDirections {
        override val actionId: Int = R.id.checkoutFragmentToChangePaymentInfoFragment

        override val arguments: Bundle
            get() = ChangePaymentInfoFragmentArgs(transactionAmount).toBundle()
    }

    private data class CheckoutFragmentToCouponCodeFragment(
        val coupon: String?
    ) : NavDirections {
        override val actionId: Int = R.id.checkoutFragmentToCouponCodeFragment

        override val arguments: Bundle
            get() = CouponCodeFragmentArgs(coupon).toBundle()
    }

    /**
     * -1 matches the default that GiftWithPurchaseSelectionFragmentArgs uses when the key is
     * missing.
     */
    private data class CheckoutFragmentToGiftWithPurchaseSelectionFragment(
        val productId: Int = -1
    ) : NavDirections {
        override val actionId: Int = R.id.checkoutFragmentToGiftWithPurchaseSelectionFragment

        override val arguments: Bundle
            get() = GiftWithPurchaseSelectionFragmentArgs(productId).toBundle()
    }

    /**
     * shipmentId has no default here. ShippingOptionsFragmentArgs.fromBundle throws when its key
     * is absent, and this class always writes it.
     */
    private data class OpenShippingOptionsFragment(
        val shipmentId: Int,
        val shipmentTitle: String?
    ) : NavDirections {
        override val actionId: Int = R.id.openShippingOptionsFragment

        override val arguments: Bundle
            get() = ShippingOptionsFragmentArgs(shipmentId, shipmentTitle).toBundle()
    }

    /**
     * The factories mirror the data classes' parameters and defaults one to one. Being data
     * classes, two directions with the same values compare equal.
     */
    companion object {
        fun checkoutFragmentToAddressChangeFragment(hideToolbar: Boolean = false, isDropShip: Boolean = false): NavDirections =
            CheckoutFragmentToAddressChangeFragment(hideToolbar, isDropShip)

        fun checkoutFragmentToChangePaymentInfoFragment(transactionAmount: String?): NavDirections =
            CheckoutFragmentToChangePaymentInfoFragment(transactionAmount)

        fun checkoutFragmentToCouponCodeFragment(coupon: String?): NavDirections =
            CheckoutFragmentToCouponCodeFragment(coupon)

        fun checkoutFragmentToGiftWithPurchaseSelectionFragment(productId: Int = -1): NavDirections =
            CheckoutFragmentToGiftWithPurchaseSelectionFragment(productId)

        /**
         * These targets take no arguments, so only the action id travels.
         */
        fun checkoutFragmentToOrderNotesFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.checkoutFragmentToOrderNotesFragment)

        fun checkoutFragmentToContactFormFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.checkoutFragmentToContactFormFragment)

        fun checkoutFragmentToSecondaryOfferFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.checkoutFragmentToSecondaryOfferFragment)

        fun checkoutFragmentToPostCheckoutFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.checkoutFragmentToPostCheckoutFragment)

        fun checkoutFragmentToShoppingCartFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.checkoutFragmentToShoppingCartFragment)

        fun openShippingOptionsFragment(shipmentId: Int, shipmentTitle: String?): NavDirections =
            OpenShippingOptionsFragment(shipmentId, shipmentTitle)
    }
}
