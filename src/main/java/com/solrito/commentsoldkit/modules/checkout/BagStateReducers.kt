/*
 * Defines the state transitions BagViewModel passes to setState, each a function from the old
 * BagState to a new one built with copy. Most either start a request by raising isLoading or end
 * one by lowering it alongside a result. The failure reducers also clear purchaseInProcess and
 * post an error Event. Some are factories that capture arguments, such as a message resolved
 * through the view model or the tempCart read at call time. A few are classes or objects that
 * implement the function type.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSBalance
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSProfile
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.utils.Event

// The state changes BagViewModel hands to setState. Each Event is made inside the reducer, so
// every change carries a fresh one.

private val startLoading: (BagState) -> BagState = { it.copy(isLoading = true) }

/**
 * These names all share the one loading reducer. Each only sets isLoading and keeps everything
 * else, including any earlier error Event.
 */
internal val deleteOrderState = startLoading
internal val loadPaymentMethodsState = startLoading
internal val addCouponCodeState = startLoading
internal val removeCouponState = startLoading
internal val applyStoreCreditState = startLoading
internal val removeStoreCreditState = startLoading
internal val finishSecondaryOfferCheckoutState = startLoading
internal val startCheckoutKlarnaState = startLoading
internal val finishKlarnaCheckoutState = startLoading
internal val finishPayPalCheckoutState = startLoading
internal val startCheckoutSezzleState = startLoading
internal val finishCheckoutSezzleState = startLoading
internal val startCardCheckoutState = startLoading
internal val refreshGuestTokenState = startLoading

/**
 * Marks a purchase in progress; purchaseInProcess stays set until a reducer that sets it false
 * runs.
 */
internal val checkoutState: (BagState) -> BagState = { it.copy(isLoading = true, purchaseInProcess = true) }

/** Keeps orderNotes: the payment request still sends them. */
internal val finishCheckoutResetState: (BagState) -> BagState = {
    it.copy(isLoading = true, purchaseInProcess = true, secondaryOfferResponse = null, completedSummary = null)
}

internal val setShowSignInSheetState: (BagState) -> BagState = { it.copy(shouldShowSignInSheet = Event(true)) }

/**
 * Lowers only isLoading and leaves purchaseInProcess alone.
 */
internal val validateEmailSuccessState: (BagState) -> BagState = { it.copy(hasValidEmail = Event(true), isLoading = false) }

internal val saveContactInfoSuccessState: (BagState) -> BagState = { it.copy(contactSaved = Event(true)) }

internal val addCouponSuccessState: (BagState) -> BagState = { it.copy(isLoading = false, couponResult = Event(true)) }

internal val startCheckoutPayPalState: (BagState) -> BagState = { it.copy(startPaypalWindow = Event(true), isLoading = false) }

/**
 * After a guest token refresh the chosen payment is forgotten: the source goes back to notSet and
 * the card is cleared.
 */
internal val refreshGuestTokenSuccessState: (BagState) -> BagState = {
    it.copy(isLoading = false, defaultPaymentSource = "notSet", card = null)
}

internal val resetPurchaseInProcessState: (BagState) -> BagState = { it.copy(purchaseInProcess = false, isLoading = false) }

/**
 * Sends the buy request with no variant. Unlike addGWPWithVariantsState, it does not lower
 * isLoading.
 */
internal val addGWPToCartState: (BagState) -> BagState = { it.copy(sentBuyRequest = Event(true to null)) }

internal fun loadCurrentPaymentMethodState(source: String): (BagState) -> BagState = { it.copy(defaultPaymentSource = source) }

internal fun contactInfoState(firstName: String?, lastName: String?, email: String?, phoneNumber: String?): (BagState) -> BagState = {
    it.copy(contactInfo = ContactInfo(firstName, lastName, email, phoneNumber))
}

/**
 * Stores the notes the same way updateOrderNotesState does.
 */
internal fun getOrderNotesState(notes: String): (BagState) -> BagState = { it.copy(orderNotes = notes) }

internal fun updateOrderNotesState(notes: String): (BagState) -> BagState = { it.copy(orderNotes = notes) }

/**
 * A null balance shows as 0.0.
 */
internal fun storeCreditBalanceState(balance: CSBalance?): (BagState) -> BagState = { it.copy(storeBalance = balance?.balance ?: 0.0) }

/**
 * With a null status or message, error keeps its previous value and only loading stops.
 */
internal fun addCouponFailureState(status: CSStatus?): (BagState) -> BagState = {
    it.copy(isLoading = false, error = status?.message?.let { message -> Event(message) })
}

internal fun secondaryOffersState(response: CSSecondaryOfferResponse): (BagState) -> BagState = {
    it.copy(secondaryOfferResponse = Event(response), isLoading = false)
}

internal fun selectSecondaryOfferSizeAndColorState(size: String, color: String): (BagState) -> BagState = {
    it.copy(secondaryOfferSelectedSize = size, secondaryOfferSelectedColor = color)
}

internal fun selectGiftWithPurchaseSizeAndColorState(size: String, color: String): (BagState) -> BagState = {
    it.copy(giftWithPurchaseSelectedSize = size, giftWithPurchaseSelectedColor = color)
}

/**
 * Shared by the checkout failures: stops loading and any purchase, and posts the message as a
 * fresh error Event.
 */
private fun failedState(message: String): (BagState) -> BagState = {
    it.copy(isLoading = false, purchaseInProcess = false, error = Event(message))
}

/**
 * The string is resolved when the factory is called, not when setState applies the reducer.
 */
internal fun finishCheckoutNoAddressState(vm: BagViewModel) = failedState(vm.getStringForResource(R.string.purchase_address_required))

internal fun klarnaNoTokenState(vm: BagViewModel) = failedState(vm.getStringForResource(R.string.purchase_failed))

internal fun sezzleFailureState(vm: BagViewModel) = failedState(vm.getStringForResource(R.string.purchase_failed))

internal fun checkoutFailedState(vm: BagViewModel) = failedState(vm.getStringForResource(R.string.purchase_failed))

/**
 * A missing client token sets klarnaToken to null, dropping any earlier token Event.
 */
internal fun klarnaTokenState(token: CSKlarnaToken): (BagState) -> BagState = {
    it.copy(klarnaToken = token.clientToken?.let { secret -> Event(secret) }, isLoading = false)
}

internal fun sezzleApprovalState(link: CSSezzleApprovalLink): (BagState) -> BagState = {
    it.copy(sezzleApprovalLink = Event(link), isLoading = false)
}

internal fun checkoutSucceededState(summary: CSCheckoutCompletedSummary): (BagState) -> BagState = {
    it.copy(completedSummary = summary, isLoading = false, purchaseInProcess = false)
}

/**
 * Falls back to toString when there is no localized message.
 */
internal fun handleOnErrorState(throwable: Throwable): (BagState) -> BagState = {
    it.copy(isLoading = false, error = Event(throwable.localizedMessage ?: throwable.toString()))
}

/**
 * Runs the plain error reducer, then overrides purchaseInProcess with the given flag. For example,
 * false ends the purchase and true keeps it marked.
 */
internal fun handleOnErrorWithPurchaseState(purchaseInProcess: Boolean, throwable: Throwable): (BagState) -> BagState = {
    handleOnErrorState(throwable)(it).copy(purchaseInProcess = purchaseInProcess)
}

/** Publishes the cart BagViewModel loaded ([BagViewModel.tempCart]) with the chosen payment. */
internal fun selectDefaultPaymentState(vm: BagViewModel, source: String, card: CSCard?, notes: String): (BagState) -> BagState {
    // tempCart is read when the reducer is built, not when setState applies it.
    val cart = vm.tempCart
    return {
        it.copy(
            legacyCart = cart as? CSLegacyCart,
            dropShipCart = cart as? CSDropShipCart,
            card = card,
            defaultPaymentSource = source,
            orderNotes = notes,
            isLoading = false
        )
    }
}

/**
 * Nulls are dropped before GwpProductStateUpdate gets the list.
 */
internal fun getGWPProductState(products: List<CSProduct?>): (BagState) -> BagState = GwpProductStateUpdate(products.filterNotNull())

internal fun addGWPWithVariantsState(variant: CSVariant): (BagState) -> BagState = {
    it.copy(sentBuyRequest = Event(true to variant), isLoading = false)
}

/** A drop-ship cart as loaded; clears any legacy cart. */
class DropShipCartStateUpdate(
    private val cart: CSDropShipCart?
) : (BagState) -> BagState {
    /**
     * Nulls legacyCart so the cart getter, which prefers the legacy cart, returns this one.
     */
    override fun invoke(currentState: BagState): BagState {
        return currentState.copy(dropShipCart = cart, legacyCart = null, isLoading = false)
    }
}

/**
 * Keeps the loaded profile and leaves the loading flags unchanged.
 */
internal class CurrentUserLoadedState(private val profile: CSProfile) : (BagState) -> BagState {
    override fun invoke(currentState: BagState) = currentState.copy(currentUser = profile)
}

internal object CurrentUserEmptyState : (BagState) -> BagState {
    override fun invoke(currentState: BagState) = currentState.copy(currentUser = null)
}

/**
 * Removing a coupon reports through the same couponResult as adding one.
 */
internal object RemoveCouponClearedState : (BagState) -> BagState {
    override fun invoke(currentState: BagState) = currentState.copy(isLoading = false, couponResult = Event(true))
}

/**
 * Delegates to the add-coupon failure reducer, so both failures look the same on screen.
 */
internal class RemoveCouponFailedState(private val status: CSStatus?) : (BagState) -> BagState {
    override fun invoke(currentState: BagState) = addCouponFailureState(status)(currentState)
}

/** The bag total changed since the shopper saw it: checkout stops so the new total shows. */
internal class PayPalAmountChangedState(private val vm: BagViewModel) : (BagState) -> BagState {
    /**
     * The message is resolved each time the reducer runs.
     */
    override fun invoke(currentState: BagState) =
        failedState(vm.getStringForResource(R.string.checkout_total_changed))(currentState)
}
