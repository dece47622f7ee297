/*
 * Callers apply several of these helpers to one Properties and hand it to a FreshpaintEvents
 * function such as placeOrder. Keys are fixed only here, so helpers that write the same key leave
 * a single value on the map. Values pass through with their own type (String, Boolean, Int, Double
 * or Map), and the enum helpers send the enum's value string.
 */
package com.solrito.commentsoldkit.modules.events

import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.utils.Destination
import io.freshpaint.android.Properties

// Each function puts one property on an analytics event, under a snake_case key.

fun Properties.addActionShow() = putValue("action", "show")

/**
 * Shares the action key with addActionShow, so one Properties holds only the value from the later
 * call.
 */
fun Properties.addActionHide() = putValue("action", "hide")

fun Properties.addContinueGuestButton() = putValue("continue_guest", "button")

/**
 * Shares continue_guest with addContinueGuestButton; the value is the literal "button" or "exit".
 */
fun Properties.addContinueGuestExit() = putValue("continue_guest", "exit")

fun Properties.addStreamStatusLive() = putValue("stream_status", "live")

/**
 * Shares stream_status with addStreamStatusLive; like the other fixed-value helpers, it takes no
 * argument.
 */
fun Properties.addStreamStatusReplay() = putValue("stream_status", "replay")

/**
 * Takes a String; addProducts also sends each product_id as a string, built with toString, so both
 * places carry text.
 */
fun Properties.addProductId(productId: String) = putValue("product_id", productId)

fun Properties.addImageUrl(imageUrl: String) = putValue("image_url", imageUrl)

fun Properties.addCartId(cartId: String) = putValue("cart_id", cartId)

fun Properties.addCouponName(couponName: String) = putValue("coupon_name", couponName)

fun Properties.addOrderNote(orderNote: String) = putValue("order_note", orderNote)

fun Properties.addReason(reason: String) = putValue("reason", reason)

fun Properties.addStreamId(streamId: String) = putValue("stream_id", streamId)

/**
 * Writes the generic key value; this is unrelated to the value field that supplies the enum
 * helpers' text.
 */
fun Properties.addValue(value: String) = putValue("value", value)

fun Properties.addWebviewUrl(webviewUrl: String) = putValue("webview_url", webviewUrl)

fun Properties.addActionUrl(actionUrl: String) = putValue("action_url", actionUrl)

fun Properties.addUrl(url: String) = putValue("url", url)

fun Properties.addDeeplinkUrl(deeplinkUrl: String) = putValue("deeplink_url", deeplinkUrl)

fun Properties.addQuery(query: String) = putValue("query", query)

fun Properties.addOrderId(orderId: String) = putValue("order_id", orderId)

fun Properties.addName(name: String) = putValue("name", name)

/**
 * Booleans stay Boolean on the event, not the strings "true" or "false".
 */
fun Properties.addSuccess(success: Boolean) = putValue("success", success)

fun Properties.addLocalPickup(localPickup: Boolean) = putValue("local_pickup", localPickup)

fun Properties.addLocalPickupSelected(localPickupSelected: Boolean) = putValue("local_pickup_selected", localPickupSelected)

fun Properties.addExistingEmail(existingEmail: Boolean) = putValue("existing_email", existingEmail)

fun Properties.addHasGiftWithPurchase(hasGiftWithPurchase: Boolean) = putValue("has_gift_with_purchase", hasGiftWithPurchase)

fun Properties.addNotificationsSelection(notificationsSelection: Boolean) = putValue("notifications_selection", notificationsSelection)

/**
 * Ints such as position go as numbers; the Int helpers down to addVariantCount do no range check,
 * so a negative count is sent as it is.
 */
fun Properties.addPosition(position: Int) = putValue("position", position)

fun Properties.addResultCount(resultCount: Int) = putValue("result_count", resultCount)

fun Properties.addQuantity(quantity: Int) = putValue("quantity", quantity)

fun Properties.addMenuItemCount(menuItemCount: Int) = putValue("menu_item_count", menuItemCount)

fun Properties.addWatchDuration(watchDuration: Int) = putValue("watch_duration", watchDuration)

fun Properties.addElapsedTimeStart(elapsedTimeStart: Int) = putValue("elapsed_time_start", elapsedTimeStart)

fun Properties.addElapsedTimeEnd(elapsedTimeEnd: Int) = putValue("elapsed_time_end", elapsedTimeEnd)

fun Properties.addImageCount(imageCount: Int) = putValue("image_count", imageCount)

fun Properties.addVideoCount(videoCount: Int) = putValue("video_count", videoCount)

fun Properties.addVariantCount(variantCount: Int) = putValue("variant_count", variantCount)

/**
 * Doubles go unrounded: a price of 19.999 is sent as 19.999.
 */
fun Properties.addPrice(price: Double) = putValue("price", price)

fun Properties.addMaxPrice(maxPrice: Double) = putValue("max_price", maxPrice)

fun Properties.addTotal(total: Double) = putValue("total", total)

fun Properties.addRevenue(revenue: Double) = putValue("revenue", revenue)

fun Properties.addShipping(shipping: Double) = putValue("shipping", shipping)

fun Properties.addTax(tax: Double) = putValue("tax", tax)

fun Properties.addDiscount(discount: Double) = putValue("discount", discount)

/**
 * Whole maps go in as nested values; an empty map is still written.
 */
fun Properties.addVariant(variant: Map<String, String>) = putValue("variant", variant)

fun Properties.addDeeplinkQueryParams(deeplinkQueryParams: Map<String, String>) = putValue("deeplink_query_params", deeplinkQueryParams)

/**
 * Sends value.value, so ProductLocations.ORDER_HISTORY arrives as "order_history"; the same
 * pattern holds down to addWebviewLocation.
 */
fun Properties.addProductLocation(value: ProductLocations) = putValue("product_location", value.value)

fun Properties.addPaymentProcessor(value: PaymentMethod) = putValue("payment_processor", value.value)

fun Properties.addLocation(value: LocationValues) = putValue("location", value.value)

fun Properties.addLiveLocation(value: LiveLocation) = putValue("live_location", value.value)

fun Properties.addFilterLocation(value: FilterLocations) = putValue("filter_location", value.value)

fun Properties.addCMSAction(value: CMSAction) = putValue("cms_action", value.value)

fun Properties.addSignInType(value: SignInType) = putValue("sign_in_type", value.value)

fun Properties.addAppOpenLocation(value: AppOpenLocation) = putValue("app_open_location", value.value)

fun Properties.addCollectionLocation(value: CollectionLocations) = putValue("collection_location", value.value)

/**
 * VariantLocations goes under the key select_variant_location, not variant_location.
 */
fun Properties.addSelectVariantLocation(value: VariantLocations) = putValue("select_variant_location", value.value)

fun Properties.addShopMenuLocation(value: ShopMenuLocations) = putValue("shop_menu_location", value.value)

fun Properties.addCategoryLocation(value: CategoryLocations) = putValue("category_location", value.value)

fun Properties.addCheckoutLocation(value: CheckoutLocations) = putValue("checkout_location", value.value)

fun Properties.addSearchLocation(value: SearchLocations) = putValue("search_location", value.value)

fun Properties.addNotificationLocation(value: NotificationsLocations) = putValue("notification_location", value.value)

fun Properties.addWebviewLocation(value: WebviewLocations) = putValue("webview_location", value.value)

// Each order line as its own map of product id, name, variant, price and image.
fun Properties.addProducts(products: List<CSOrder>) = putValue("products", products.map {
    // One map per order, in list order; an empty list still writes products as an empty list.
    // price keeps its own type, productID becomes a string, and thumbnail goes under image_url.
    mapOf("product_id" to it.productID.toString(), "name" to it.productName, "variant" to it.variantMap,
        "price" to it.price, "image_url" to it.thumbnail)
})

/**
 * lowercase() ignores the device locale, so a name such as "ABC_DEF" always becomes "abc_def".
 */
fun Properties.addDeeplinkDestination(destination: Destination) = putValue("deeplink_destination", destination.name.lowercase())
