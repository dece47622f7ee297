/*
 * Callers fill a Properties with the PropertiesExtensions helpers and pass it to one of these
 * extensions on the injected Freshpaint client; each one returns what track returns. The quoted
 * string, not the function name, is the event name that is recorded, so editing a string reports
 * the event under a new name.
 */
package com.solrito.commentsoldkit.modules.events

import io.freshpaint.android.Freshpaint
import io.freshpaint.android.Properties

// One function per analytics event: each tracks its event name with the given properties.

fun Freshpaint.addPaymentInfo(properties: Properties) = track("Add Payment Info", properties)

/**
 * Every event name here is Title Case with spaces and mirrors its function name split at the
 * capitals, as addProduct sends "Add Product". clearFilter is the only exception.
 */
fun Freshpaint.addProduct(properties: Properties) = track("Add Product", properties)

fun Freshpaint.addSecondaryOffer(properties: Properties) = track("Add Secondary Offer", properties)

/**
 * Pairs with removeFromWaitlist. The name only says add or remove, so which product is meant comes
 * from properties such as addProductId.
 */
fun Freshpaint.addToWaitlist(properties: Properties) = track("Add To Waitlist", properties)

/**
 * Where the app was opened from goes in the properties, for instance through addAppOpenLocation or
 * addDeeplinkUrl.
 */
fun Freshpaint.appOpen(properties: Properties) = track("App Open", properties)

/**
 * Gift card coupons have three events: clickGiftCardCoupon, this apply and removeGiftCardCoupon.
 * addCouponName can name the coupon.
 */
fun Freshpaint.applyGiftCardCoupon(properties: Properties) = track("Apply Gift Card Coupon", properties)

/**
 * The exception to the naming rule: the function is singular but the event is the plural "Clear
 * Filters", so lookups by event name must use the plural.
 */
fun Freshpaint.clearFilter(properties: Properties) = track("Clear Filters", properties)

fun Freshpaint.clickForgotPassword(properties: Properties) = track("Click Forgot Password", properties)

fun Freshpaint.clickGiftCardCoupon(properties: Properties) = track("Click Gift Card Coupon", properties)

fun Freshpaint.clickThirdPartySignIn(properties: Properties) = track("Click Third Party Sign In", properties)

fun Freshpaint.commentLive(properties: Properties) = track("Comment Live", properties)

fun Freshpaint.continueAsGuest(properties: Properties) = track("Continue As Guest", properties)

fun Freshpaint.createAccount(properties: Properties) = track("Create Account", properties)

/**
 * Enable and disable are two separate events rather than one event with a state flag; the screen
 * can be added through addFilterLocation.
 */
fun Freshpaint.disableFilter(properties: Properties) = track("Disable Filter", properties)

fun Freshpaint.enableFilter(properties: Properties) = track("Enable Filter", properties)

fun Freshpaint.enterEmailLogin(properties: Properties) = track("Enter Email Login", properties)

fun Freshpaint.notificationPromptSelection(properties: Properties) = track("Notification Prompt Selection", properties)

fun Freshpaint.notificationSystemSelection(properties: Properties) = track("Notification System Selection", properties)

/**
 * Amounts are carried by properties such as addTotal, addTax, addShipping and addProducts, not by
 * this call.
 */
fun Freshpaint.placeOrder(properties: Properties) = track("Place Order", properties)

fun Freshpaint.removeFromWaitlist(properties: Properties) = track("Remove From Waitlist", properties)

fun Freshpaint.removeGiftCardCoupon(properties: Properties) = track("Remove Gift Card Coupon", properties)

fun Freshpaint.removeProduct(properties: Properties) = track("Remove Product", properties)

fun Freshpaint.saveContactInfo(properties: Properties) = track("Save Contact Info", properties)

fun Freshpaint.saveOrderNotes(properties: Properties) = track("Save Order Notes", properties)

fun Freshpaint.saveShippingInfo(properties: Properties) = track("Save Shipping Info", properties)

/**
 * Search details such as addQuery and addResultCount travel in the properties.
 */
fun Freshpaint.search(properties: Properties) = track("Search", properties)

fun Freshpaint.selectVariant(properties: Properties) = track("Select Variant", properties)

fun Freshpaint.signIn(properties: Properties) = track("Sign In", properties)

fun Freshpaint.startLive(properties: Properties) = track("Start Live", properties)

/**
 * Only tracks an event named "Start Session"; nothing here starts or resets a session in the
 * client.
 */
fun Freshpaint.startSession(properties: Properties) = track("Start Session", properties)

/**
 * The processor can be set with addPaymentProcessor, which sends a PaymentMethod value.
 */
fun Freshpaint.updatePaymentProcessor(properties: Properties) = track("Update Payment Processor", properties)

fun Freshpaint.viewCategory(properties: Properties) = track("View Category", properties)

fun Freshpaint.viewCheckout(properties: Properties) = track("View Checkout", properties)

fun Freshpaint.viewCollection(properties: Properties) = track("View Collection", properties)

fun Freshpaint.viewContactInfo(properties: Properties) = track("View Contact Info", properties)

fun Freshpaint.viewExternalLink(properties: Properties) = track("View External Link", properties)

fun Freshpaint.viewFilters(properties: Properties) = track("View Filters", properties)

/**
 * viewLive and startLive are separate events; addStreamStatusLive or addStreamStatusReplay can
 * tell a live stream from a replay.
 */
fun Freshpaint.viewLive(properties: Properties) = track("View Live", properties)

fun Freshpaint.viewLoginModal(properties: Properties) = track("View Login Modal", properties)

fun Freshpaint.viewMyFeed(properties: Properties) = track("View My Feed", properties)

fun Freshpaint.viewNotificationsPrompt(properties: Properties) = track("View Notifications Prompt", properties)

fun Freshpaint.viewNotificationsSystem(properties: Properties) = track("View Notifications System", properties)

fun Freshpaint.viewOrderConfirmationPage(properties: Properties) = track("View Order Confirmation Page", properties)

fun Freshpaint.viewOrderNotes(properties: Properties) = track("View Order Notes", properties)

fun Freshpaint.viewPassword(properties: Properties) = track("View Password", properties)

fun Freshpaint.viewPaymentInfo(properties: Properties) = track("View Payment Info", properties)

fun Freshpaint.viewProduct(properties: Properties) = track("View Product", properties)

fun Freshpaint.viewSearch(properties: Properties) = track("View Search", properties)

fun Freshpaint.viewSecondaryOffer(properties: Properties) = track("View Secondary Offer", properties)

fun Freshpaint.viewShippingInfo(properties: Properties) = track("View Shipping Info", properties)

fun Freshpaint.viewShopMenu(properties: Properties) = track("View Shop Menu", properties)

fun Freshpaint.viewStories(properties: Properties) = track("View Stories", properties)

/**
 * Viewing a web view and acting in it are separate events; addWebviewLocation, addWebviewUrl and
 * addActionUrl can describe both.
 */
fun Freshpaint.viewWebview(properties: Properties) = track("View Webview", properties)

fun Freshpaint.webviewAction(properties: Properties) = track("Webview Action", properties)
