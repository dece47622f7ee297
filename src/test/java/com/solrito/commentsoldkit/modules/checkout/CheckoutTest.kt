/*
 * Runs the bag and checkout end to end under Robolectric, with CheckoutActivity built on a Hilt
 * test application and BackendServer answering its HTTP calls at the URL put in the "server.url"
 * system property. Each test arranges server state over plain HTTP and then opens the activity. It
 * drives whichever fragment is last in the nav host by clicking its views, polling with a
 * waitUntil that advances the main looper between checks. start has to finish loading the app
 * config before open, and stopServer clears the property after each test. Results are checked on
 * screen, in server.orders and in the Freshpaint calls recorded.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.braintreepayments.api.ClientTokenCallback
import com.braintreepayments.api.DropInClient
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.checkout.contactform.ContactFormFragment
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSAppConfig
import com.solrito.commentsoldkit.entities.CSPayPalToken
import com.solrito.commentsoldkit.modules.checkout.adapter.dropship.DropShipOrderAdapter
import com.google.gson.JsonParser
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.stripe.android.PaymentConfiguration
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import dagger.hilt.components.SingletonComponent
import io.freshpaint.android.Freshpaint
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

/** The bag and checkout through CheckoutActivity and its screens, against the backend stand-in. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class CheckoutTest {

    /**
     * An entry point into the singleton component, so the test reads and writes the same
     * DataStorage, Freshpaint and settings objects the activity gets injected.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Deps {
        fun dataStorage(): DataStorage
        fun freshpaint(): Freshpaint
        fun settingsManager(): CSSettingsManager
    }

    @get:Rule
    val hiltRule = HiltAndroidRule(this)

    private lateinit var server: BackendServer
    private lateinit var controller: ActivityController<CheckoutActivity>
    /**
     * Reads through controller, so after each open() it is the newest activity, not one from an
     * earlier purchase.
     */
    private val activity: CheckoutActivity get() = controller.get()

    private val app get() = RuntimeEnvironment.getApplication()
    private val deps get() = EntryPointAccessors.fromApplication(app, Deps::class.java)

    @Before
    fun startServer() = start(BackendServer(0))

    private fun start(backend: BackendServer) {
        server = backend
        // Set before the config load so that this load and every later app request go to this
        // server.
        System.setProperty("server.url", server.url())
        // The app config, as the app loads it at start.
        var loaded = false
        // loadAppConfig answers asynchronously. The callback flips loaded, and waitUntil pumps the
        // looper until it does. onError does nothing, so a failed load shows up as the "timed out"
        // assertion.
        deps.settingsManager().loadAppConfig(object : CSCallback<CSAppConfig> {
            override fun onSuccess(obj: CSAppConfig) {
                loaded = true
            }

            override fun onError(t: Throwable) {}
        })
        waitUntil { loaded }
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("server.url")
    }

    /**
     * Stores a customer jwt under "jwt". It must run before open() so that the bag loads as that
     * signed-in customer.
     */
    private fun signIn() = deps.dataStorage().setString("jwt", "jwt-customer-501")

    /**
     * Talks to the server directly, outside the app, to arrange or inspect state, and returns the
     * whole response body. An error status makes inputStream throw, which fails the test.
     */
    private fun http(method: String, path: String, body: String? = null): String {
        val connection = URL(server.url() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // doOutput has to be set before outputStream is used. A request without a body is sent
        // without it.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().readText()
    }

    private fun addToBag(productId: Int, variantId: Int) {
        // Both ids go into the JSON body as strings.
        http("POST", "cart/items", """{"productId": "$productId", "variantId": "$variantId"}""")
    }

    private fun open() {
        val intent = Intent(app, CheckoutActivity::class.java).putExtra("coming_from", CSTransitionSource.HOME)
        // setup() takes the activity through create, start and resume. Each call replaces
        // controller, which is why a test can reopen the bag after a purchase has finished the
        // last one.
        controller = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup()
        // Waits for a cart to be present and loading to be over, so the bag's views are bound
        // before any clicks.
        waitUntil { !checkout().viewModel.currentState.isLoading && checkout().viewModel.currentState.cart != null }
    }

    /**
     * After each navigation the new destination is the last child fragment, so this always returns
     * the screen on top.
     */
    private fun screen(): Fragment = (activity.supportFragmentManager.findFragmentById(R.id.checkout_nav_host) as NavHostFragment)
        .childFragmentManager.fragments.last()

    /**
     * The cast throws on any other screen, so callers wait for CheckoutFragment before using it.
     */
    private fun checkout() = screen() as CheckoutFragment

    private fun waitUntil(condition: () -> Boolean) {
        // Ten seconds of real time in all. Each pass idles the main looper by 20 ms of simulated
        // time, running posted work and due timers, then sleeps 10 ms so background network
        // threads can make progress.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun text(view: View) = (view as TextView).text.toString()

    private fun dialogMessage(): String {
        // Waits for the newest dialog to be a showing AlertDialog. Tapping positive afterwards
        // dismisses it, so a later call has to wait for a fresh dialog.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = text(dialog.findViewById(android.R.id.message)!!)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return message
    }

    private fun slideToPay() {
        // Resetting to 0 first makes the move to 100 a real change, so the slider reacts even if
        // an earlier attempt left it at 100.
        checkout().binding.checkoutFooter.checkoutSlideToUnlock.progress = 0
        checkout().binding.checkoutFooter.checkoutSlideToUnlock.progress = 100
    }

    /**
     * Looks the id up in the current screen's view. The !! fails when that screen has no such
     * view.
     */
    private fun type(id: Int, value: String) = screen().requireView().findViewById<EditText>(id)!!.setText(value)

    private fun click(id: Int) = screen().requireView().findViewById<View>(id)!!.performClick()

    /** Ship to: saves an address and waits for the bag to show it. */
    private fun shipToElmStreet() {
        // Opens the address screen from the delivery row and fills line one, city and state. It
        // waits both for the return to the bag and for the row to show the three parts joined by
        // commas.
        checkout().binding.checkoutDeliveryInfoItem.root.performClick()
        waitUntil { screen() is AddressChangeFragment }
        type(R.id.address_line_one_edit_text, "9 Elm Street")
        type(R.id.address_city_edit_text, "Bangor")
        type(R.id.address_state_edit_text, "ME")
        click(R.id.address_save_button)
        waitUntil { screen() is CheckoutFragment && text(checkout().binding.checkoutDeliveryInfoItem.itemCheckoutInfoContentText) == "9 Elm Street, Bangor, ME" }
    }

    /**
     * Counts Track calls with that event name in the received list, over everything this test has
     * done so far.
     */
    private fun tracked(event: String) = deps.freshpaint().received.count { it is Freshpaint.Call.Track && it.event == event }

    @Test
    fun bagShowsTheCartAndEditsIt() {
        signIn()
        // Both items are added on the server before open(), so the bag's first load already holds
        // two rows.
        addToBag(101, 10101)
        addToBag(104, 10401)
        open()
        val binding = checkout().binding
        waitUntil { binding.checkoutRecyclerView.adapter?.itemCount == 2 }
        assertEquals("Jamie Rivera\njamie@example.com", text(binding.checkoutContactInfoItem.itemCheckoutInfoContentText))
        assertEquals("Visa ending in 4242", text(binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoContentText))
        // The first item opened a 30-minute free-shipping window.
        assertEquals(View.VISIBLE, binding.checkoutTimeLeft.root.visibility)
        // Either 29 or 30 minutes is accepted, because a minute boundary may pass between adding
        // the first item and rendering the timer.
        assertTrue(text(binding.checkoutTimeLeft.checkoutTimerTextView).matches(Regex("Free shipping ends in (29|30):\\d\\d")))
        assertEquals("FREE", text(binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryShippingAmountText))

        // Store credit: apply, then clear.
        val summary = binding.checkoutOrderSummaryInfoItem
        // The dollar sign is escaped in the Kotlin template. $15.00 is the credit the signed-in
        // customer has.
        assertEquals("Store credit (\$15.00 available)", text(summary.itemCheckoutSummaryStoreCreditText))
        // The credit text toggles: the first tap applies the full -$15.00, and the second clears
        // it back to "Tap to apply".
        summary.itemCheckoutSummaryStoreCreditText.performClick()
        waitUntil { text(summary.itemCheckoutSummaryStoreCreditAmountText) == "-\$15.00" }
        summary.itemCheckoutSummaryStoreCreditText.performClick()
        waitUntil { text(summary.itemCheckoutSummaryStoreCreditAmountText) == "Tap to apply" }

        // Delete an item through its menu.
        binding.checkoutRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<Button>(R.id.item_checkout_product_remove_button)!!.performClick()
        // The remove button opens a popup menu. Its ListView is found by walking the popup's view
        // tree, and position 0 is taken as the delete option.
        val menu = findListView(shadowOf(app).latestPopupWindow.contentView)
        menu.performItemClick(null, 0, 0)
        waitUntil { binding.checkoutRecyclerView.adapter?.itemCount == 1 }
        // Exactly one "Remove Product" event, so deleting tracks once per item.
        assertEquals(1, tracked("Remove Product"))

        // A coupon the server refuses shows its message; a good one is applied.
        summary.itemCheckoutSummaryGiftCardText.performClick()
        // The gift card row opens the coupon screen. The refused code's dialog is dismissed by
        // dialogMessage, leaving the screen open for the second code.
        waitUntil { screen() is CouponCodeFragment }
        type(R.id.coupon_code_edit_text, "BOGUS")
        click(R.id.coupon_code_apply_button)
        assertEquals("The coupon code BOGUS is not valid", dialogMessage())
        type(R.id.coupon_code_edit_text, "SAVE10")
        click(R.id.coupon_code_apply_button)
        waitUntil { screen() is CheckoutFragment && text(checkout().binding.checkoutOrderSummaryInfoItem.itemCheckoutSummaryGiftCardText) == "Coupon SAVE10" }

        // Order notes.
        checkout().binding.checkoutOrderNotesInfoItem.root.performClick()
        // Saving the note returns to the bag, which then shows the note text in its row.
        waitUntil { screen() is OrderNotesFragment }
        type(R.id.order_notes_edit_text, "Leave at the door")
        click(R.id.order_notes_save_button)
        waitUntil { screen() is CheckoutFragment && text(checkout().binding.checkoutOrderNotesInfoItem.itemCheckoutInfoContentText) == "Leave at the door" }

        // Delete a card, then choose the other.
        checkout().binding.checkoutPaymentInfoInfoItem.root.performClick()
        // Two saved cards are listed. Deleting the first leaves one, and tapping its radio both
        // selects it and returns to the bag showing it.
        waitUntil { screen() is ChangePaymentInfoFragment }
        val cards = (screen() as ChangePaymentInfoFragment).binding.changePaymentInfoCards
        waitUntil { cards.childCount == 2 }
        cards.getChildAt(0).findViewById<View>(R.id.item_payment_card_delete_button)!!.performClick()
        waitUntil { cards.childCount == 1 }
        cards.getChildAt(0).findViewById<View>(R.id.item_payment_card_radio)!!.performClick()
        waitUntil { screen() is CheckoutFragment && text(checkout().binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoContentText) == "Mastercard ending in 4444" }
    }

    /**
     * Depth-first search. A leaf that is not a ListView fails the ViewGroup cast, and runCatching
     * turns that into null. firstNotNullOf throws if no child yields a list.
     */
    private fun findListView(view: View): ListView =
        view as? ListView ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { findListView(view.getChildAt(it)) }.getOrNull() }

    @Test
    fun cardCheckoutWithAndWithoutTheSecondaryOffer() {
        signIn()
        addToBag(103, 10301)
        open()
        // Makes the server accept the next card charge. The third purchase below runs without this
        // call and is refused.
        server.acceptNextCardPayment()
        slideToPay()
        // A card payment offers the secondary offer first; declining pays for the bag alone.
        waitUntil { screen() is SecondaryOfferFragment }
        click(R.id.ignore_offer_button)
        waitUntil { screen() is PostCheckoutFragment }
        // One order of kind "card". The cart count then reads 0, so the purchase emptied the bag.
        assertEquals(1, server.orders.size)
        assertEquals("card", server.orders[0].get("paymentKind").asString)
        assertEquals("""{"count":0}""", http("GET", "cart/count"))
        assertEquals(1, tracked("Place Order"))
        click(R.id.post_checkout_continue_button)
        // Continue on the post-checkout screen finishes the activity, which is why each later
        // purchase calls open() again.
        assertTrue(activity.isFinishing)

        // Taking the offer adds its product, in the size chosen.
        addToBag(103, 10304)
        // A new activity with a fresh bag holding another variant of product 103.
        open()
        server.acceptNextCardPayment()
        slideToPay()
        waitUntil { screen() is SecondaryOfferFragment }
        // The offer's variant picker is its only child fragment. Checking the first color and
        // size, then moving the slider to 100, takes the offer.
        val variants = screen().childFragmentManager.fragments.single().requireView()
        val sizes = variants.findViewById<RadioGroup>(R.id.product_variants_sizes)!!
        val colors = variants.findViewById<RadioGroup>(R.id.product_variants_colors)!!
        (colors.getChildAt(0) as RadioButton).isChecked = true
        (sizes.getChildAt(0) as RadioButton).isChecked = true
        (screen() as SecondaryOfferFragment).binding.addItemSlider.progress = 100
        waitUntil { screen() is PostCheckoutFragment }
        // The second order holds two products: the bag's item plus the offer's.
        assertEquals(2, server.orders[1].getAsJsonArray("products").size())

        // Without the test's call the stand-in declines the card, and no order is placed.
        addToBag(103, 10301)
        // No acceptNextCardPayment this time, so the charge made after the offer is declined is
        // refused.
        open()
        slideToPay()
        waitUntil { screen() is SecondaryOfferFragment }
        click(R.id.ignore_offer_button)
        assertEquals("Your purchase could not be completed", dialogMessage())
        // The rebuilt bag stays, its slider back at its start, and runs no checkout by itself.
        waitUntil { screen() is CheckoutFragment && !checkout().viewModel.currentState.isLoading }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen() is CheckoutFragment)
        assertEquals(0, checkout().binding.checkoutFooter.checkoutSlideToUnlock.progress)
        assertEquals(2, server.orders.size)
    }

    @Test
    fun payPalKlarnaAndSezzleStopUnpaidThenPay() {
        // A PayPal token answer without its client token fails the Drop-in instead of leaving it waiting.
        var tokenFailure: Exception? = null
        // getPayPalTokenCallback wraps the given callback. Feeding it a CSPayPalToken built with
        // no arguments has to reach onFailure, not onSuccess.
        getPayPalTokenCallback(object : ClientTokenCallback {
            override fun onSuccess(clientToken: String) {}

            override fun onFailure(error: Exception) {
                tokenFailure = error
            }
        }).onSuccess(CSPayPalToken())
        assertTrue(tokenFailure != null)

        // PaymentConfiguration.init sets the publishable key that Stripe's payment classes read.
        // It is done before any Klarna payment.
        PaymentConfiguration.init(app, "pk_test_standin")
        signIn()

        // Adds product 107 and opens the bag, then picks a payment method by button on the payment
        // screen and waits for the bag to settle again. Each call uses a new activity.
        fun payWith(button: Int) {
            addToBag(107, 10701)
            open()
            checkout().binding.checkoutPaymentInfoInfoItem.root.performClick()
            waitUntil { screen() is ChangePaymentInfoFragment }
            click(button)
            waitUntil { screen() is CheckoutFragment && !checkout().viewModel.currentState.isLoading }
        }

        payWith(R.id.change_payment_info_paypal_button)
        // The payment row now names the chosen method.
        assertEquals("PayPal", text(checkout().binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoContentText))
        slideToPay()
        // With nothing queued, the Drop-in ends as cancelled and its message appears.
        // payNextDropIn queues a nonce so that the next slide completes with it.
        assertEquals("User canceled DropIn.", dialogMessage())
        DropInClient.payNextDropIn("paypal-nonce")
        slideToPay()
        waitUntil { screen() is PostCheckoutFragment }
        click(R.id.post_checkout_continue_button)
        assertEquals("paypal", server.orders.last().get("paymentKind").asString)

        payWith(R.id.change_payment_info_klarna_button)
        slideToPay()
        assertEquals("The Klarna payment was cancelled", dialogMessage())
        // Same pattern for Klarna: the first slide is cancelled, and completeNextPayment makes the
        // next one go through.
        PaymentLauncher.completeNextPayment()
        slideToPay()
        waitUntil { screen() is PostCheckoutFragment }
        click(R.id.post_checkout_continue_button)
        assertEquals("klarna", server.orders.last().get("paymentKind").asString)

        payWith(R.id.change_payment_info_sezzle_button)
        slideToPay()
        // The Sezzle slide starts CheckoutSezzleActivity for a result. Replying with
        // RESULT_CANCELED ends purchaseInProcess and places no order, so the count stays at 2.
        val sezzle = waitForSezzle()
        shadowOf(activity).receiveResult(sezzle, Activity.RESULT_CANCELED, null)
        waitUntil { !checkout().viewModel.currentState.purchaseInProcess }
        assertEquals(2, server.orders.size)
        slideToPay()
        val approval = waitForSezzle()
        // The reference is the text after "reference=" in the approval link. It is sent back as
        // "SEZZLE_REF_LINK" with RESULT_OK to complete the order.
        val reference = approval.getStringExtra("SEZZLE_APPROVAL_LINK")!!.substringAfter("reference=")
        shadowOf(activity).receiveResult(approval, Activity.RESULT_OK, Intent().putExtra("SEZZLE_REF_LINK", reference))
        waitUntil { screen() is PostCheckoutFragment }
        assertEquals("sezzle", server.orders.last().get("paymentKind").asString)
    }

    @Test
    fun aNewShopperChecksOutAsAGuest() {
        // A fresh install: no jwt and no guest token; the bag fetches a guest token first.
        addToBag(105, 10501)
        // No signIn here, so opening the bag first obtains a guest token and stores it under
        // "guest_jwt".
        open()
        val guestToken = deps.dataStorage().getString("guest_jwt")
        assertTrue(guestToken.startsWith("guest-jwt-"))
        waitUntil { checkout().binding.checkoutRecyclerView.adapter?.itemCount == 1 }
        // With no contact saved, the guest's contact row reads "Tap to add".
        assertEquals("Tap to add", text(checkout().binding.checkoutContactInfoItem.itemCheckoutInfoContentText))
        checkout().binding.checkoutHaveAccountButton.performClick()
        // The have-account button shows the sign-in sheet, found by its fragment tag.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("SignIn Sheet Fragment") != null }

        // An email that has an account offers sign-in; a new one is saved as the guest's own.
        checkout().binding.checkoutContactInfoItem.root.performClick()
        // The contact form checks the email with the server. An address that already has an
        // account gets the sign-in dialog and is not saved, while a new one is saved as the
        // guest's contact.
        waitUntil { screen() is ContactFormFragment }
        type(R.id.contact_form_first_input_edit_text, "Sam")
        type(R.id.contact_form_last_input_edit_text, "Lee")
        type(R.id.contact_form_email_input_edit_text, "jamie@example.com")
        click(R.id.contact_form_save_button)
        assertEquals("An account already uses this email. Sign in to use it.", dialogMessage())
        type(R.id.contact_form_email_input_edit_text, "sam@example.com")
        click(R.id.contact_form_save_button)
        waitUntil { screen() is CheckoutFragment && text(checkout().binding.checkoutContactInfoItem.itemCheckoutInfoContentText) == "Sam Lee\nsam@example.com" }

        // The guest has no address and no saved cards of the customer's.
        shipToElmStreet()
        // The guest's card list is empty even though the signed-in customer has saved cards.
        checkout().binding.checkoutPaymentInfoInfoItem.root.performClick()
        waitUntil { screen() is ChangePaymentInfoFragment && !(screen() as ChangePaymentInfoFragment).viewModel.currentState.isLoading }
        assertEquals(0, (screen() as ChangePaymentInfoFragment).binding.changePaymentInfoCards.childCount)
        // PayPal is chosen so the purchase can go through a queued Drop-in nonce.
        click(R.id.change_payment_info_paypal_button)
        waitUntil { screen() is CheckoutFragment && !checkout().viewModel.currentState.isLoading }

        // After a guest's purchase the guest token is renewed and the payment choice reset.
        DropInClient.payNextDropIn("paypal-nonce")
        // After the guest's order, guest_jwt is replaced with a new value of the same prefix, and
        // "DEFAULT_SOURCE" is reset to "notSet".
        slideToPay()
        waitUntil { screen() is PostCheckoutFragment }
        assertEquals("paypal", server.orders.single().get("paymentKind").asString)
        waitUntil { deps.dataStorage().getString("guest_jwt") != guestToken }
        assertTrue(deps.dataStorage().getString("guest_jwt").startsWith("guest-jwt-"))
        assertEquals("notSet", deps.dataStorage().getString("DEFAULT_SOURCE"))
    }

    @Test
    fun slideToPayNamesWhatIsMissing() {
        // A customer with no address and no cards, in a shop without PayPal.
        val data = com.google.gson.JsonParser.parseString(Files.readString(java.nio.file.Path.of(System.getProperty("stubs.data")))).asJsonObject
        // The data file named by the "stubs.data" property is copied into a temporary file after
        // three changes: the user's address is nulled, the cards are emptied and "paypal_enabled"
        // is turned off.
        data.getAsJsonObject("user").add("address", com.google.gson.JsonNull.INSTANCE)
        data.add("cards", com.google.gson.JsonArray())
        data.getAsJsonObject("appConfig").addProperty("paypal_enabled", false)
        val file = Files.createTempFile("data", ".json")
        Files.writeString(file, data.toString())
        val port = server.port()
        // Restarts the server on the same port with the edited file. start stores it and reloads
        // the app config from it.
        server.stop()
        start(BackendServer(port, file))
        signIn()
        addToBag(108, 10801)
        open()

        // The missing address is reported first. Once it is set, the next slide reports the
        // missing payment method.
        slideToPay()
        assertEquals("Please add a shipping address", dialogMessage())
        shipToElmStreet()

        slideToPay()
        assertEquals("Please add a payment method", dialogMessage())
        // Neither refused slide places an order.
        assertEquals(0, server.orders.size)
    }

    @Test
    fun dropShipBagWithGiftWithPurchase() {
        signIn()
        // Both feature flag overrides are strings in dataStorage. They switch the bag to its
        // drop-ship list and enable the gift with purchase.
        deps.dataStorage().setString("feature_flag_checkout_type", "true")
        deps.dataStorage().setString("feature_flag_gwp_override", "true")
        // With an empty cart the empty view shows. The activity is finished before the bag is
        // reopened with items.
        open()
        assertEquals(View.VISIBLE, checkout().binding.emptyCheckoutView.visibility)
        activity.finish()

        addToBag(101, 10101)
        addToBag(104, 10401)
        open()
        val list = checkout().binding.checkoutDropShipRecyclerView
        // Contact, address, payment, notes, the gift, and one row per shipment.
        waitUntil { list.adapter?.itemCount == 7 }
        // The seven rows are five fixed rows and one per shipment, so position 5 is the first of
        // the two shipments.
        val shipment = list.findViewHolderForAdapterPosition(5)!!.itemView
        assertEquals("Shipment 1 of 2", text(shipment.findViewById(R.id.item_drop_ship_shipment_title_text)!!))
        assertEquals(View.VISIBLE, shipment.findViewById<View>(R.id.item_drop_ship_shipment_free_shipping_text)!!.visibility)
        // When the free-shipping window ends, the shipment shows its regular shipping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        // 31 simulated minutes pass the 30-minute window, so the free-shipping text hides and the
        // shipment shows where it ships from.
        assertEquals(View.GONE, shipment.findViewById<View>(R.id.item_drop_ship_shipment_free_shipping_text)!!.visibility)
        assertEquals("Ships from Main warehouse", text(shipment.findViewById(R.id.item_drop_ship_shipment_type_text)!!))

        // The bag changed elsewhere (the tee swapped for its shipper's skirt); back in the app, it shows it.
        val tee = JsonParser.parseString(http("GET", "cart")).asJsonObject.getAsJsonArray("products")[1].asJsonObject.get("cartID").asInt
        // products[1] is taken as the tee. Its cartID is the key the DELETE path needs.
        http("DELETE", "cart/items/$tee")
        addToBag(106, 10601)
        // Pausing and resuming makes the bag pick up the server's changed cart, which the wait
        // below confirms.
        controller.pause().resume()
        // Row 6 must be scrolled into view, since findViewHolderForAdapterPosition returns null
        // for rows that are not bound.
        list.scrollToPosition(6)
        waitUntil {
            // The second shipment's inner list now holds only product 106.
            val products = list.findViewHolderForAdapterPosition(6)?.itemView?.findViewById<RecyclerView>(R.id.item_drop_ship_shipment_product_list)
            (products?.adapter as? DropShipOrderAdapter)?.currentList?.map { it.productID } == listOf(106)
        }

        // Position 4 is the gift row. Its claim button opens the selection screen, whose variant
        // picker arrives as a child fragment.
        list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.gwp_claim_button)!!.performClick()
        waitUntil { screen() is GiftWithPurchaseSelectionFragment && screen().childFragmentManager.fragments.isNotEmpty() }
        val variants = screen().childFragmentManager.fragments.single().requireView()
        (variants.findViewById<RadioGroup>(R.id.product_variants_colors)!!.getChildAt(0) as RadioButton).isChecked = true
        (variants.findViewById<RadioGroup>(R.id.product_variants_sizes)!!.getChildAt(0) as RadioButton).isChecked = true
        // Idles so the radio selections are handled before the slider commits the gift.
        shadowOf(Looper.getMainLooper()).idle()
        (screen() as GiftWithPurchaseSelectionFragment).binding.addItemSlider.progress = 100
        // The gift row drops out of the list (seven rows become six), the cart count reaches 3,
        // and one "Add Product" event is tracked.
        waitUntil { screen() is CheckoutFragment && checkout().binding.checkoutDropShipRecyclerView.adapter?.itemCount == 6 }
        assertEquals("""{"count":3}""", http("GET", "cart/count"))
        assertEquals(1, tracked("Add Product"))
    }

    private fun waitForSezzle(): Intent {
        var intent: Intent? = null
        waitUntil {
            // Taking the next started-for-result intent also consumes it, so a second call waits
            // for a new launch.
            intent = shadowOf(activity).nextStartedActivityForResult?.intent
            intent != null
        }
        // Checks that the launch targets CheckoutSezzleActivity. The intent is returned so the
        // test can answer it with receiveResult.
        assertEquals(CheckoutSezzleActivity::class.java.name, intent!!.component!!.className)
        return intent!!
    }
}
