/*
 * Drives the checkout screen of the shopping bag. It renders the shared BagViewModel state in one
 * of two layouts: a legacy layout with summary rows and a CheckoutAdapter list, or a drop-ship
 * layout filled by DropShipAdapter. It also turns state events into payment launches. Sliding the
 * footer control calls viewModel.checkout. Later states carry an error, a Sezzle approval link, a
 * Klarna client secret or a PayPal flag, and render hands each to the Sezzle activity, the Stripe
 * PaymentLauncher or the Braintree Drop-in client. Their callbacks either finish checkout on the
 * view model or reset the purchase flags and the slider. onCreate must build the payment clients
 * before initView wires the view, and onResume then either reloads the bag or re-renders the state
 * unchanged.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.braintreepayments.api.DropInClient
import com.braintreepayments.api.DropInListener
import com.braintreepayments.api.DropInRequest
import com.braintreepayments.api.DropInResult
import com.braintreepayments.api.PayPalCheckoutRequest
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentCheckoutBinding
import com.solrito.commentsoldkit.databinding.ItemCheckoutOrderNotesBinding
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCart
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSProfile
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.checkout.adapter.CheckoutAdapter
import com.solrito.commentsoldkit.modules.checkout.adapter.dropship.DropShipAdapter
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.modules.signin.SignInSheetFragment
import com.solrito.commentsoldkit.modules.stories.activities.StoriesActivity
import com.solrito.commentsoldkit.modules.stories.viewmodel.StoriesViewModelProvider
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.autoCleaned
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString
import com.solrito.commentsoldkit.utils.getSerializable
import com.solrito.commentsoldkit.utils.hide
import com.solrito.commentsoldkit.utils.setBrandColorStateList
import com.solrito.commentsoldkit.utils.show
import com.solrito.commentsoldkit.views.slideToUnlock.CSSlideToUnlockListener
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.Address
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import dagger.hilt.android.AndroidEntryPoint
import io.embrace.android.embracesdk.Embrace
import java.time.Instant
import java.util.Locale
import okhttp3.internal.format

/**
 * The fragment is its own DropInListener, so PayPal results from the client built in onCreate
 * arrive in onDropInSuccess and onDropInFailure.
 */
@AndroidEntryPoint(BaseFragment::class)
class CheckoutFragment :
    Hilt_CheckoutFragment<FragmentCheckoutBinding, BagState, BagViewModel>(), DropInListener {

    /**
     * Holds the one free-shipping countdown, or null when none runs. createCountdownTimer starts
     * it only when null, and renderLegacyCart, createCountdownTimer and onDestroyView cancel it
     * and set it back to null.
     */
    var shippingTimer: CountDownTimer? = null
    /**
     * Built in onCreate, before any render can reach loadPayPalRequest, which is the only place a
     * launch is made.
     */
    private lateinit var dropInClient: DropInClient
    /**
     * The same request object is reused for every PayPal launch; loadPayPalRequest replaces its
     * PayPal request each time with the current total.
     */
    private lateinit var dropInRequest: DropInRequest
    /**
     * Lets viewCheckoutEvent fire on the first render that has a cart and never again for this
     * fragment instance. The field survives the detach and attach done after sign-in, because the
     * instance stays the same.
     */
    private var hasSentViewCheckoutEvent: Boolean = false
    /**
     * Stays null when Klarna is disabled in the app config or when createPaymentLauncher fails.
     * loadKlarnaRequest then logs an error instead of confirming.
     */
    private var paymentLauncher: PaymentLauncher? = null

    /**
     * The adapter gets the fragment's delete and product-tap handlers. The guest-mode flag is read
     * when the adapter is built, not on later renders.
     */
    private val checkoutAdapter: CheckoutAdapter by autoCleaned {
        CheckoutAdapter(
            ::onDeleteClicked,
            ::navigateToProduct,
            viewModel.isGuestMode
        )
    }

    /**
     * The drop-ship adapter also receives navigation, shipping-option and gift-claim handlers, so
     * taps inside its rows route back through this fragment.
     */
    private val dropShipAdapter: DropShipAdapter by autoCleaned {
        DropShipAdapter(
            ::navigateToFragment,
            ::onDeleteClicked,
            ::navigateToProduct,
            ::navigateToShippingOptions,
            ::onClaimClicked,
            viewModel.isGuestMode
        )
    }

    /**
     * The view model is scoped to the nav_bag navigation graph, so every destination in that graph
     * shares this instance and its state.
     */
    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    /**
     * Read from the host activity's "coming_from" extra in initView and reported with the
     * view-checkout event. It stays UNKNOWN when the extra is absent.
     */
    private var source: CSTransitionSource = CSTransitionSource.UNKNOWN

    /**
     * Registered when the fragment is constructed, as the Activity Result API requires
     * registration before the fragment starts. Only openSezzleActivityForResult launches it.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                // With RESULT_OK, checkout finishes only when a SEZZLE_REF_LINK extra is present.
                // An OK result without that extra changes nothing.
                data?.getStringExtra("SEZZLE_REF_LINK")?.let { refLink ->
                    viewModel.finishCheckoutSezzle(refLink)
                }
            } else {
                // Any other result code clears both the purchase and payment-processing flags, so
                // a new checkout can be started.
                viewModel.resetPurchaseInProcess()
                viewModel.resetPaymentProcessing()
            }
        }

    /**
     * Both payment clients need the fragment itself, so they are created here, ahead of the view
     * and of any render that could use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dropInRequest = DropInRequest()
        dropInClient = DropInClient(
            this,
            viewModel.clientTokenProvider,
            getString(R.string.braintree_scheme)
        )
        // Routes Drop-in results to this fragment's onDropInSuccess and onDropInFailure.
        dropInClient.setListener(this)
        // The Klarna launcher is only created when Klarna is enabled. Otherwise paymentLauncher
        // stays null.
        if (viewModel.appConfig.isKlarnaEnabled) {
            createPaymentLauncher()
        }
        Embrace.getInstance().endEvent(EmbraceEventMessages.Checkout.event)
    }

    override fun onResume() {
        super.onResume()
        // While a purchase is running, the current state is rendered as it is, with no reload.
        // Returning from a payment screen therefore does not refetch the cart in the middle of a
        // payment. Otherwise the payment method and the cart reload on every resume.
        if (!viewModel.currentState.purchaseInProcess) {
            viewModel.loadCurrentPaymentMethod()
            viewModel.loadCart()
        } else {
            render(viewModel.currentState)
        }
    }

    // The timer is released with the view; the next view's render starts it again.
    override fun onDestroyView() {
        shippingTimer?.cancel()
        shippingTimer = null
        super.onDestroyView()
    }

    /**
     * Picks the layout by cart type, then applies the guest or signed-in setup, then wires the
     * listeners both layouts share. initView runs again whenever the view is rebuilt.
     */
    override fun initView() {
        if (viewModel.isDisplayingDropshipCheckout()) {
            initDropShipShippingView()
        } else {
            initLegacyShippingView()
        }

        if (viewModel.isGuestMode) {
            setupViewForGuestUser()
        } else {
            setupViewForLoggedInUser()
        }
        // Signed in from the sheet: the page is built again for the customer, and onResume reloads
        // the bag. A sign-in from before this page (the live sale's sheet) is already in it.
        requireActivity().supportFragmentManager.clearFragmentResult(SignInSheetFragment.SIGNED_IN)
        // Detaching and then attaching with commitNow destroys and recreates this view at once, so
        // initView and the guest or signed-in setup run again for the signed-in customer.
        requireActivity().supportFragmentManager.setFragmentResultListener(SignInSheetFragment.SIGNED_IN, viewLifecycleOwner) { _, _ ->
            parentFragmentManager.beginTransaction().detach(this).commitNow()
            parentFragmentManager.beginTransaction().attach(this).commitNow()
        }

        // In the empty state, the start-shopping button simply goes back.
        binding.emptyCartStartShoppingButton.setOnClickListener {
            activity?.onBackPressed()
        }

        activity?.let {
            // getSerializable is the project extension typed with the CSTransitionSource class. A
            // missing or null extra falls back to UNKNOWN.
            source = it.intent.getSerializable("coming_from", CSTransitionSource::class.java) ?: CSTransitionSource.UNKNOWN
        }
        binding.emptyCartIcon.drawable.setTint(viewModel.tintColor)
        binding.emptyCartStartShoppingButton.setBrandColorStateList(
            viewModel.tintColor,
            true
        )

        // The toolbar finishes a CheckoutActivity and goes back inside a live sale or stories
        // host. In any other host the tap does nothing.
        binding.checkoutMaterialToolbar.setNavigationOnClickListener {
            when (activity) {
                is CheckoutActivity -> {
                    activity?.finish()
                }
                is LiveSaleActivity -> {
                    activity?.onBackPressed()
                }
                is StoriesActivity -> {
                    activity?.onBackPressed()
                }
            }
        }

        // Hosts that provide a live-sale or stories view model have their bottom sheet maximum
        // height updated with true while checkout is shown.
        when (val currentActivity = activity) {
            is LiveSaleViewModelProvider -> {
                currentActivity.provideLiveSaleViewModel().updateBottomSheetDialogMaxHeight(true)
            }
            is StoriesViewModelProvider -> {
                currentActivity.provideStoriesViewModel().updateBottomSheetDialogMaxHeight(true)
            }
        }

        // Styles the gift-card link once here. renderLegacyCart applies the same tint and
        // underline again on every legacy render.
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryGiftCardText.apply {
            setTextColor(viewModel.tintColor)
            paint.isUnderlineText = true
        }
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditAmountText.apply {
            paint.isUnderlineText = true
        }

        // A price in the store credit text means the credit is available but not yet applied
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditText.setOnClickListener {
            if (binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditText.text.contains(
                    "$"
                )
            ) {
                viewModel.applyStoreCredit()
            } else {
                viewModel.removeStoreCredit()
            }
        }

        // Uses the same test as the label itself, so tapping either the label or the amount
        // toggles the store credit the same way.
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditAmountText.setOnClickListener {
            if (binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditText.text.contains(
                    "$"
                )
            ) {
                viewModel.applyStoreCredit()
            } else {
                viewModel.removeStoreCredit()
            }
        }

        binding.checkoutFooter.checkoutSlideToUnlock.setOnSlideToUnlockListener(object :
            CSSlideToUnlockListener {
            override fun onSlideFinished() {
                // A pending slideError blocks checkout. The error is shown with a callback that
                // clears the in-process flag, and the slider is put back, so the shopper can slide
                // again after fixing it.
                viewModel.slideError?.let {
                    showErrorDialog(
                        getString(R.string.checkout_missing_error),
                        viewModel.slideError,
                        { viewModel.resetPurchaseInProcess() }
                    )
                    binding.checkoutFooter.checkoutSlideToUnlock.reset()
                } ?: run {
                    // With no slideError, the slide starts checkout. Its outcome comes back
                    // through render as state events.
                    viewModel.checkout(true)
                }
            }
        })
    }

    /**
     * Shows the legacy shipment group and hides the drop-ship list, then wires the delivery,
     * payment, order-notes and coupon rows to their destinations.
     */
    private fun initLegacyShippingView() {
        binding.checkoutLegacyShipmentGroup.show()
        binding.checkoutDropShipRecyclerView.hide()

        binding.checkoutRecyclerView.adapter = checkoutAdapter
        binding.checkoutDeliveryInfoItem.itemCheckoutInfoImage.setImageResource(R.drawable.ic_local_pickup)
        // Pickup wording is only the starting text. renderLegacyCart switches between pickup and
        // ship-to from cart.isLocal.
        binding.checkoutDeliveryInfoItem.itemCheckoutInfoDescriptionText.text =
            getString(R.string.shopping_cart_pickup_at)
        binding.checkoutDeliveryInfoItem.root.setOnClickListener {
            viewModel.freshpaintService.viewShippingInfo()
            navigateToFragment(
                CheckoutFragmentDirections.checkoutFragmentToAddressChangeFragment(
                    hideToolbar = false,
                    isDropShip = false
                )
            )
        }

        binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoDescriptionText.text =
            getString(R.string.pay_with)
        binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoContentText.text =
            getString(R.string.tap_to_add)
        binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoImage.setImageResource(R.drawable.ic_credit_card)
        binding.checkoutPaymentInfoInfoItem.root.setOnClickListener {
            viewModel.freshpaintService.viewPaymentInfo()
            // The change-payment screen receives the formatted final amount, or null while no cart
            // is loaded.
            navigateToFragment(
                CheckoutFragmentDirections.checkoutFragmentToChangePaymentInfoFragment(
                    transactionAmount = viewModel.currentState.cart?.finalAmount?.doubleToPriceFormatString()
                )
            )
        }

        // The order-notes row exists only when the app config enables order notes.
        binding.checkoutOrderNotesInfoItem.root.isVisible =
            viewModel.appConfig.isOrderNotesEnabled
        binding.checkoutOrderNotesInfoItem.root.setOnClickListener {
            viewModel.freshpaintService.viewOrderNotes()
            navigateToFragment(CheckoutFragmentDirections.checkoutFragmentToOrderNotesFragment())
        }

        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryGiftCardText.setOnClickListener {
            viewModel.freshpaintService.clickGiftCardCoupon()
            // Navigates only once a cart is loaded. The coupon is passed when the cart is a legacy
            // cart and is null otherwise.
            viewModel.currentState.cart?.let { cart ->
                navigateToFragment(
                    CheckoutFragmentDirections.checkoutFragmentToCouponCodeFragment(
                        (cart as? CSLegacyCart)?.coupon
                    )
                )
            }
        }
    }

    /**
     * Hides the legacy group and shows the drop-ship list, whose adapter draws the shipments,
     * payment and notes rows itself.
     */
    private fun initDropShipShippingView() {
        binding.checkoutLegacyShipmentGroup.hide()
        binding.checkoutDropShipRecyclerView.show()

        binding.checkoutDropShipRecyclerView.adapter = dropShipAdapter

        // renderDropShipCart sets this listener again whenever it refreshes the summary.
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryGiftCardText.setOnClickListener {
            viewModel.currentState.cart?.let { cart ->
                viewModel.freshpaintService.clickGiftCardCoupon()
                // Passes the applied coupon's name, or null when no coupon is applied.
                navigateToFragment(
                    CheckoutFragmentDirections.checkoutFragmentToCouponCodeFragment(
                        (cart as CSDropShipCart).coupon?.name
                    )
                )
            }
        }
    }

    /**
     * Guest setup shows a tinted have-account button. Tapping it asks the view model to show the
     * sign-in sheet, and render shows the sheet when that event arrives.
     */
    private fun setupViewForGuestUser() {
        binding.checkoutHaveAccountButton.isVisible = true
        binding.checkoutHaveAccountButton.strokeColor =
            ColorStateList.valueOf(viewModel.tintColor)
        binding.checkoutHaveAccountButton.backgroundTintList =
            ColorStateList.valueOf(viewModel.tintColorAlpha)
        binding.checkoutHaveAccountButton.setOnClickListener { viewModel.setShowSignInSheet() }

        // The contact row belongs to the legacy layout only, so it is configured only there.
        if (!viewModel.isDisplayingDropshipCheckout()) {
            binding.checkoutContactInfoItem.itemCheckoutInfoDescriptionText.text =
                getString(R.string.contact_info)
            binding.checkoutContactInfoItem.itemCheckoutInfoImage.setImageResource(R.drawable.ic_user_account)
            context?.let {
                binding.checkoutContactInfoItem.itemCheckoutInfoImage.drawable.setTint(
                    ContextCompat.getColor(
                        it,
                        R.color.blackColor
                    )
                )
            }
            binding.checkoutContactInfoItem.root.setOnClickListener {
                viewModel.freshpaintService.viewContactInfo()
                navigateToFragment(
                    CheckoutFragmentDirections.checkoutFragmentToContactFormFragment()
                )
            }
        }

        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryGiftCardText.text =
            getString(R.string.shopping_cart_store_coupon)
        // Store credit rows are hidden for guests. renderDropShipCart can show them again based on
        // their text, but renderLegacyCart never changes their visibility.
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditAmountText.isVisible = false
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditText.isVisible = false
    }

    /**
     * Signed-in setup labels the coupon link as a gift coupon and, in the legacy layout, makes the
     * contact row open the contact form.
     */
    private fun setupViewForLoggedInUser() {
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryGiftCardText.text =
            getString(R.string.shopping_cart_gift_coupon)
        binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryStoreCreditAmountText.setOnClickListener {
            viewModel.tapStoreCreditAmountText()
        }
        if (!viewModel.isDisplayingDropshipCheckout()) {
            binding.checkoutContactInfoItem.itemCheckoutInfoDescriptionText.text =
                getString(R.string.contact_info)
            binding.checkoutContactInfoItem.itemCheckoutInfoImage.setImageResource(R.drawable.ic_user_account)
            context?.let {
                binding.checkoutContactInfoItem.itemCheckoutInfoImage.drawable.setTint(
                    ContextCompat.getColor(
                        it,
                        R.color.blackColor
                    )
                )
            }
            binding.checkoutContactInfoItem.root.setOnClickListener {
                viewModel.freshpaintService.viewContactInfo()
                navigateToFragment(
                    CheckoutFragmentDirections.checkoutFragmentToContactFormFragment()
                )
            }
        }
    }

    /**
     * PaymentConfiguration.getInstance throws when Stripe has not been initialised. The catch logs
     * that case to Embrace and leaves paymentLauncher null instead of crashing onCreate.
     */
    private fun createPaymentLauncher() {
        try {
            val paymentConfiguration = PaymentConfiguration.getInstance(requireContext())
            paymentLauncher = PaymentLauncher.create(
                fragment = this,
                publishableKey = paymentConfiguration.publishableKey,
                stripeAccountId = paymentConfiguration.stripeAccountId,
                callback = ::onKlarnaPaymentResult
            )
        } catch (e: Exception) {
            Embrace.getInstance()
                .logError(EmbraceLogMessages.MissingStripeConfigKlarna.message)
        }
    }

    /**
     * Completed finishes the Klarna checkout. Canceled and Failed show a dialog that clears the
     * in-process flag and reset the slider. Any other result type is ignored.
     */
    private fun onKlarnaPaymentResult(paymentResult: PaymentResult) {
        if (paymentResult is PaymentResult.Completed) {
            viewModel.completeKlarnaCheckout()
        } else if (paymentResult is PaymentResult.Canceled) {
            showErrorDialog(
                getString(R.string.purchase_failed),
                getString(R.string.klarna_payment_cancelled),
                { viewModel.resetPurchaseInProcess() }
            )
            binding.checkoutFooter.checkoutSlideToUnlock.reset()
        } else if (paymentResult is PaymentResult.Failed) {
            // A failure reporting that the payment already succeeded is treated as completed
            if (paymentResult.throwable.localizedMessage?.contains("already succeeded") == true) {
                viewModel.completeKlarnaCheckout()
            } else {
                // The error's localized message is formatted into the placeholder of the Klarna
                // error string.
                showErrorDialog(getString(R.string.purchase_failed),
                    getString(R.string.klarna_payment_error).format(paymentResult.throwable.localizedMessage),
                    { viewModel.resetPurchaseInProcess() }
                )
                binding.checkoutFooter.checkoutSlideToUnlock.reset()
            }
        }
    }

    /**
     * The approval link reaches CheckoutSezzleActivity as the SEZZLE_APPROVAL_LINK extra. Its
     * result comes back through resultLauncher.
     */
    private fun openSezzleActivityForResult(approvalLink: String) {
        val intent = Intent(requireContext(), CheckoutSezzleActivity::class.java)
        intent.putExtra("SEZZLE_APPROVAL_LINK", approvalLink)
        resultLauncher.launch(intent)
    }

    /**
     * Runs for every new state and again from onResume during a purchase. Errors, payment
     * launches, sign-in and buy requests are read through getContentIfNotHandled. The secondary
     * offer is checked with hasBeenHandled and the completed summary by being non-null, so those
     * two ask to navigate on every render while they hold, and navigateToFragment lets only the
     * first of these requests through.
     */
    override fun render(state: BagState) {
        showProgressBar(state.isLoading, binding.checkoutCircularProgress)

        // Also without a cart: a signed-out shopper's bag loads none until the sign-in.
        if (state.shouldShowSignInSheet?.getContentIfNotHandled() == true) {
            showSignInSheetFragment()
        }

        if (state.cart != null) {
            // Lists are not updated while loading, so the last drawn cart stays until the load
            // ends.
            if (state.cart is CSDropShipCart && !state.isLoading) {
                // A known provider name picks its label. For any other source the card's brand and
                // last four digits are used, or null when no card is known.
                val paymentSourceText = when (state.defaultPaymentSource) {
                    "PAYPAL" -> getString(R.string.paypal)
                    "SEZZLE" -> getString(R.string.sezzle)
                    "KLARNA" -> getString(R.string.klarna)
                    else -> {
                        state.card?.let {
                            getString(R.string.ending_in, it.brand, it.lastFour)
                        }
                    }
                }
                // renderDropShipCart is passed as the trailing callback, so the summary rows are
                // filled from the same cart that was submitted.
                dropShipAdapter.submitCart(
                    state.cart as CSDropShipCart,
                    paymentSourceText,
                    viewModel.appConfig.isOrderNotesEnabled,
                    state.orderNotes,
                    viewModel.shouldShowGWP(),
                    activity is LiveSaleActivity
                ) {
                    renderDropShipCart(state.cart as CSDropShipCart)
                }
            } else if (state.cart is CSLegacyCart && !state.isLoading) {
                // The legacy list gets the products first, then the summary rows are filled from
                // the same state.
                checkoutAdapter.submitList((state.cart as CSLegacyCart).products)
                renderLegacyCart(
                    state.cart as CSLegacyCart,
                    state.storeBalance,
                    state.orderNotes,
                    state.currentUser,
                    state.defaultPaymentSource,
                    state.card
                )
            }

            // The empty view and the footer and scroll area always have opposite visibility. This
            // is applied for both cart types, even while loading.
            binding.emptyCheckoutView.isVisible = state.cart!!.isCartEmpty
            binding.checkoutFooter.root.isVisible = !state.cart!!.isCartEmpty
            binding.checkoutScrollView.isVisible = !state.cart!!.isCartEmpty

            if (!hasSentViewCheckoutEvent) {
                // gwpLoaded is true only when gifts with purchase are enabled and the cart is a
                // drop-ship cart that holds a gift item.
                val gwpLoaded = viewModel.shouldShowGWP() &&
                        state.cart is CSDropShipCart && (state.cart as CSDropShipCart).giftWithPurchaseItem != null
                viewModel.viewCheckoutEvent(source, gwpLoaded)
                hasSentViewCheckoutEvent = true
            }

            // Any error is shown once, the slider is reset so the shopper can retry, and the
            // message is logged to Embrace under the "error message" key.
            val error = state.error?.getContentIfNotHandled()
            if (error != null) {
                showErrorDialog(getString(R.string.checkout_error),
                    error,
                    { viewModel.resetPurchaseInProcess() })
                binding.checkoutFooter.checkoutSlideToUnlock.reset()

                Embrace.getInstance().logError(
                    EmbraceLogMessages.CheckoutError.message, mutableMapOf(
                        "error message" to error
                    )
                )
            }

            // A Sezzle approval link opens the Sezzle activity. A Klarna client secret starts
            // confirmation, and the PayPal flag opens Drop-in for the current cart.
            val link = state.sezzleApprovalLink?.getContentIfNotHandled()?.link
            if (link != null) {
                openSezzleActivityForResult(link)
            }

            val klarnaToken = state.klarnaToken?.getContentIfNotHandled()
            if (klarnaToken != null) {
                loadKlarnaRequest(klarnaToken)
            }

            if (state.startPaypalWindow?.getContentIfNotHandled() == true) {
                loadPayPalRequest(state.cart)
            }

            if (state.secondaryOfferResponse?.hasBeenHandled == false) {
                navigateToFragment(CheckoutFragmentDirections.checkoutFragmentToSecondaryOfferFragment())
            }

            if (state.completedSummary != null) {
                navigateToFragment(CheckoutFragmentDirections.checkoutFragmentToPostCheckoutFragment())
            }

            val buyRequest = state.sentBuyRequest?.getContentIfNotHandled()
            // Only a pair whose first value is true reacts. Any pending gift product is reported
            // with the pair's second value, and the cart reloads only while the fragment is
            // visible.
            if (buyRequest?.first == true) {
                state.gwpProduct?.getContentIfNotHandled()?.let { product ->
                    viewModel.addFreeGiftEvent(product, buyRequest.second)
                }
                if (this.isVisible) {
                    viewModel.loadCart()
                }
            }
        } else {
            // Without a cart the footer and scroll area are hidden, but the empty view keeps
            // whatever visibility it had.
            binding.checkoutFooter.root.hide()
            binding.checkoutScrollView.hide()
        }
    }

    /**
     * Fills the legacy summary, the free-shipping countdown, the delivery, contact and order-notes
     * rows, and the payment row from one cart snapshot.
     */
    private fun renderLegacyCart(cart: CSLegacyCart, storeBalance: Double, orderNotes: String?, currentUser: CSProfile?, defaultPaymentSource: String, card: CSCard?) = with(binding) {
        checkoutFooter.totalTextView.text = cart.finalAmount.doubleToPriceFormatString()

        checkoutOrderSummaryInfoItem.run {
            cart.checkoutMessage?.let { message ->
                itemCheckoutSummaryCheckoutMessage.show()
                itemCheckoutSummaryCheckoutMessage.text = message
            }

            itemCheckoutSummarySubtotalAmountText.text = cart.subTotal?.doubleToPriceFormatString()
            // A null shipping charge is shown as the literal text FREE rather than as a price.
            itemCheckoutSummaryShippingAmountText.text =
                cart.shippingCharged?.doubleToPriceFormatString() ?: "FREE"
            itemCheckoutSummaryTaxAmountText.text = cart.taxTotal.doubleToPriceFormatString()

            itemCheckoutSummaryGiftCardText.apply {
                setTextColor(viewModel.tintColor)
                paint.isUnderlineText = true
            }
            // A positive discount shows the applied coupon's name and the discount through the
            // negative-price string. For example, couponDiscount 5.0 fills that string with 5.0.
            // Otherwise the plain coupon label returns and the amount shows the discount formatted
            // as it is.
            if (cart.couponDiscount > 0) {
                itemCheckoutSummaryGiftCardText.text =
                    getString(R.string.shopping_cart_gift_coupon_applied, cart.coupon)
                itemCheckoutSummaryGiftCardAmountText.text =
                    getString(R.string.negative_price, cart.couponDiscount)
            } else {
                itemCheckoutSummaryGiftCardText.text =
                    getString(if (viewModel.isGuestMode) R.string.shopping_cart_store_coupon else R.string.shopping_cart_gift_coupon)
                itemCheckoutSummaryGiftCardAmountText.text =
                    cart.couponDiscount.doubleToPriceFormatString()
            }

            // A positive deducted balance means credit is applied, so the amount shows "-" plus
            // the formatted credit, underlined. With no positive deduction, the label offers the
            // whole store balance and the amount reads tap-to-apply.
            val storeCredit = cart.deducedBalance
            if (storeCredit != null && storeCredit > 0) {
                val storeCreditApplied =
                    SpannableString("-" + storeCredit.doubleToPriceFormatString())
                        .apply { setSpan(UnderlineSpan(), 0, length, 0) }
                itemCheckoutSummaryStoreCreditText.text =
                    getString(R.string.shopping_cart_store_credit)
                itemCheckoutSummaryStoreCreditAmountText.text =
                    storeCreditApplied
            } else {
                val storeCreditNotApplied =
                    SpannableString(getString(R.string.tap_to_apply))
                        .apply { setSpan(UnderlineSpan(), 0, length, 0) }
                itemCheckoutSummaryStoreCreditText.text =
                    getString(
                        R.string.shopping_cart_store_credit_value,
                        storeBalance.doubleToPriceFormatString()
                    )
                itemCheckoutSummaryStoreCreditAmountText.text =
                    storeCreditNotApplied
            }
        }

        // A deadline starts or keeps the countdown. With no deadline the banner is hidden and any
        // running timer is dropped.
        if (cart.freeShippingExpireTime != null) {
            createCountdownTimer(cart)
        } else {
            binding.checkoutTimeLeft.root.isVisible = false
            shippingTimer?.cancel()
            shippingTimer = null
        }

        binding.checkoutDeliveryInfoItem.apply {
            itemCheckoutInfoContentText.apply {
                // The address is written only when it is valid and has a street. Otherwise the row
                // keeps the text it already had.
                if (cart.address?.isValidAddress == true && cart.address?.street != null) {
                    this.text = cart.address?.addressString
                    setTypeface(binding.checkoutDeliveryInfoItem.itemCheckoutInfoContentText.typeface, Typeface.BOLD)
                }
            }
        }

        binding.checkoutOrderNotesInfoItem.setupOrderNotes(orderNotes)

        binding.checkoutDeliveryInfoItem.itemCheckoutInfoDescriptionText.setText(if (cart.isLocal) R.string.shopping_cart_pickup_at else R.string.ship_to)

        // The contact line is filled only when the first name, last name and email are all
        // present. Otherwise it is left as it was.
        currentUser?.run {
            if (firstName == null || email == null || lastName == null) {
                return@run
            }

            binding.checkoutContactInfoItem.itemCheckoutInfoContentText.text =
                format(
                    getString(R.string.contact_info_formatted_string),
                    firstName,
                    lastName,
                    email
                )
        }

        binding.checkoutPaymentInfoInfoItem.apply {
            // PayPal, Sezzle and Klarna show their own logo with the tint removed. Any other
            // source shows the credit-card icon with the card's brand and last four digits, or
            // tap-to-add when there is no card.
            when (defaultPaymentSource) {
                "PAYPAL" -> {
                    itemCheckoutInfoImage.setImageResource(R.drawable.icon_paypal)
                    itemCheckoutInfoImage.clearColorFilter()
                    itemCheckoutInfoContentText.text = getString(R.string.paypal)
                    itemCheckoutInfoContentText.setTypeface(itemCheckoutInfoContentText.typeface, Typeface.BOLD)
                }
                "SEZZLE" -> {
                    itemCheckoutInfoImage.setImageResource(R.drawable.ic_icon_sezzle)
                    itemCheckoutInfoImage.clearColorFilter()
                    itemCheckoutInfoContentText.text = getString(R.string.sezzle)
                    itemCheckoutInfoContentText.setTypeface(itemCheckoutInfoContentText.typeface, Typeface.BOLD)
                }
                "KLARNA" -> {
                    itemCheckoutInfoImage.setImageResource(R.drawable.ic_klarna)
                    itemCheckoutInfoImage.clearColorFilter()
                    itemCheckoutInfoContentText.text = getString(R.string.klarna)
                    itemCheckoutInfoContentText.setTypeface(itemCheckoutInfoContentText.typeface, Typeface.BOLD)
                }

                else -> {
                    itemCheckoutInfoImage.setImageResource(R.drawable.ic_credit_card)
                    itemCheckoutInfoContentText.text = if (card != null) {
                        getString(R.string.ending_in, card.brand, card.lastFour)
                    } else {
                        getString(R.string.tap_to_add)
                    }
                    itemCheckoutInfoContentText.setTypeface(itemCheckoutInfoContentText.typeface, Typeface.BOLD)
                }
            }
        }
    }

    /**
     * Blank notes count as none, so the row offers add instead of edit.
     */
    private fun ItemCheckoutOrderNotesBinding.setupOrderNotes(orderNotes: String?) {
        if (orderNotes != null && orderNotes.isNotBlank()) {
            itemCheckoutInfoContentText.text = orderNotes
            itemCheckoutInfoAddEditText.setText(R.string.edit)
        } else {
            itemCheckoutInfoContentText.setText(R.string.add_order_notes)
            itemCheckoutInfoAddEditText.setText(R.string.add)
        }
    }

    /**
     * The summary is only rebuilt when the footer does not already show this cart's formatted
     * final amount. The footer is written last, so a later cart with the same total skips
     * everything here, including the coupon, store credit and message rows.
     */
    private fun renderDropShipCart(cart: CSDropShipCart) {

        if (binding.checkoutFooter.totalTextView.text != cart.finalAmount.doubleToPriceFormatString()) {
            binding.checkoutOrderSummaryInfoItem.run {
                itemCheckoutSummaryGiftCardText.setOnClickListener {
                    viewModel.freshpaintService.clickGiftCardCoupon()
                    viewModel.currentState.cart?.let {
                        navigateToFragment(
                            CheckoutFragmentDirections.checkoutFragmentToCouponCodeFragment(
                                cart.coupon?.name
                            )
                        )
                    }
                }

                // In a live sale, the subtotal label is followed by the shipment-count text in
                // parentheses, and tapping the label or the amount opens the shopping cart.
                if (this@CheckoutFragment.activity is LiveSaleActivity) {
                    val subtotalText = SpannableStringBuilder(cart.subtotal.title).append(" (")
                    val underlineSpan = UnderlineSpan()
                    val underLinedTextStart = subtotalText.length
                    val styleSpan = StyleSpan(Typeface.BOLD)
                    val boldTextStart = subtotalText.length
                    val tintSpan = ForegroundColorSpan(viewModel.tintColor)
                    val tintedTextStart = subtotalText.length
                    subtotalText.append(resources.getQuantityString(R.plurals.shipment, cart.shipments.size, cart.shipments.size))
                    // All three spans start where the count text begins. They are
                    // inclusive-exclusive, so the closing parenthesis appended at the end falls
                    // outside them.
                    subtotalText.setSpan(tintSpan, tintedTextStart, subtotalText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    subtotalText.setSpan(styleSpan, boldTextStart, subtotalText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    subtotalText.setSpan(underlineSpan, underLinedTextStart, subtotalText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    itemCheckoutSummarySubtotalText.text = subtotalText.append(")")
                    itemCheckoutSummarySubtotalText.setOnClickListener {
                        navigateToFragment(CheckoutFragmentDirections.checkoutFragmentToShoppingCartFragment())
                    }
                    itemCheckoutSummarySubtotalAmountText.setOnClickListener {
                        navigateToFragment(CheckoutFragmentDirections.checkoutFragmentToShoppingCartFragment())
                    }
                }
                itemCheckoutSummarySubtotalAmountText.text = cart.subtotal.amountLabel
                itemCheckoutSummaryShippingAmountText.text = cart.shippingTotal.amountLabel
                itemCheckoutSummaryTaxAmountText.text = cart.tax.amountLabel

                // An applied coupon with a positive discount shows its name and label. With a
                // coupon but no positive discount, only the amount text is updated and the label
                // keeps its previous text.
                if (cart.coupon != null) {
                    if (cart.coupon.discount > 0) {
                        itemCheckoutSummaryGiftCardText.text =
                            getString(R.string.shopping_cart_gift_coupon_applied, cart.coupon.name)
                        itemCheckoutSummaryGiftCardAmountText.text = cart.coupon.label
                    } else {
                        itemCheckoutSummaryGiftCardAmountText.text =
                            cart.coupon.discount.doubleToPriceFormatString()
                    }
                } else {
                    itemCheckoutSummaryGiftCardText.text =
                        getString(if (viewModel.isGuestMode) R.string.shopping_cart_store_coupon else R.string.shopping_cart_gift_coupon)
                    itemCheckoutSummaryGiftCardAmountText.setText(R.string.zero_price)
                }

                // Applied credit takes precedence. Otherwise the customer's available credit is
                // offered with its action message. Otherwise both texts are emptied, which hides
                // both rows through the visibility lines below.
                if (cart.storeCreditApplied != null && cart.storeCreditApplied.amount > 0 && cart.storeCreditApplied.amountLabel != null) {
                    itemCheckoutSummaryStoreCreditText.text =
                        getString(R.string.shopping_cart_store_credit)
                    itemCheckoutSummaryStoreCreditAmountText.text =
                        cart.storeCreditApplied.amountLabel
                } else if (cart.customer.storeCredit != null && cart.customer.storeCredit.amount > 0 && cart.customer.storeCredit.amountLabel != null) {
                    itemCheckoutSummaryStoreCreditText.text =
                        getString(
                            R.string.shopping_cart_store_credit_value,
                            cart.customer.storeCredit.amountLabel
                        )
                    itemCheckoutSummaryStoreCreditAmountText.text =
                        cart.customer.storeCredit.actionMessage
                } else {
                    itemCheckoutSummaryStoreCreditText.text = ""
                    itemCheckoutSummaryStoreCreditAmountText.text = ""
                }
                itemCheckoutSummaryStoreCreditText.isVisible =
                    itemCheckoutSummaryStoreCreditText.text.isNotEmpty()
                itemCheckoutSummaryStoreCreditAmountText.isVisible =
                    itemCheckoutSummaryStoreCreditAmountText.text.isNotEmpty()

                // The checkout message row is shown only for a message that is not empty.
                itemCheckoutSummaryCheckoutMessage.text = cart.checkoutMessage
                itemCheckoutSummaryCheckoutMessage.isVisible =
                    !cart.checkoutMessage.isNullOrEmpty()
            }
            binding.checkoutFooter.totalTextView.text = cart.finalAmount.doubleToPriceFormatString()
        }
    }

    /**
     * The popup is anchored to the tapped image. Choosing any item deletes the order, and
     * returning false reports the click as not consumed.
     */
    fun onDeleteClicked(order: CSOrder, image: AppCompatImageView) {
        val menu = PopupMenu(requireContext(), image)
        menu.inflate(R.menu.menu_cart_context)
        menu.setOnMenuItemClickListener {
            viewModel.deleteOrder(order)
            return@setOnMenuItemClickListener false
        }
        menu.show()
    }

    /**
     * Applies only to drop-ship carts that have a gift item. A gift with variants opens the
     * selection screen, and any other gift is added to the cart directly.
     */
    fun onClaimClicked() {
        (viewModel.currentState.cart as? CSDropShipCart)?.let { cart ->

            cart.giftWithPurchaseItem?.let { item ->
                if (item.hasVariants) {
                    navigateToFragment(
                        CheckoutFragmentDirections.checkoutFragmentToGiftWithPurchaseSelectionFragment(
                            item.productId
                        )
                    )
                } else {
                    viewModel.addGWPToCart(item)
                }
            }
        }
    }

    private fun createCountdownTimer(cart: CSLegacyCart) {
        // The expiry is in epoch seconds and is converted to milliseconds of time left. For
        // example, an expiry 120 seconds from now gives 120000. A null expiry counts as 0, which
        // gives a negative value and takes the else branch.
        val countDownFromMilli =
            ((cart.freeShippingExpireTime ?: 0) - Instant.now().epochSecond) * 1000
        if (countDownFromMilli > 0) {
            // The banner is only shown or hidden while the fragment is visible. The timer is
            // managed either way.
            if (this.isVisible) {
                binding.checkoutTimeLeft.root.isVisible = true
            }
            // At most one timer runs at a time. Later renders with a new expiry do not restart a
            // running timer; onFinish, an expired or missing deadline or the view's end clears it.
            if (shippingTimer == null) {
                shippingTimer = CheckoutCountdownTimer(countDownFromMilli, this).start()
            }
        } else {
            if (this.isVisible) {
                binding.checkoutTimeLeft.root.isVisible = false
            }
            shippingTimer?.cancel()
            shippingTimer = null
        }
    }

    /**
     * Nothing happens without a cart or when completeKlarnaZeroPayment returns true. Otherwise a
     * Klarna payment method is confirmed with a billing address built from the country and the
     * cart email.
     */
    private fun loadKlarnaRequest(klarnaSecret: String) {
        val cart = viewModel.currentState.cart
        if (cart != null &&
            !viewModel.completeKlarnaZeroPayment()
        ) {
            val email = cart.email
            val billingAddress =
                Address.Builder().setCountry(cart.countryCode).build()
            val billingDetails = PaymentMethod.BillingDetails(billingAddress, email)
            // The customer name must contain a space and be at least 4 characters long. "Ann Lee"
            // passes, while "Ann" and "A B" show the name error and stop here.
            if (!cart.customerName.contains(" ") || cart.customerName.length < 4) {
                showNameError()
                return
            }
            // A non-blank first address line is preferred, and the street is used when that line
            // is missing or blank.
            val street = if (!cart.address?.lineOne.isNullOrBlank()) {
                cart.address?.lineOne
            } else {
                cart.address?.street
            }
            val shippingAddress = ConfirmPaymentIntentParams.Shipping(
                Address.Builder().setLine1(street)
                    .setLine2(cart.address?.lineTwo).setCity(cart.address?.city)
                    .setState(cart.address?.state).setPostalCode(cart.zip)
                    .setCountry(cart.countryCode).build(),
                cart.customerName
            )
            val params = PaymentMethodCreateParams.createKlarna(
                billingDetails = billingDetails
            )

            // A single local pickup shipment is sent without a shipping address
            var pickupOrder = false
            if (cart is CSDropShipCart) {
                run dropShipOrder@{
                    if (cart.shipments.size == 1 && cart.isLocalPickupSelected) {
                        pickupOrder = true
                        return@dropShipOrder
                    }
                }
            }
            val paymentIntentParams = ConfirmPaymentIntentParams
                .createWithPaymentMethodCreateParams(
                    paymentMethodCreateParams = params,
                    clientSecret = klarnaSecret,
                    shipping = if (pickupOrder) null else shippingAddress
                )
            // Without a launcher the request is only logged to Embrace. No dialog is shown and the
            // slider is not reset.
            if (paymentLauncher != null) {
                paymentLauncher?.confirm(paymentIntentParams)
            } else {
                Embrace.getInstance()
                    .logError("Attempting to launch Klarna without a payment launcher")
            }
        }
    }

    /**
     * Shows the name-required error, clears the in-process flag through the dialog's callback, and
     * resets the slider.
     */
    private fun showNameError() {
        showErrorDialog(getString(R.string.checkout_error),
            getString(R.string.purchase_name_required),
            { viewModel.resetPurchaseInProcess() })
        binding.checkoutFooter.checkoutSlideToUnlock.reset()
    }

    /**
     * A null cart does nothing. Locale.US keeps a dot as the decimal separator whatever the device
     * locale.
     */
    private fun loadPayPalRequest(cart: CSCart?) {
        cart?.let {
            // The amount is sent with two decimals. For example, 12.5 becomes "12.50".
            val paypalRequest = PayPalCheckoutRequest(String.format(Locale.US, "%.2f", cart.finalAmount))
            dropInRequest.payPalRequest = paypalRequest
            dropInClient.launchDropIn(dropInRequest)
        }
    }

    /**
     * The sheet is shown on the activity's fragment manager, where initView listens for the
     * SIGNED_IN result that rebuilds this page.
     */
    private fun showSignInSheetFragment() {
        val signInSheetFragment = SignInSheetFragment()
        signInSheetFragment.arguments = bundleOf("fromLocation" to "Checkout")
        activity?.let {
            signInSheetFragment.show(
                it.supportFragmentManager,
                "SignIn Sheet Fragment"
            )
        }
    }

    /**
     * Opens the product screen only when hosted by CheckoutActivity. In live sale or stories
     * hosts, product taps do nothing.
     */
    internal fun navigateToProduct(productId: Int, productName: String?, size: String?) {
        if (activity != null && activity is CheckoutActivity) {
            startActivity(
                ProductActivity.newInstance(
                    activity!!,
                    productId.toString(), productName, size, "Checkout"
                )
            )
        }
    }

    /**
     * The shipment's id and title are passed to the shipping-options screen.
     */
    internal fun navigateToShippingOptions(shipmentId: Int, shipmentTitle: String?) {
        navigateToFragment(
            CheckoutFragmentDirections.openShippingOptionsFragment(
                shipmentId = shipmentId,
                shipmentTitle = shipmentTitle
            )
        )
    }

    internal fun navigateToFragment(directions: NavDirections) {
        // Only from the bag itself: a render while leaving it must not navigate a second time.
        if (findNavController().currentDestination?.id == R.id.checkoutFragment) this.findNavController().navigate(directions)
    }

    /**
     * The PayPal nonce string finishes checkout. A result without a nonce changes nothing.
     */
    override fun onDropInSuccess(dropInResult: DropInResult) {
        dropInResult.paymentMethodNonce?.string?.let {
            viewModel.finishPayPalCheckout(it)
        }
    }

    /**
     * Any Drop-in failure shows its localized message under the PayPal-cancelled title, clears the
     * in-process flag through the dialog's callback, and resets the slider.
     */
    override fun onDropInFailure(error: Exception) {
        showErrorDialog(getString(R.string.paypal_cancelled), error.localizedMessage, { viewModel.resetPurchaseInProcess() })
        binding.checkoutFooter.checkoutSlideToUnlock.reset()
    }

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentCheckoutBinding {
        // The binding is inflated without attaching it to the container. The returned root becomes
        // the fragment's view.
        return FragmentCheckoutBinding.inflate(inflater, container, false)
    }
}
