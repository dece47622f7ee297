package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSProfile
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.utils.Event

/**
 * The bag and checkout screens' state. One of [legacyCart] and [dropShipCart] holds the cart; the
 * Event fields are one-shot signals for the screens.
 */
data class BagState(
    val isLoading: Boolean = false,
    val purchaseInProcess: Boolean = false,
    val legacyCart: CSLegacyCart? = null,
    val dropShipCart: CSDropShipCart? = null,
    val card: CSCard? = null,
    /** A card id, "PAYPAL", "KLARNA", "SEZZLE", or "notSet". */
    val defaultPaymentSource: String = "notSet",
    val orderNotes: String? = null,
    val storeBalance: Double = 0.0,
    val currentUser: CSProfile? = null,
    val contactInfo: ContactInfo = ContactInfo(),
    val contactSaved: Event<Boolean>? = null,
    /** True when the email is already taken by an account. */
    val hasValidEmail: Event<Boolean>? = null,
    val error: Event<String>? = null,
    val sezzleApprovalLink: Event<CSSezzleApprovalLink>? = null,
    /** The Klarna client secret. */
    val klarnaToken: Event<String>? = null,
    val startPaypalWindow: Event<Boolean>? = null,
    val secondaryOfferResponse: Event<CSSecondaryOfferResponse>? = null,
    val shouldShowSignInSheet: Event<Boolean>? = null,
    val sentBuyRequest: Event<Pair<Boolean, CSVariant?>>? = null,
    val gwpProduct: Event<CSProduct>? = null,
    /** A coupon was added or removed. */
    val couponResult: Event<Boolean>? = null,
    val completedSummary: CSCheckoutCompletedSummary? = null,
    val giftWithPurchaseSelectedSize: String? = null,
    val giftWithPurchaseSelectedColor: String? = null,
    val secondaryOfferSelectedSize: String? = null,
    val secondaryOfferSelectedColor: String? = null
) {
    /**
     * The legacy cart wins if both are set. selectDefaultPaymentState casts one cart into both
     * fields, so one of them stays null, and DropShipCartStateUpdate clears the legacy cart.
     */
    val cart: CSCart?
        get() = legacyCart ?: dropShipCart
}

/**
 * The contact details as entered; every field may be null until set, and contactInfoState replaces
 * all four at once.
 */
data class ContactInfo(
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null
)
