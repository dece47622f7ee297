/*
 * Runs the shopping bag and checkout screen. It loads the cart in drop-ship or legacy form,
 * applies coupons and store credit, saves contact details and order notes, and drives card,
 * Klarna, PayPal or Sezzle payment to a success or failure state. Each server call goes through
 * serviceManager.makeRequest with a CSCallback whose success branch turns the response into a new
 * BagState through setState, while failures mostly funnel into handleOnError. The cart held in
 * currentState supplies totals and cart IDs, and each finishing step captures it before its
 * request so the result is logged against that cart. Payment settings live in dataStorage:
 * DEFAULT_SOURCE picks the route in finishCheckout, and PROCESSING_PAYMENT is set there and
 * cleared by checkoutSucceeded, checkoutFailed or resetPaymentProcessing.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.app.Application
import android.graphics.Color
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.braintreepayments.api.ClientTokenProvider
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSAppConfig
import com.solrito.commentsoldkit.entities.CSBalance
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSEmail
import com.solrito.commentsoldkit.entities.CSGiftWithPurchaseItem
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSPostCoupon
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSPostKlarnaComplete
import com.solrito.commentsoldkit.entities.CSPostProfile
import com.solrito.commentsoldkit.entities.CSPostStripeCard
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSStatusJWT
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.modules.attribution.AttributionExperience
import com.solrito.commentsoldkit.modules.attribution.EventStore
import com.solrito.commentsoldkit.modules.base.BasePaymentViewModel
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.services.analytics.AnalyticsService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.getTintString
import dagger.hilt.android.lifecycle.HiltViewModel
import io.embrace.android.embracesdk.Embrace
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Injected through Hilt; the BagState() handed to the base class is the starting state that every
 * setState call below builds on.
 */
@HiltViewModel
class BagViewModel @Inject constructor(
    internal val settingsManager: CSSettingsManager,
    internal val service: CSService,
    internal val serviceManager: CSServiceManager,
    internal val dataStorage: DataStorage,
    private val csLogger: CSLogger,
    internal val analyticsService: AnalyticsService,
    val freshpaintService: FreshpaintEventService,
    application: Application
) : BasePaymentViewModel<BagState>(
    BagState(),
    application,
    service,
    settingsManager
) {

    // region properties

    var loadCurrentUserJob: Job? = null

    var tempCart: CSCart? = null

    // endregion

    // region load functions

    fun loadCart() {
        // A guest's first bag needs a guest token before any call that requires one.
        if (isGuestMode && serviceManager.authorizationToken() == null) {
            // The function reference is the follow-up, so loadCart runs again once
            // refreshGuestToken has stored the new guest JWT; if the refresh fails, the follow-up
            // is never called and no cart is requested.
            return refreshGuestToken(::loadCart)
        }

        // Store credit balance is fetched only for signed-in users; guests skip that request.
        if (!isGuestMode) {
            getStoreCreditBalance()
        }

        // The cart shape follows isDisplayingDropshipCheckout: true fetches the drop-ship cart
        // through getCart, false the legacy cart.
        if (isDisplayingDropshipCheckout()) {
            getDropShipCart()
        } else {
            getLegacyCart()
        }
    }

    /**
     * DEFAULT_SOURCE falls back to notSet, the same sentinel that selectDefaultPayment writes and
     * that slideError treats as no payment method chosen.
     */
    fun loadCurrentPaymentMethod() {
        viewModelScope.launch {
            val defaultSource = dataStorage.getString("DEFAULT_SOURCE", "notSet")
            setState(loadCurrentPaymentMethodState(defaultSource))
        }
    }

    // endregion

    // region action functions

    fun setShowSignInSheet() {
        // The login-modal view is reported before the state change that shows the sheet.
        freshpaintService.viewLoginModalCheckout()
        setState(setShowSignInSheetState)
    }

    /**
     * The stored override is parsed strictly, so only the exact text true forces the feature on;
     * any other text or no value falls through to the remote flag, and a missing featureFlags or
     * android section counts as off.
     */
    fun shouldShowGWP(): Boolean {
        // Debug override can only force the feature on
        if (dataStorage.getString("feature_flag_gwp_override")?.toBooleanStrictOrNull() == true) {
            return true
        }
        return settingsManager.appConfig.featureFlags?.android?.giftWithPurchaseEnabled == true
    }

    /**
     * An empty email does nothing: no request and no state change. Otherwise the server is asked
     * whether the address is registered. A guest whose email already exists gets
     * validateEmailSuccessState and nothing is saved. Every other case, including a signed-in
     * user, a new address or a null response, goes on to save the profile.
     */
    fun validateEmail(
        email: String,
        firstName: String,
        lastName: String,
        phoneNumber: String?
    ) {
        if (email.isNotEmpty()) {
            val emailToValidate = CSEmail(email)

            serviceManager.makeRequest(false, service.validateEmailExists(emailToValidate), object : CSCallback<CSStatus> {
                override fun onSuccess(obj: CSStatus?) {
                    if (obj?.emailExist == true && isGuestMode) {
                        setState(validateEmailSuccessState)
                    } else {
                        saveContactInfo(email, firstName, lastName, phoneNumber)
                    }
                }

                // A failed lookup skips saving and passes no purchase flag, so handleOnError picks
                // its plain error state.
                override fun onError(t: Throwable?) {
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * Only updates local state with no server call; the state helper takes the names before the
     * email, unlike this method's parameter order.
     */
    fun setContactInfo(email: String?, firstName: String?, lastName: String?, phoneNumber: String?) {
        setState(contactInfoState(firstName, lastName, email, phoneNumber))
    }

    /**
     * email defaults to null, but the one caller here always passes the non-empty address it has
     * just validated.
     */
    private fun saveContactInfo(
        email: String? = null,
        firstName: String,
        lastName: String,
        phoneNumber: String?
    ) {
        val profile = CSPostProfile(firstName, lastName, email, phoneNumber)

        serviceManager.makeRequest(false, service.updateUserProfile(profile), object : CSCallback<CSStatus?> {
                override fun onSuccess(status: CSStatus?) {
                    // Only a status with isSuccessful true counts; a null status or a false flag
                    // neither reports to analytics nor changes state.
                    if (status?.isSuccessful == true) {
                        freshpaintService.saveContactInfo(true)
                        setState(saveContactInfoSuccessState)
                    }
                }

                override fun onError(t: Throwable?) {
                    // The failed-save analytics event is sent only when the throwable has a
                    // message, while handleOnError runs either way.
                    if (t?.localizedMessage != null) {
                        freshpaintService.saveContactInfo(false)
                    }
                    handleOnError(t)
                }
            })
    }

    /**
     * Any non-null loadCurrentUserJob, even one that has finished, blocks a new request, so a
     * reload needs the field set back to null first.
     */
    internal fun loadCurrentUser() {
        // Exit early if job is already loading
        if (loadCurrentUserJob != null) {
            return
        } else {
            loadCurrentUserJob = viewModelScope.launch {
                serviceManager.makeRequest(true, service.getUserProfile(), loadCurrentUserCallback(this@BagViewModel))
            }
        }
    }

    fun deleteOrder(order: CSOrder) {
        // The deleting state is set before the request, and the order itself goes to
        // deleteOrderCallback so the response handler knows which line was removed.
        setState(deleteOrderState)

        viewModelScope.launch {
            serviceManager.makeRequest(
                true,
                service.deleteItemFromCart(order.cartID.toString()),
                deleteOrderCallback(this@BagViewModel, order)
            )
        }
    }

    internal fun loadPaymentMethods() {
        // The progress state comes first, then the card list request, whose callback receives this
        // view model to update state.
        setState(loadPaymentMethodsState)

        viewModelScope.launch {
            serviceManager.makeRequest(false, listCardCall, loadPaymentMethodsCallback(this@BagViewModel))
        }
    }

    fun getOrderNotes() {
        // A note that was never saved reads as the empty default.
        val orderNotes = dataStorage.getString("orderNotes", "")
        setState(getOrderNotesState(orderNotes))
    }

    fun updateOrderNotes(notes: String) {
        // Notes are kept under orderNotes until finishCheckout clears them, and they are also put
        // into state for the checkout requests that read currentState.orderNotes.
        freshpaintService.saveOrderNotes(notes)
        dataStorage.setString("orderNotes", notes)
        setState(updateOrderNotesState(notes))
    }

    private fun getStoreCreditBalance() {
        serviceManager.makeRequest(true, service.getBalance(), object : CSCallback<CSBalance?> {
            override fun onSuccess(obj: CSBalance?) {
                // A null balance is still passed to storeCreditBalanceState, which decides how to
                // show it.
                setState(storeCreditBalanceState(obj))
            }

            override fun onError(t: Throwable?) {
                handleOnError(t)
            }
        })
    }

    /**
     * The cart ID is used only for analytics. It is the first product's cartID in a legacy cart,
     * or the first product of the first shipment in a drop-ship cart, and it stays null for an
     * empty cart, another cart type or no cart. The coupon request itself carries only the code.
     */
    fun addCouponCode(code: String) {
        var cartId: Int? = null
        currentState.cart?.let {
            when (it) {
                is CSLegacyCart -> cartId = it.products.firstOrNull()?.cartID
                is CSDropShipCart -> cartId = it.shipments.firstOrNull()?.cartProducts?.firstOrNull()?.cartID
                else -> {}
            }
        }

        setState(addCouponCodeState)

        val coupon = CSPostCoupon(code)

        serviceManager.makeRequest(true, service.addCoupon(coupon), object : CSCallback<CSStatus?> {
                // Both outcomes report the code and cart ID. A refused coupon also sends the
                // server's message and goes to addCouponFailureState, while a request error sends
                // the throwable's message and takes the plain error path.
                override fun onSuccess(status: CSStatus?) {
                    if (status?.isSuccessful == true) {
                        freshpaintService.applyGiftCardCoupon(true, cartId, code)
                        setState(addCouponSuccessState)
                    } else {
                        freshpaintService.applyGiftCardCoupon(false, cartId, code, status?.message)
                        setState(addCouponFailureState(status))
                    }
                }

                override fun onError(t: Throwable?) {
                    freshpaintService.applyGiftCardCoupon(false, cartId, code, t?.localizedMessage)
                    handleOnError(t)
                }
            })
    }

    /**
     * Uses the same cart-ID lookup as addCouponCode. The coupon name and cart ID go only to
     * removeCouponCallback, because the request itself takes no coupon argument.
     */
    fun removeCoupon(couponName: String?) {
        var cartId: Int? = null
        currentState.cart?.let {
            when (it) {
                is CSLegacyCart -> cartId = it.products.firstOrNull()?.cartID
                is CSDropShipCart -> cartId = it.shipments.first().cartProducts.first().cartID
                else -> {}
            }
        }

        setState(removeCouponState)

        serviceManager.makeRequest(true, service.removeCoupon(), removeCouponCallback(couponName, this, cartId))
    }

    /**
     * Acts only when no credit is applied yet: a deducedBalance of 0.0, or no cart, which also
     * reads as 0.0, posts the balance, and any other amount does nothing. On success the whole
     * cart is reloaded through loadCart, so the new totals come from the server.
     */
    fun applyStoreCredit() {
        val amount = currentState.cart?.deducedBalance ?: 0.0
        if (amount == 0.0) {
            setState(applyStoreCreditState)
            serviceManager.makeRequest(true, service.postBalanceToCart(), object : CSCallback<CSStatus> {
                override fun onSuccess(status: CSStatus) {
                    loadCart()
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * Mirrors applyStoreCredit: only a positive deducedBalance clears credit. For example, 5.0
     * clears it and reloads, while 0.0 or a missing cart does nothing; a negative amount matches
     * neither method.
     */
    fun removeStoreCredit() {
        val amount = currentState.cart?.deducedBalance ?: 0.0
        if (amount > 0) {
            setState(removeStoreCreditState)
            serviceManager.makeRequest(true, service.clearBalanceFromCart(), object : CSCallback<CSStatus> {
                override fun onSuccess(status: CSStatus) {
                    loadCart()
                }

                override fun onError(t: Throwable) {
                    handleOnError(t)
                }
            })
        }
    }

    /**
     * The cart in state is captured before the request, and then a fresh legacy cart is fetched;
     * both go to checkoutCompletion on Dispatchers.Default together with the secondary-offer
     * choice. The fetch uses getLegacyCart even when the bag shows a drop-ship cart, and a null
     * response launches nothing.
     */
    fun checkout(checkForSecondaryOffer: Boolean) {
        setState(checkoutState)
        val existingCart = currentState.cart

        serviceManager.makeRequest(true, service.getLegacyCart(), object : CSCallback<CSLegacyCart?> {
                override fun onSuccess(obj: CSLegacyCart?) {
                    obj?.let { newCart ->
                        viewModelScope.launch(Dispatchers.Default) {
                            checkoutCompletion(this@BagViewModel, checkForSecondaryOffer, existingCart, newCart)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t)
                }
            })
    }

    internal fun checkForSecondaryOffers() {
        serviceManager.makeRequest(false, service.getSecondaryOffers(), object : CSCallback<CSSecondaryOfferResponse?> {
            override fun onSuccess(obj: CSSecondaryOfferResponse?) {
                // An offer is shown only when both offerDetails and productDetails are present.
                // Otherwise the order goes straight to finishCheckout, and after a failed lookup
                // the error state is set first and finishCheckout then proceeds.
                if (obj?.offerDetails != null && obj.productDetails != null) {
                    setState(secondaryOffersState(obj))
                } else {
                    finishCheckout()
                }
            }

            override fun onError(t: Throwable) {
                handleOnError(t)
                finishCheckout()
            }
        })
    }

    fun selectSecondaryOfferSizeAndColor(size: String, color: String) {
        // Only records the chosen size and color in state; no request is made.
        setState(selectSecondaryOfferSizeAndColorState(size, color))
    }

    fun selectGiftWithPurchaseSizeAndColor(size: String, color: String) {
        // Like selectSecondaryOfferSizeAndColor, this updates state only, here for the gift item.
        setState(selectGiftWithPurchaseSizeAndColorState(size, color))
    }

    /**
     * Needs both a cart and a selected card in state and returns quietly if either is missing. The
     * offer ID travels in one stripeCheckout request with the card ID, the notes and the cart
     * total, bypassing the payment-source branching in finishCheckout.
     */
    fun finishSecondaryOfferCheckout(secondaryOfferId: Int) {
        val existingCart = currentState.cart ?: return
        val cardId = currentState.card?.cardID ?: return

        setState(finishSecondaryOfferCheckoutState)

        serviceManager.makeRequest(true, service.stripeCheckout(
            CSPostStripeCard(
                cardId,
                currentState.orderNotes,
                existingCart.finalAmount,
                secondaryOfferId
            )
        ), object : CSCallback<CSCheckoutCompletedSummary> {
                override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                    if (obj.success) {
                        checkoutSucceeded(obj, existingCart)
                    } else {
                        checkoutFailed(existingCart)
                    }
                    // The order event is sent whether or not payment succeeded, keyed by the
                    // cartID of the first line in the cart.
                    if (existingCart is CSLegacyCart) {
                        freshpaintService.placeOrder(obj, existingCart.products.first().cartID)
                    } else if (existingCart is CSDropShipCart) {
                        freshpaintService.placeOrder(obj, existingCart.shipments.first().cartProducts.first().cartID)
                    }
                }

                override fun onError(t: Throwable) {
                    handleOnError(t)
                }
            })
    }

    /**
     * Returns without effect when there is no cart. Otherwise it marks a payment as processing and
     * clears the saved notes before anything else, and the flag stays true until
     * checkoutSucceeded, checkoutFailed or resetPaymentProcessing clears it.
     */
    internal fun finishCheckout() {
        val existingCart = currentState.cart ?: return

        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", true)
            dataStorage.setString("orderNotes", "")

            setState(finishCheckoutResetState)

            // This stored value decides the payment route taken below.
            val defaultSource = dataStorage.getString("DEFAULT_SOURCE", "notSet")

            csLogger.logStartCheckoutEvent(getApplication<Application>(), existingCart, defaultSource)

            // Local pickup skips the address check: a legacy cart that is local with pickup
            // enabled, or a drop-ship cart with pickup selected, goes straight to payment.
            // Otherwise a cart without an address gets finishCheckoutNoAddressState and no payment
            // starts. Both branches map the three named sources and send anything else, such as a
            // card ID or notSet, to card checkout.
            if ((existingCart is CSLegacyCart && existingCart.isLocalPickupEnabled && existingCart.isLocal) ||
                (existingCart is CSDropShipCart && existingCart.isLocalPickupSelected)) {
                when (defaultSource) {
                    "KLARNA" -> startCheckoutKlarna(existingCart.finalAmount)
                    "PAYPAL" -> startCheckoutPayPal(existingCart.finalAmount)
                    "SEZZLE" -> startCheckoutSezzle(existingCart.finalAmount)
                    else -> startCardCheckout(defaultSource)
                }
            } else if (currentState.cart?.address == null) {
                setState(finishCheckoutNoAddressState(this@BagViewModel))
            } else {
                when (defaultSource) {
                    "KLARNA" -> startCheckoutKlarna(existingCart.finalAmount)
                    "PAYPAL" -> startCheckoutPayPal(existingCart.finalAmount)
                    "SEZZLE" -> startCheckoutSezzle(existingCart.finalAmount)
                    else -> startCardCheckout(defaultSource)
                }
            }
        }
    }

    /**
     * Asks the server for a payment intent covering the total. A response with isSuccessful false
     * does nothing further. A successful one missing either the client token or the intent ID gets
     * klarnaNoTokenState, and a complete one starts klarnaTokenCheckout in a coroutine and also
     * sets the token state.
     */
    private fun startCheckoutKlarna(totalAmount: Double) {
        setState(startCheckoutKlarnaState)

        serviceManager.makeRequest(true, service.getKlarnaPaymentIntent(totalAmount), object : CSCallback<CSKlarnaToken> {
            override fun onSuccess(paymentTokenInfo: CSKlarnaToken) {
                paymentTokenInfo.let {
                    if (it.isSuccessful) {
                        Log.d("BagViewModel", "Payment token info received")
                        if (it.clientToken == null || it.paymentIntentId == null) {
                            setState(klarnaNoTokenState(this@BagViewModel))
                        } else {
                            viewModelScope.launch {
                                klarnaTokenCheckout(this@BagViewModel, paymentTokenInfo)
                            }
                            setState(klarnaTokenState(paymentTokenInfo))
                        }
                    }
                }
            }

            override fun onError(t: Throwable?) {
                // Payment-step failures pass false as purchaseInProcess, unlike the cart calls
                // that pass nothing; handleOnError chooses its error state from that difference.
                handleOnError(t, false)
            }
        })
    }

    fun completeKlarnaCheckout() {
        // The intent ID is read from storage under klarna_payment_id_key, not from state, and is
        // passed on unchecked.
        viewModelScope.launch {
            val paymentIntentId = dataStorage.getString("klarna_payment_id_key")
            finishKlarnaCheckout(paymentIntentId)
        }
    }

    /**
     * Only the stored sentinel nonce-amount-0 counts as a zero-total order: it is completed at
     * once and true is returned. Any other stored value returns false and leaves completion to
     * completeKlarnaCheckout. Unlike that method, this one runs without a coroutine.
     */
    fun completeKlarnaZeroPayment(): Boolean {
        val paymentIntentId = dataStorage.getString("klarna_payment_id_key")

        return if (paymentIntentId == "nonce-amount-0") {
            finishKlarnaCheckout(paymentIntentId)
            true
        } else {
            false
        }
    }

    /**
     * Without a cart in state, nothing is sent and no state changes. The request carries the
     * total, the intent ID, the notes and the current fenbenorToken. The summary's success flag
     * picks checkoutSucceeded or checkoutFailed, and the order event is sent either way.
     */
    private fun finishKlarnaCheckout(paymentIntentId: String?) {
        val existingCart = currentState.cart ?: return

        setState(finishKlarnaCheckoutState)

        val csPostKlarnaComplete = CSPostKlarnaComplete(
            existingCart.finalAmount,
            paymentIntentId,
            currentState.orderNotes,
            analyticsService.fenbenorToken()
        )
        serviceManager.makeRequest(false, service.completeKlarnaPayment(csPostKlarnaComplete), object : CSCallback<CSCheckoutCompletedSummary> {
                override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                    obj.let {
                        if (it.success) {
                            checkoutSucceeded(it, existingCart)
                        } else {
                            checkoutFailed(existingCart)
                        }

                        if (existingCart is CSLegacyCart) {
                            freshpaintService.placeOrder(it, existingCart.products.first().cartID)
                        } else if (existingCart is CSDropShipCart) {
                            freshpaintService.placeOrder(it, existingCart.shipments.first().cartProducts.first().cartID)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t, false)
                }
            })
    }

    /**
     * Braintree asks this provider for a client token. Each request fetches a token from
     * getPayPalToken and gives the provider's callback to getPayPalTokenCallback to answer it, and
     * the getter builds a new provider on every read.
     */
    val clientTokenProvider: ClientTokenProvider
        get() = ClientTokenProvider { callback ->
            serviceManager.makeRequest(true, service.getPayPalToken(), getPayPalTokenCallback(callback))
        }

    private fun startCheckoutPayPal(totalAmount: Double) {
        // Totals under 0.01 skip PayPal and finish at once with the nonce-amount-0 sentinel, so
        // 0.0 or 0.004 finish directly. A total of 0.01 or more only sets startCheckoutPayPalState
        // and waits for finishPayPalCheckout to be called with a nonce.
        if (totalAmount < 0.01) {
            finishPayPalCheckout("nonce-amount-0")
        } else {
            setState(startCheckoutPayPalState)
        }
    }

    /**
     * As in checkout, this keeps the cart from state and fetches a fresh legacy cart, leaving the
     * rest to finishPayPalCheckoutCallback along with the nonce. There is no early return, so the
     * cart from state may be null here.
     */
    fun finishPayPalCheckout(paypalNonce: String) {
        setState(finishPayPalCheckoutState)
        val existingCart = currentState.cart
        serviceManager.makeRequest(
            true,
            service.getLegacyCart(),
            finishPayPalCheckoutCallback(existingCart, this, paypalNonce)
        )
    }

    private fun startCheckoutSezzle(totalAmount: Double) {
        setState(startCheckoutSezzleState)

        serviceManager.makeRequest(false, service.getSezzleApprovalLink(totalAmount), object : CSCallback<CSSezzleApprovalLink?> {
            // A successful response puts the approval link into state, and an unsuccessful one
            // gets sezzleFailureState. A null response changes nothing beyond the start state
            // already set.
            override fun onSuccess(obj: CSSezzleApprovalLink?) {
                obj?.let {
                    if (it.isSuccessful) {
                        setState(sezzleApprovalState(it))
                    } else {
                        setState(sezzleFailureState(this@BagViewModel))
                    }
                }
            }

            override fun onError(t: Throwable?) {
                handleOnError(t, false)
            }
        })
    }

    /**
     * Completes with paymentReference and the notes; the result handling and order event match the
     * Klarna and card finishes.
     */
    fun finishCheckoutSezzle(paymentReference: String) {
        val existingCart = currentState.cart ?: return

        setState(finishCheckoutSezzleState)

        serviceManager.makeRequest(false, service.getSezzlePaymentComplete(paymentReference, currentState.orderNotes), object : CSCallback<CSCheckoutCompletedSummary> {
                override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                    obj.let {
                        if (it.success) {
                            checkoutSucceeded(it, existingCart)
                        } else {
                            checkoutFailed(existingCart)
                        }

                        if (existingCart is CSLegacyCart) {
                            freshpaintService.placeOrder(it, existingCart.products.first().cartID)
                        } else if (existingCart is CSDropShipCart) {
                            freshpaintService.placeOrder(it, existingCart.shipments.first().cartProducts.first().cartID)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t, false)
                }
            })
    }

    /**
     * defaultSource is whatever fell through the branches in finishCheckout, usually a stored card
     * ID, and getCheckoutCall builds the request from it together with the notes, the total and
     * the fenbenorToken.
     */
    private fun startCardCheckout(defaultSource: String) {
        val existingCart = currentState.cart ?: return

        setState(startCardCheckoutState)

        serviceManager.makeRequest(
            true,
            getCheckoutCall(
                defaultSource, currentState.orderNotes,
                existingCart.finalAmount,
                analyticsService.fenbenorToken()
            ),
            object : CSCallback<CSCheckoutCompletedSummary> {
                override fun onSuccess(obj: CSCheckoutCompletedSummary) {
                    obj.let {
                        if (it.success) {
                            checkoutSucceeded(it, existingCart)
                        } else {
                            checkoutFailed(existingCart)
                        }

                        if (existingCart is CSLegacyCart) {
                            freshpaintService.placeOrder(it, existingCart.products.first().cartID)
                        } else if (existingCart is CSDropShipCart) {
                            freshpaintService.placeOrder(it, existingCart.shipments.first().cartProducts.first().cartID)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t, false)
                }
            }
        )
    }

    /**
     * Everything runs in one coroutine in this order: clear PROCESSING_PAYMENT, log the purchase
     * with obj.success, renew the token, then set the success state.
     */
    internal fun checkoutSucceeded(obj: CSCheckoutCompletedSummary, cart: CSCart) {
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", false)

            csLogger.logPurchaseEvent(
                getApplication<Application>(),
                settingsManager.appConfig.paymentProvider,
                cart,
                obj.success
            )

            // The Fenbenor token is renewed only after a successful purchase, so the next
            // checkout sends a fresh one.
            analyticsService.updateFenbenorToken()

            setState(checkoutSucceededState(obj))
        }

    }

    /**
     * Follows the same steps as checkoutSucceeded, but the purchase is always logged as false and
     * the fenbenorToken is not renewed, so the next attempt sends the same token.
     */
    internal fun checkoutFailed(cart: CSCart) {
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", false)

            csLogger.logPurchaseEvent(
                getApplication<Application>(),
                settingsManager.appConfig.paymentProvider,
                cart,
                false
            )

            setState(checkoutFailedState(this@BagViewModel))
        }
    }

    /**
     * Sends the stored device token with deleteGuestToken. On success the JWT in the response is
     * stored as guest_jwt, or notSet if there is none, and DEFAULT_SOURCE is reset to notSet so no
     * earlier payment choice stays selected. then runs only after success; an error goes to
     * refreshGuestTokenError and then is never called.
     */
    fun refreshGuestToken(then: () -> Unit = {}) {
        setState(refreshGuestTokenState)

        serviceManager.makeRequest(false, service.deleteGuestToken(dataStorage.getString(
            "fcm-deviceToken"
        )), object : CSCallback<CSStatusJWT?> {
                override fun onSuccess(obj: CSStatusJWT?) {
                    dataStorage.setString("guest_jwt", obj?.jwt ?: "notSet")
                    dataStorage.setString("DEFAULT_SOURCE", "notSet")

                    setState(refreshGuestTokenSuccessState)
                    then()
                }

                override fun onError(t: Throwable?) {
                    viewModelScope.launch {
                        refreshGuestTokenError(this@BagViewModel, t)
                    }
                }
            })
    }

    /**
     * True when the stored guest-mode preference is set or when the user JWT equals the notSet
     * sentinel. It is read from storage on every access.
     */
    val isGuestMode: Boolean
        get() = dataStorage.getBoolean(
            "PREFERENCE_IS_GUEST_MODE"
        ) || dataStorage.getString("jwt") == "notSet"

    /**
     * Toggles credit: a positive deducedBalance removes it, and anything else tries to apply it,
     * so 12.5 removes and 0.0 applies.
     */
    fun tapStoreCreditAmountText() {
        val amount = currentState.cart?.deducedBalance ?: 0.0
        if (amount > 0) {
            removeStoreCredit()
        } else {
            applyStoreCredit()
        }
    }

    /**
     * A null throwable is ignored entirely. With a throwable, the message is logged, and any
     * non-null purchaseInProcess, true or false, selects the purchase-aware state carrying that
     * value, while null selects the plain error state.
     */
    internal fun handleOnError(throwable: Throwable?, purchaseInProcess: Boolean? = null) {
        if (throwable != null && purchaseInProcess != null) {
            csLogger.logError(throwable.localizedMessage)
            setState(handleOnErrorWithPurchaseState(purchaseInProcess, throwable))
        } else if (throwable != null) {
            csLogger.logError(throwable.localizedMessage)
            setState(handleOnErrorState(throwable))
        }
    }

    /**
     * Strict parsing means only the exact text true or false in storage overrides the config. Any
     * other text or no value falls back to dropshipCheckoutEnabled, and when that is missing the
     * legacy cart is used.
     */
    fun isDisplayingDropshipCheckout(): Boolean {
        dataStorage.getString("feature_flag_checkout_type")?.toBooleanStrictOrNull()?.let {
            // Debug flag storage takes precedence
            return it
        } ?: run {
            // Fallback to the app config flag if the debug flag is not set
            return settingsManager.appConfig.featureFlags?.android?.dropshipCheckoutEnabled ?: false
        }
    }

    /**
     * Clears the stored flag only and leaves state unchanged.
     */
    public fun resetPaymentProcessing() {
        viewModelScope.launch {
            dataStorage.setBoolean("PROCESSING_PAYMENT", false)
        }
    }

    /**
     * The in-process state is reset first, and then the stored flag is cleared inside a coroutine.
     */
    public fun resetPurchaseInProcess() {
        setState(resetPurchaseInProcessState)
        resetPaymentProcessing()
    }

    /**
     * Chooses the first card marked as default, then PayPal if the config enables it, and
     * otherwise notSet; a null or empty list acts as having no default card. The choice is saved
     * as DEFAULT_SOURCE, which routes finishCheckout.
     */
    override fun selectDefaultPayment(cards: List<CSCard>?) {
        viewModelScope.launch {
            val orderNotes = dataStorage.getString("orderNotes", "")
            val defaultCard = cards?.firstOrNull { it.isDefault }

            val defaultSource = if (defaultCard != null) {
                dataStorage.setString("DEFAULT_SOURCE", defaultCard.cardID)
                defaultCard.cardID
            } else if (settingsManager.appConfig.isPaypalEnabled) {
                dataStorage.setString("DEFAULT_SOURCE", "PAYPAL")
                "PAYPAL"
            } else {
                dataStorage.setString("DEFAULT_SOURCE", "notSet")
                "notSet"
            }

            setState(selectDefaultPaymentState(this@BagViewModel, defaultSource, defaultCard, orderNotes))
        }
    }

    // endregion

    // region object functions

    val appConfig: CSAppConfig
        get() = settingsManager.appConfig

    /**
     * Color.parseColor throws IllegalArgumentException on text it cannot parse, so the config tint
     * must be a valid color string.
     */
    val tintColor: Int
        get() = Color.parseColor(settingsManager.appConfig.colors.tint)

    /**
     * Applies getTintString(5) to the same tint before parsing, and the result must still be a
     * parseable color string.
     */
    val tintColorAlpha: Int
        get() = Color.parseColor(settingsManager.appConfig.colors.tint.getTintString(5))

    // Message explaining what is still missing before the purchase can be completed, or null
    val slideError: String?
        get() {
            // Checks run in order and the first match wins: a guest with no loaded user needs an
            // email, as does a guest whose drop-ship contact display text is empty.
            if (isGuestMode && currentState.currentUser == null) {
                return getStringForResource(R.string.purchase_email_required)
            }

            if (isGuestMode &&
                (currentState.cart as? CSDropShipCart)?.customer?.contactInformation?.displayText?.isEmpty() == true) {
                return getStringForResource(R.string.purchase_email_required)
            }

            // A drop-ship cart with no saved addresses passes only with local pickup selected and
            // exactly one shipment, so pickup with two shipments still asks for an address. When
            // both checks pass, the method returns null without the payment check.
            if ((currentState.cart as? CSDropShipCart)?.customer?.addresses?.isEmpty() == true) {
                if ((currentState.cart as? CSDropShipCart)?.isLocalPickupSelected != true) {
                    return getStringForResource(R.string.purchase_address_required)
                }
                if (((currentState.cart as? CSDropShipCart)?.shipments?.size ?: 0) != 1) {
                    return getStringForResource(R.string.purchase_address_required)
                }
            } else {
                // For a legacy cart without an address, a local cart asks for a location and any
                // other asks for an address. isAddressSet must be exactly false to block, so a
                // null value passes. A drop-ship cart that has addresses reaches only the payment
                // check.
                if ((currentState.cart as? CSLegacyCart)?.isLocal == true &&
                    (currentState.cart as? CSLegacyCart)?.isAddressSet == false) {
                    return getStringForResource(R.string.purchase_location_required)
                }
                if ((currentState.cart as? CSLegacyCart)?.isAddressSet == false) {
                    return getStringForResource(R.string.purchase_address_required)
                }
                if (currentState.defaultPaymentSource == "notSet") {
                    return getStringForResource(R.string.purchase_payment_required)
                }
            }

            return null
        }

    // endregion

    // region dropshipping

    private fun getDropShipCart() {
        // The parsed cart, possibly null, goes to dropShipCartLoad in a coroutine together with
        // this view model.
        serviceManager.makeRequest(true, service.getCart(), object : CSCallback<CSDropShipCart?> {
                override fun onSuccess(obj: CSDropShipCart?) {
                    viewModelScope.launch {
                        dropShipCartLoad(obj, this@BagViewModel)
                    }
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t)
                }
            })
    }

    private fun getLegacyCart() {
        // The legacy counterpart of getDropShipCart: the result, possibly null, goes to
        // legacyCartLoad.
        serviceManager.makeRequest(true, service.getLegacyCart(), object : CSCallback<CSLegacyCart?> {
                override fun onSuccess(obj: CSLegacyCart?) {
                    viewModelScope.launch {
                        legacyCartLoad(obj, this@BagViewModel)
                    }
                }

                override fun onError(t: Throwable?) {
                    handleOnError(t)
                }
            })
    }

    // endregion

    // region gift with purchase
    fun addFreeGiftEvent(product: CSProduct, variant: CSVariant?) {
        // The variant logged is looked up on the product by the given variant's color and size,
        // not taken from the passed object; a null variant passes null for both.
        freshpaintService.addProduct(
            freshpaintService.convertSourceToProductLocation("free_gift"),
            csProduct = product,
            variant = product.getVariant(variant?.color, variant?.size)
        )
    }

    fun viewProductEvent(product: CSProduct) {
        freshpaintService.viewProductFreeGift(product)
    }

    fun viewCheckoutEvent(source: CSTransitionSource = CSTransitionSource.UNKNOWN, hasGWP: Boolean) {
        freshpaintService.viewCheckoutEvent(source, hasGWP)
    }

    /**
     * A null ID sends no request. An empty or null list and a failed call are only logged to
     * Embrace, and no error state is set.
     */
    fun getGWPProductWithId(productID: Int?) {
        productID?.let {
            serviceManager.makeRequest(
                false, service.getProductId(it.toString()), object : CSCallback<List<CSProduct?>?> {
                    override fun onSuccess(products: List<CSProduct?>?) {
                        if (!products.isNullOrEmpty()) {
                            setState(getGWPProductState(products))
                        } else {
                            Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError("Products List = null").message)
                        }
                    }

                    override fun onError(t: Throwable) {
                        Embrace.getInstance().logError(EmbraceLogMessages.ApiCallFailureError(t.localizedMessage).message)
                    }
                },
            )
        }
    }

    fun addGWPWithVariantsToCart(variant: CSVariant) {
        // The item carries its IDs as strings, the attribution event that EventStore holds for the
        // product, and the FreeGift experience. Only a successful status changes state; any other
        // outcome leaves state as it was.
        val item = CSPostItem(
            variant.productID.toString(),
            variant.id.toString(),
            EventStore.instance.event(variant.productID),
            AttributionExperience.FreeGift
        )

        serviceManager.makeRequest(
            false,
            service.addItemToCart(item),
            object : CSCallback<CSStatus?> {
                override fun onSuccess(status: CSStatus?) {
                    status?.let { status ->
                        if (status.isSuccessful) {
                            setState(addGWPWithVariantsState(variant))
                        }
                    }
                }

                override fun onError(t: Throwable) {
                }
            }
        )
    }

    /**
     * Sends the same kind of request as addGWPWithVariantsToCart, built from a ready gift item's
     * own product and variant IDs, and success sets addGWPToCartState without a variant.
     */
    fun addGWPToCart(gwpItem: CSGiftWithPurchaseItem) {
        val item = CSPostItem(
            gwpItem.productId.toString(),
            gwpItem.variantId.toString(),
            EventStore.instance.event(gwpItem.productId),
            AttributionExperience.FreeGift
        )

        serviceManager.makeRequest(
            false,
            service.addItemToCart(item),
            object : CSCallback<CSStatus?> {
                override fun onSuccess(status: CSStatus?) {
                    status?.let { status ->
                        if (status.isSuccessful) {
                            setState(addGWPToCartState)
                        }
                    }
                }

                override fun onError(t: Throwable) {
                }
            }
        )
    }
    // endregion
}
