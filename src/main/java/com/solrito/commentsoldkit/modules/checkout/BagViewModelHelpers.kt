package com.solrito.commentsoldkit.modules.checkout

import com.braintreepayments.api.ClientTokenCallback
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString

// BagViewModel's helpers: most hand the work to the class beside them that does it.

internal fun loadCurrentUserCallback(vm: BagViewModel) = CurrentUserCallback(vm)

internal fun deleteOrderCallback(vm: BagViewModel, order: CSOrder) = DeleteOrderCallback(vm, order)

internal fun loadPaymentMethodsCallback(vm: BagViewModel) = PaymentMethodsCallback(vm)

internal fun removeCouponCallback(couponName: String?, vm: BagViewModel, cartId: Int?) = RemoveCouponCallback(couponName, vm, cartId)

internal fun getPayPalTokenCallback(callback: ClientTokenCallback) = ClientTokenCallbackAdapter(callback)

internal fun finishPayPalCheckoutCallback(cart: CSCart?, vm: BagViewModel, nonce: String?) = PayPalCheckoutCallback(cart, vm, nonce)

internal fun legacyCartLoad(cart: CSLegacyCart?, vm: BagViewModel) = LegacyCartLoadedHandler(cart, vm).run()

internal fun dropShipCartLoad(cart: CSDropShipCart?, vm: BagViewModel) = DropShipCartLoadedHandler(cart, vm).run()

internal fun refreshGuestTokenError(vm: BagViewModel, t: Throwable?) = RefreshGuestTokenErrorHandler(vm, t).run()

/** Keeps the payment intent id for completeKlarnaCheckout; not suspending, so it lands first. */
internal fun klarnaTokenCheckout(vm: BagViewModel, token: CSKlarnaToken) {
    // A token without a payment intent id stores "notSet".
    vm.dataStorage.setString("klarna_payment_id_key", token.paymentIntentId ?: "notSet")
}

/**
 * After the fresh cart arrives: a changed total stops checkout and reloads the bag; otherwise a
 * card payment first looks for a secondary offer, and every other payment goes on to checkout.
 */
internal fun checkoutCompletion(vm: BagViewModel, checkForSecondaryOffer: Boolean, existingCart: CSCart?, newCart: CSLegacyCart) {
    // With no cart to compare against, checkout stops and the purchase flag is cleared.
    if (existingCart == null) {
        vm.setState(resetPurchaseInProcessState)
    } else if (existingCart.finalAmount.doubleToPriceFormatString() != newCart.finalAmount.doubleToPriceFormatString()) {
        // The totals are compared as formatted price strings, so two amounts that format alike
        // count as unchanged.
        vm.setState(PayPalAmountChangedState(vm))
        // Reloads so the bag shows the new total.
        vm.loadCart()
    } else if (checkForSecondaryOffer && vm.currentState.card?.cardID == vm.currentState.defaultPaymentSource) {
        // Reached only when asked to and the payment source is the current card's id; a null card
        // never matches.
        vm.checkForSecondaryOffers()
    } else {
        vm.finishCheckout()
    }
}

/** Like [LegacyCartLoadedHandler], for the drop-ship cart. */
internal class DropShipCartLoadedHandler(
    private val cart: CSDropShipCart?,
    private val viewModel: BagViewModel
) {
    fun run() {
        // balanceApplied is written only when the cart reports a deduced balance: true when it is
        // above 0.
        cart?.deducedBalance?.let {
            viewModel.dataStorage.setBoolean("balanceApplied", it > 0.0)
        }
        // Kept before anything else: selectDefaultPaymentState reads tempCart once the payment
        // methods are in.
        viewModel.tempCart = cart
        // An absent or empty cart is published at once; otherwise it waits for the payment
        // methods.
        if (cart == null || cart.isCartEmpty) {
            viewModel.setState(DropShipCartStateUpdate(cart))
        } else {
            viewModel.loadPaymentMethods()
        }
        // The user is loaded in both cases.
        viewModel.loadCurrentUser()
    }
}

/** Keeps a stored PayPal, Klarna, Sezzle or still-listed card choice; else picks the default. */
internal class PaymentMethodsLoaded(
    private val viewModel: BagViewModel,
    private val cards: List<CSCard>
) {
    fun run() {
        // notSet when nothing has been stored.
        val source = viewModel.dataStorage.getString("DEFAULT_SOURCE", "notSet")
        val card = cards.find { it.cardID == source }
        // A stored card id counts only while that card is still in the list.
        if (source in listOf("PAYPAL", "KLARNA", "SEZZLE") || card != null) {
            // Stored notes default to an empty string.
            val notes = viewModel.dataStorage.getString("orderNotes", "")
            viewModel.setState(selectDefaultPaymentState(viewModel, source, card, notes))
        } else {
            viewModel.selectDefaultPayment(cards)
        }
    }
}

/** Publishes the cart without cards, then reports the error. */
internal class PaymentMethodsFailed(
    private val viewModel: BagViewModel,
    private val t: Throwable?
) {
    fun run() {
        // Null means there are no cards to choose from.
        viewModel.selectDefaultPayment(null)
        viewModel.handleOnError(t)
    }
}
