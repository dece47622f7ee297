/*
 * Defines the argument holders that the checkout screens read through navArgs. Each is a data
 * class whose toBundle writes every field under its own name and whose fromBundle reads the same
 * keys back. A round trip therefore yields an equal object, and nullable strings survive as null.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.os.Bundle
import androidx.navigation.NavArgs

// The navigation arguments of the nav_bag screens that take any (besides AddressChangeFragmentArgs),
// read by navArgs() through fromBundle. A missing key gives the default.

data class GiftWithPurchaseSelectionFragmentArgs(
    val productId: Int = -1
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("productId", this.productId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): GiftWithPurchaseSelectionFragmentArgs {
            bundle.classLoader = GiftWithPurchaseSelectionFragmentArgs::class.java.classLoader
            // getInt falls back to -1, the same default as the constructor, so a missing key and
            // the default value read alike.
            return GiftWithPurchaseSelectionFragmentArgs(bundle.getInt("productId", -1))
        }
    }
}

data class ChangePaymentInfoFragmentArgs(
    /** The bag total as shown, e.g. "$12.50". */
    val transactionAmount: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // putString accepts null, so a missing amount is written as a null entry.
        result.putString("transactionAmount", this.transactionAmount)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ChangePaymentInfoFragmentArgs {
            bundle.classLoader = ChangePaymentInfoFragmentArgs::class.java.classLoader
            // getString gives null both for a missing key and for a stored null.
            return ChangePaymentInfoFragmentArgs(bundle.getString("transactionAmount"))
        }
    }
}

data class CouponCodeFragmentArgs(
    /** The coupon already on the bag, or null. */
    val coupon: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("coupon", this.coupon)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CouponCodeFragmentArgs {
            bundle.classLoader = CouponCodeFragmentArgs::class.java.classLoader
            return CouponCodeFragmentArgs(bundle.getString("coupon"))
        }
    }
}

/**
 * shipmentId has no default, so a holder can't be built without it.
 */
data class ShippingOptionsFragmentArgs(
    val shipmentId: Int,
    val shipmentTitle: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("shipmentId", this.shipmentId)
        result.putString("shipmentTitle", this.shipmentTitle)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ShippingOptionsFragmentArgs {
            bundle.classLoader = ShippingOptionsFragmentArgs::class.java.classLoader
            // getInt would quietly return 0 for an absent key. Presence is therefore checked
            // first, and a missing id fails with IllegalArgumentException.
            if (!bundle.containsKey("shipmentId")) {
                throw IllegalArgumentException("Required argument \"shipmentId\" is missing and does not have an android:defaultValue")
            }
            return ShippingOptionsFragmentArgs(bundle.getInt("shipmentId"), bundle.getString("shipmentTitle"))
        }
    }
}
