/*
 * Turns app actions such as product views, waitlist changes, sign-ins, checkout steps, filter
 * changes, notification prompts and webview actions into Freshpaint events. Each event builds a
 * Properties object and hands it to a matching method on the injected Freshpaint instance. Every
 * event starts from getProperties, which runs checkSessionStatus to attach the current session
 * UUID; that check opens a new session and sends a session-start event when more than 1800 seconds
 * passed since the previous event. The session id and last event time are kept in DataStorage, so
 * a session survives an app restart. Public wrappers mostly fix a location enum and delegate to
 * private builders, while converters map transition sources and strings to those enums and the
 * to...IdString helpers prefix raw ids with the shop name.
 */
package com.solrito.commentsoldkit.modules.events

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSTransitionSource
import com.solrito.commentsoldkit.utils.Destination
import io.freshpaint.android.Freshpaint
import io.freshpaint.android.Properties
import io.freshpaint.android.Traits
import java.time.Instant
import java.util.Locale
import java.util.UUID

/**
 * Construction has side effects: init reads the stored session keys and user id once and may send
 * an identify call and a session-start event. Any values written to DataStorage after construction
 * are not re-read, except the payment keys and the traits read on each updateUser.
 */
class FreshpaintEventService(private val freshpaint: Freshpaint, val dataStorage: DataStorage, val context: Context) {

    /**
     * Null only during construction. After init it always holds a UUID: it is either restored from
     * storage for a recent session or newly created by the first checkSessionStatus.
     */
    private var sessionId: UUID? = null
    /**
     * Time of the most recent event. It has whole-second precision when restored from storage,
     * because only epochSecond is persisted.
     */
    private var lastEventTime: Instant

    /**
     * Identify key sent by setTraits. It stays "0" until updateUser runs, either from init with a
     * stored id or from a caller.
     */
    private var userId: String = "0"
    /**
     * Declared before init on purpose. Kotlin runs property initializers and init blocks in source
     * order, and init's updateUser call needs shopName for the "c-<shop>-<id>" user id.
     */
    private val shopName: String = context.getString(R.string.shop_api_name)

    init {
        // A stored value of 0 (the default) means no earlier event was recorded.
        val epochTime = dataStorage.getLong("freshpaintSessionTime", 0)
        // With epochTime 0 this is the epoch start, so the check at the end of init always opens a
        // new session on a first launch.
        lastEventTime = Instant.ofEpochSecond(epochTime)

        // A session id is restored only when an event time was stored. The random default gives
        // the parse a value if the id key is missing, and checkSessionStatus then decides whether
        // the restored id is still current.
        if(epochTime != 0L) {
            val defaultSessionId = UUID.randomUUID().toString()

            sessionId = UUID.fromString(dataStorage.getString("freshpaintSessionId", defaultSessionId))
        }

        // -1 marks "no stored user". Any other value, including 0, triggers an identify call
        // during construction.
        val storedUserInt = dataStorage.getInt("ANALYTICS_USER_ID", -1)
        if (storedUserInt != -1) {
            updateUser(storedUserInt)
        }

        // Applies the 30-minute rule to the restored time. For example, if the stored time is
        // 10:00:00 and the app starts at 10:20, the restored id is kept. If the app starts at
        // 10:45, a fresh UUID is saved and a session-start event is sent. Either way the current
        // time becomes the last event time.
        sessionId = checkSessionStatus()
    }

    /**
     * Replaces the identify key and re-sends all traits. With shop name "myshop" and id 42, the
     * key becomes "c-myshop-42". This method does not write the id to ANALYTICS_USER_ID; init only
     * reads that key.
     */
    fun updateUser(id: Int) {
        this.userId = toUserIdString(id)
        setTraits()
    }

    /**
     * Sends only the session id; no filter name or location is attached.
     */
    fun clearFilters() {
        freshpaint.clearFilter(getProperties())
    }

    /**
     * The disableFilters... wrappers differ only in the FilterLocations value passed on. The
     * FILTERS location is reachable only through disableFiltersFilters.
     */
    fun disableFiltersSearch(name: String, value: String) {
        disableFilters(FilterLocations.SEARCH, name, value)
    }

    fun disableFiltersCategory(name: String, value: String) {
        disableFilters(FilterLocations.CATEGORY, name, value)
    }

    fun disableFiltersFeed(name: String, value: String) {
        disableFilters(FilterLocations.FEED, name, value)
    }

    fun disableFiltersCollections(name: String, value: String) {
        disableFilters(FilterLocations.COLLECTION, name, value)
    }

    fun disableFiltersFilters(name: String, value: String) {
        disableFilters(FilterLocations.FILTERS, name, value)
    }

    /**
     * The enableFilter... wrappers fix the location and pass name and value through unchanged.
     * There is no FILTERS variant here, unlike the disable wrappers.
     */
    fun enableFilterFeed(name: String, value: String) {
        enableFilter(FilterLocations.FEED, name, value)
    }

    fun enableFilterCollection(name: String, value: String) {
        enableFilter(FilterLocations.COLLECTION, name, value)
    }

    fun enableFilterCategory(name: String, value: String) {
        enableFilter(FilterLocations.CATEGORY, name, value)
    }

    fun enableFilterSearch(name: String, value: String) {
        enableFilter(FilterLocations.SEARCH, name, value)
    }

    /**
     * Unlike addToWaitlist, no product location is attached. A null success, variant or imageUrl
     * is simply left out of the event rather than sent as an empty value.
     */
    fun removeFromWaitlist(success: Boolean? = null, productId: Int, name: String, variant: Map<String, String>?, price: Double, imageUrl: String?) {
        val properties = getProperties()
        success?.let { properties.addSuccess(it) }
        properties.addProductId(toProductIdString(productId))
        properties.addName(name)
        variant?.let { properties.addVariant(it) }
        properties.addPrice(price)
        imageUrl?.let { properties.addImageUrl(it) }
        freshpaint.removeFromWaitlist(properties)
    }

    /**
     * A null location is recorded as ProductLocations.UNKNOWN, so the location property is always
     * present. The other optional fields are omitted when null.
     */
    fun addToWaitlist(location: ProductLocations?, success: Boolean? = null, productId: Int, name: String, variant: Map<String, String>?, price: Double, imageUrl: String?) {
        val properties = getProperties()
        properties.addProductLocation(location ?: ProductLocations.UNKNOWN)
        success?.let { properties.addSuccess(it) }
        properties.addProductId(toProductIdString(productId))
        properties.addName(name)
        variant?.let { properties.addVariant(it) }
        properties.addPrice(price)
        imageUrl?.let { properties.addImageUrl(it) }
        freshpaint.addToWaitlist(properties)
    }

    fun viewContactInfo() {
        val properties = getProperties()
        freshpaint.viewContactInfo(properties)
    }

    fun saveContactInfo(success: Boolean) {
        val properties = getProperties()
        properties.addSuccess(success)
        freshpaint.saveContactInfo(properties)
    }

    /**
     * The raw source string is mapped through getPaymentMethodFromSource. For example, "PAYPAL"
     * maps to PAYPAL, while an unlisted value falls back to the stored card processor type.
     */
    fun updatePaymentProcessor(paymentSource: String) {
        val properties = getProperties()
        properties.addPaymentProcessor(getPaymentMethodFromSource(paymentSource))
        freshpaint.updatePaymentProcessor(properties)
    }

    /**
     * cartId is optional here. When it is present it is sent in the "crt-<shop>-<id>" form.
     */
    fun removeGiftCardCoupon(success: Boolean, cartId: Int?, couponName: String) {
        val properties = getProperties()
        properties.addSuccess(success)
        cartId?.let { properties.addCartId(toCartIdString(it)) }
        properties.addCouponName(couponName)
        freshpaint.removeGiftCardCoupon(properties)
    }

    fun clickForgotPassword() {
        freshpaint.clickForgotPassword(getProperties())
    }

    /**
     * The enterEmailLogin... wrappers fix the LocationValues value for the screen where the email
     * was entered. existingEmail is passed through unchanged.
     */
    fun enterEmailLoginLegacy(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.LEGACY, existingEmail)
    }

    fun enterEmailLoginCheckout(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.CHECKOUT, existingEmail)
    }

    fun enterEmailLoginFavorites(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.FAVORITES, existingEmail)
    }

    fun enterEmailLoginWaitlist(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.WAITLIST, existingEmail)
    }

    fun enterEmailLoginAccount(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.ACCOUNT, existingEmail)
    }

    fun enterEmailLoginShopScreen(existingEmail: Boolean) {
        enterEmailLogin(LocationValues.SHOP_SCREEN, existingEmail)
    }

    fun viewOrderConfirmationPage() {
        freshpaint.viewOrderConfirmationPage(getProperties())
    }

    fun saveOrderNotes(notes: String) {
        val properties = getProperties()
        properties.addOrderNote(notes)
        freshpaint.saveOrderNotes(properties)
    }

    fun viewOrderNotes() {
        freshpaint.viewOrderNotes(getProperties())
    }

    /**
     * The cart id and reason are attached only when non-null. The coupon name and success flag are
     * always sent.
     */
    fun applyGiftCardCoupon(success: Boolean, cartId: Int?, couponName: String, reason: String? = null) {
        val properties = getProperties()
        properties.addSuccess(success)
        cartId?.let { properties.addCartId(toCartIdString(it)) }
        properties.addCouponName(couponName)
        reason?.let { properties.addReason(it) }
        freshpaint.applyGiftCardCoupon(properties)
    }

    fun clickGiftCardCoupon() {
        freshpaint.clickGiftCardCoupon(getProperties())
    }

    fun viewPaymentInfo() {
        freshpaint.viewPaymentInfo(getProperties())
    }

    fun viewShippingInfo() {
        freshpaint.viewShippingInfo(getProperties())
    }

    /**
     * A null category name is omitted, and only the location is recorded.
     */
    fun viewCategoryShop(name: String?) {
        viewCategory(CategoryLocations.SHOP, name)
    }

    fun viewCategorySubCategory(name: String?) {
        viewCategory(CategoryLocations.SUBCATEGORY, name)
    }

    /**
     * The viewFilters... wrappers fix the FilterLocations value. No filter name or value is sent
     * with these events.
     */
    fun viewFiltersFeed() {
        viewFilters(FilterLocations.FEED)
    }

    fun viewFiltersCollection() {
        viewFilters(FilterLocations.COLLECTION)
    }

    fun viewFiltersCategory() {
        viewFilters(FilterLocations.CATEGORY)
    }

    fun viewFiltersSearch() {
        viewFilters(FilterLocations.SEARCH)
    }

    fun viewStories() {
        freshpaint.viewStories(getProperties())
    }

    fun viewMyFeed() {
        freshpaint.viewMyFeed(getProperties())
    }

    /**
     * The Prompt wrappers and System wrappers send different Freshpaint events. AUTO versus
     * ACCOUNT only changes the notification location property.
     */
    fun viewNotificationsPromptAuto() {
        viewNotificationsPrompt(NotificationsLocations.AUTO)
    }

    fun viewNotificationsPromptAccount() {
        viewNotificationsPrompt(NotificationsLocations.ACCOUNT)
    }

    fun viewNotificationsSystemAuto() {
        viewNotificationsSystem(NotificationsLocations.AUTO)
    }

    fun viewNotificationsSystemAccount() {
        viewNotificationsSystem(NotificationsLocations.ACCOUNT)
    }

    /**
     * Prompt responses and system responses both record the Boolean selection. They differ only in
     * the Freshpaint method they call.
     */
    fun notificationPromptResponseAuto(selection: Boolean) {
        notificationPromptResponse(selection, NotificationsLocations.AUTO)
    }

    fun notificationPromptResponseAccount(selection: Boolean) {
        notificationPromptResponse(selection, NotificationsLocations.ACCOUNT)
    }

    fun notificationSystemPromptResponseAuto(selection: Boolean) {
        notificationSystemResponse(selection, NotificationsLocations.AUTO)
    }

    fun notificationSystemPromptResponseAccount(selection: Boolean) {
        notificationSystemResponse(selection, NotificationsLocations.ACCOUNT)
    }

    /**
     * true records the show action and false records the hide action; exactly one of the two is
     * added.
     */
    fun viewPassword(show: Boolean) {
        val properties = getProperties()
        if(show) properties.addActionShow() else properties.addActionHide()
        freshpaint.viewPassword(properties)
    }

    /**
     * buttonPressed picks the "continue as guest button" action; otherwise the exit action is
     * recorded. A null location becomes UNKNOWN.
     */
    fun continueAsGuest(location: LocationValues?, buttonPressed: Boolean) {
        val properties = getProperties()
        properties.addLocation(location ?: LocationValues.UNKNOWN)
        if(buttonPressed) properties.addContinueGuestButton() else properties.addContinueGuestExit()
        freshpaint.continueAsGuest(properties)
    }

    /**
     * Facebook is the only third-party sign-in type that has a public wrapper here.
     */
    fun clickThirdPartySignInFacebook() {
        clickThirdPartySignIn(SignInType.FACEBOOK)
    }

    /**
     * The viewLoginModal... wrappers fix the LocationValues value for the screen that showed the
     * login modal.
     */
    fun viewLoginModalShopScreen() {
        viewLoginModal(LocationValues.SHOP_SCREEN)
    }

    fun viewLoginModalAccount() {
        viewLoginModal(LocationValues.ACCOUNT)
    }

    fun viewLoginModalWaitlist() {
        viewLoginModal(LocationValues.WAITLIST)
    }

    fun viewLoginModalFavorites() {
        viewLoginModal(LocationValues.FAVORITES)
    }

    fun viewLoginModalCheckout() {
        viewLoginModal(LocationValues.CHECKOUT)
    }

    fun viewLoginModalLegacy() {
        viewLoginModal(LocationValues.LEGACY)
    }

    /**
     * isLive selects the live or replay stream status. The stream id is sent only when given. A
     * null source becomes UNKNOWN, and only CMS_PAGE, PUSH, APP_LINK, BANNER and CAROUSEL sources
     * map to a specific live location.
     */
    fun startLive(streamId: Int? = null, isLive: Boolean, transitionSource: CSTransitionSource?) {
        val properties = getProperties()
        streamId?.let { properties.addStreamId(toStreamIdString(it)) }
        if(isLive) properties.addStreamStatusLive() else properties.addStreamStatusReplay()
        properties.addLiveLocation(convertSourceToLiveLocation(transitionSource ?: CSTransitionSource.UNKNOWN))
        freshpaint.startLive(properties)
    }


    /**
     * A null location falls back to FilterLocations.UNKNOWN. The name and value are sent exactly
     * as given.
     */
    private fun enableFilter(location: FilterLocations?, name: String, value: String) {
        val properties = getProperties()
        properties.addName(name)
        properties.addValue(value)
        properties.addFilterLocation(location ?: FilterLocations.UNKNOWN)
        freshpaint.enableFilter(properties)
    }

    /**
     * Both the default source and an explicit null end in CheckoutLocations.UNKNOWN through the
     * converter's else branch. hasGWP defaults to false when the caller omits it.
     */
    fun viewCheckoutEvent(source: CSTransitionSource? = CSTransitionSource.UNKNOWN, hasGWP: Boolean = false) {
        viewCheckout(convertSourceToCheckoutLocation(source), hasGWP)
    }

    /**
     * Only the stream id, when present, is added to the session id.
     */
    fun commentLive(streamId: Int?) {
        val properties = getProperties()
        streamId?.let { properties.addStreamId(toStreamIdString(it)) }
        freshpaint.commentLive(properties)
    }

    /**
     * The viewWebview... wrappers fix where the webview was opened from. The URL is passed through
     * unchanged.
     */
    fun viewWebviewCMS(url: String) {
        viewWebview(url, WebviewLocations.CMS_PAGE)
    }

    fun viewWebviewShop(url: String) {
        viewWebview(url, WebviewLocations.SHOP_MENU)
    }

    fun viewWebviewHome(url: String) {
        viewWebview(url, WebviewLocations.HOME_MENU)
    }

    fun viewWebviewDeepLink(url: String) {
        viewWebview(url, WebviewLocations.DEEP_LINK)
    }

    fun viewWebviewUnknown(url: String) {
        viewWebview(url, WebviewLocations.UNKNOWN)
    }

    /**
     * The webviewActionEvent... wrappers fix the CMSAction type and forward both the page URL and
     * the tapped action URL.
     */
    fun webviewActionEventProduct(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.PRODUCT, webviewUrl, actionUrl)
    }

    fun webviewActionEventSearch(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.SEARCH, webviewUrl, actionUrl)
    }

    fun webviewActionEventCollection(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.COLLECTION, webviewUrl, actionUrl)
    }

    fun webviewActionEventCMS(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.CMS_PAGE, webviewUrl, actionUrl)
    }

    fun webviewActionEventCategory(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.CATEGORY, webviewUrl, actionUrl)
    }

    fun webviewActionEventExternal(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.EXTERNAL, webviewUrl, actionUrl)
    }

    fun webviewActionEventCheckout(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.CHECKOUT, webviewUrl, actionUrl)
    }

    fun webviewActionEventLive(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.LIVE, webviewUrl, actionUrl)
    }

    fun webviewActionEventReplay(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.REPLAY, webviewUrl, actionUrl)
    }

    fun webviewActionEventFeed(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.FEED, webviewUrl, actionUrl)
    }

    fun webviewActionEventUnknown(webviewUrl: String, actionUrl: String) {
        webviewActionEvent(CMSAction.UNKNOWN, webviewUrl, actionUrl)
    }

    /**
     * A null action becomes CMSAction.UNKNOWN. Both URLs are always sent as given.
     */
    private fun webviewActionEvent(action: CMSAction?, webviewUrl: String, actionUrl: String) {
        val properties = getProperties()
        properties.addCMSAction(action ?: CMSAction.UNKNOWN)
        properties.addWebviewUrl(webviewUrl)
        properties.addActionUrl(actionUrl)

        freshpaint.webviewAction(properties)
    }

    /**
     * cartId is required here, unlike the coupon events. Both price and maxPrice are sent, and
     * only imageUrl is optional.
     */
    fun viewSecondaryOffer(cartId: Int, productId: Int, name: String, price: Double, maxPrice: Double, imageUrl: String?) {
        val properties = getProperties()
        properties.addCartId(toCartIdString(cartId))
        properties.addProductId(toProductIdString(productId))
        properties.addName(name)
        properties.addPrice(price)
        properties.addMaxPrice(maxPrice)
        imageUrl?.let { properties.addImageUrl(it) }
        freshpaint.viewSecondaryOffer(properties)
    }

    /**
     * Builds the same properties as viewSecondaryOffer. It differs only in the Freshpaint method
     * called.
     */
    fun addSecondaryOffer(cartId: Int, productId: Int, name: String, price: Double, maxPrice: Double, imageUrl: String?) {
        val properties = getProperties()
        properties.addCartId(toCartIdString(cartId))
        properties.addProductId(toProductIdString(productId))
        properties.addName(name)
        properties.addPrice(price)
        properties.addMaxPrice(maxPrice)
        imageUrl?.let { properties.addImageUrl(it) }
        freshpaint.addSecondaryOffer(properties)
    }

    /**
     * A null location becomes UNKNOWN, so every account-creation event carries a location and a
     * success flag.
     */
    fun createAccount(location: LocationValues?, success: Boolean) {
        val properties = getProperties()
        properties.addLocation(location ?: LocationValues.UNKNOWN)
        properties.addSuccess(success)
        freshpaint.createAccount(properties)
    }

    /**
     * signInType is required here and is sent as given. Only the location has an UNKNOWN fallback.
     */
    fun signIn(location: LocationValues?, success: Boolean, signInType: SignInType) {
        val properties = getProperties()
        properties.addLocation(location ?: LocationValues.UNKNOWN)
        properties.addSuccess(success)
        properties.addSignInType(signInType)
        freshpaint.signIn(properties)
    }

    fun viewExternalLink(url: String) {
        val properties = getProperties()
        properties.addUrl(url)
        freshpaint.viewExternalLink(properties)
    }

    /**
     * A null or unmapped source becomes AppOpenLocation.UNKNOWN. The deep link URL, destination
     * and query parameters are all sent even when the app opened organically.
     */
    fun appOpenEvent(source: CSTransitionSource?, url: String, destination: Destination, deeplinkParams: Map<String, String>) {
        val properties = getProperties()
        properties.addAppOpenLocation(convertSourceToAppOpenLocation(source))
        properties.addDeeplinkUrl(url)
        properties.addDeeplinkDestination(destination)
        properties.addDeeplinkQueryParams(deeplinkParams)
        freshpaint.appOpen(properties)
    }

    /**
     * A position of -1 is treated like null and omitted. For example, position 3 is sent as 3,
     * while -1 sends no position.
     */
    fun viewCollection(name: String, source: CSTransitionSource?, position: Int? = null) {
        val properties = getProperties()
        properties.addName(name)
        properties.addCollectionLocation(convertSourceToCollectionLocation(source ?: CSTransitionSource.UNKNOWN))
        position?.takeIf { it != -1 }?.let {
            properties.addPosition(it)
        }

        freshpaint.viewCollection(properties)
    }

    fun search(query: String, resultCount: Int) {
        val properties = getProperties()
        properties.addQuery(query)
        properties.addResultCount(resultCount)
        freshpaint.search(properties)
    }

    fun viewSearchHome() {
        viewSearch(SearchLocations.HOME)
    }

    fun viewSearchShop() {
        viewSearch(SearchLocations.SHOP)
    }

    /**
     * All order figures come from checkoutSummary.order, and revenue is the subtotal rather than
     * the total. The payment processor is read from the stored default source, not from the
     * summary, and the coupon name is added only when the order has one.
     */
    fun placeOrder(checkoutSummary: CSCheckoutCompletedSummary, cartId: Int) {
        val properties = getProperties()
        properties.addSuccess(checkoutSummary.success)
        properties.addOrderId(toOrderIdString(checkoutSummary.order.orderId))
        properties.addCartId(toCartIdString(cartId))
        properties.addPaymentProcessor(getDefaultPaymentMethod())
        properties.addTotal(checkoutSummary.order.total)
        properties.addRevenue(checkoutSummary.order.subtotal)
        properties.addShipping(checkoutSummary.order.shipCharged)
        properties.addTax(checkoutSummary.order.taxTotal)
        properties.addDiscount(checkoutSummary.order.couponDiscount)
        checkoutSummary.order.coupon?.let { properties.addCouponName(it) }
        properties.addProducts(checkoutSummary.order.products)
        freshpaint.placeOrder(properties)
    }

    /**
     * Both pickup flags are sent, so the event distinguishes "pickup offered" from "pickup
     * chosen".
     */
    fun saveShippingInfo(localPickUpAvailable: Boolean, localPickupSelected: Boolean, success: Boolean) {
        val properties = getProperties()
        properties.addLocalPickup(localPickUpAvailable)
        properties.addLocalPickupSelected(localPickupSelected)
        properties.addSuccess(success)
        freshpaint.saveShippingInfo(properties)
    }

    /**
     * Records only whether adding the payment info succeeded.
     */
    fun addPaymentInfo(success: Boolean) {
        val properties = getProperties()
        properties.addSuccess(success)
        freshpaint.addPaymentInfo(properties)
    }

    /**
     * The cart id and product id are always sent. The name, variant, price and thumbnail come from
     * the order and are each skipped when null.
     */
    fun removeProduct(success: Boolean, order: CSOrder) {
        val properties = getProperties()
        properties.addSuccess(success)
        properties.addCartId(toCartIdString(order.cartID))
        properties.addProductId(toProductIdString(order.productID))
        order.productName?.let { properties.addName(it) }
        order.variantMap?.let { properties.addVariant(it) }
        order.price?.let { properties.addPrice(it) }
        order.thumbnail?.let { properties.addImageUrl(it) }
        freshpaint.removeProduct(properties)
    }

    /**
     * The viewProduct... wrappers fix the ProductLocations value. Only the wrappers that take a
     * position can send one; the deep link, push, collection, category, shop menu, CMS and free
     * gift wrappers never do.
     */
    fun viewProductFeed(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.FEED, product, position)
    }

    /**
     * isLive decides between the LIVE and REPLAY product locations; the position is forwarded
     * either way.
     */
    fun viewProductLive(isLive: Boolean, product: CSProduct, position: Int? = null) {
        if (isLive) {
           viewProduct(ProductLocations.LIVE, product, position)
        } else {
           viewProduct(ProductLocations.REPLAY, product, position)
        }
    }

    fun viewProductOrderHistory(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.ORDER_HISTORY, product, position)
    }

    fun viewProductWaitlist(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.WAITLIST, product, position)
    }

    fun viewProductCart(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.CART, product, position)
    }

    fun viewProductUnknown(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.UNKNOWN, product, position)
    }

    fun viewProductFavorites(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.FAVORITES, product, position)
    }

    fun viewProductSearch(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.SEARCH, product, position)
    }

    fun viewProductStory(product: CSProduct, position: Int? = null) {
        viewProduct(ProductLocations.INSTAGRAM_STORY, product, position)
    }

    fun viewProductDeepLink(product: CSProduct) {
        viewProduct(ProductLocations.DEEP_LINK, product)
    }

    fun viewProductPush(product: CSProduct) {
        viewProduct(ProductLocations.PUSH, product)
    }

    fun viewProductCollection(product: CSProduct) {
        viewProduct(ProductLocations.COLLECTION, product)
    }

    fun viewProductCategory(product: CSProduct) {
        viewProduct(ProductLocations.CATEGORY, product)
    }

    fun viewProductShopMenu(product: CSProduct) {
        viewProduct(ProductLocations.SHOP_MENU, product)
    }

    fun viewProductCMS(product: CSProduct) {
        viewProduct(ProductLocations.CMS_PAGE, product)
    }

    fun viewProductFreeGift(product: CSProduct) {
        viewProduct(ProductLocations.FREE_GIFT, product)
    }

    /**
     * success is added only when non-null. A null location becomes UNKNOWN. The cart id, product
     * id, name and thumbnail come from the product, while the variant map, quantity and price come
     * from the optional variant.
     */
    fun addProduct(location: ProductLocations?, success: Boolean? = null, csProduct: CSProduct, variant: CSVariant?, streamId: Int? = null) {
        val properties = getProperties()
        if(success!=null) {
            properties.addSuccess(success)
        }

        properties.addProductLocation(location ?: ProductLocations.UNKNOWN)

        // The stream id is attached only for LIVE or REPLAY locations. For example, streamId 7
        // with location FEED is dropped, while with REPLAY it is sent as "str-<shop>-7".
        streamId?.let { id ->
           when(location){
               ProductLocations.LIVE,
               ProductLocations.REPLAY-> properties.addStreamId(toStreamIdString(id))
               else -> {}
           }
        }

        properties.addCartId(toCartIdString(csProduct.cartID))
        properties.addProductId(toProductIdString(csProduct.productID))
        csProduct.productName?.let { properties.addName(it) }
        variant?.eventVariantMap?.let { properties.addVariant(it) }
        variant?.quantity?.let { properties.addQuantity(it) }
        variant?.price?.let { properties.addPrice(it) }
        csProduct.thumbnail?.let { properties.addImageUrl(it) }
        freshpaint.addProduct(properties)
    }

    /**
     * The selectVariant... wrappers fix the VariantLocations value for where the variant was
     * picked.
     */
    fun selectVariantLiveReplay(variant: CSVariant) {
        selectVariant(VariantLocations.LIVE_REPLAY, variant)
    }

    fun selectVariantProductDetail(variant: CSVariant) {
        selectVariant(VariantLocations.PRODUCT_DETAIL, variant)
    }

    fun selectVariantStories(variant: CSVariant) {
        selectVariant(VariantLocations.INSTAGRAM_STORY, variant)
    }

    fun selectVariantSecondaryOffer(variant: CSVariant) {
        selectVariant(VariantLocations.SECONDARY_OFFER, variant)
    }

    /**
     * The price and quantity are always taken from the variant. Only the event variant map is
     * optional.
     */
    private fun selectVariant(location: VariantLocations?, variant: CSVariant) {
        val properties = getProperties()
        properties.addSelectVariantLocation(location ?: VariantLocations.UNKNOWN)
        properties.addProductId(toProductIdString(variant.productID))
        properties.addPrice(variant.price)
        properties.addQuantity(variant.quantity)
        variant.eventVariantMap?.let { properties.addVariant(it) }
        freshpaint.selectVariant(properties)
    }

    /**
     * Only a NESTED_MENU source counts as the shop menu. Every other source, including null, is
     * recorded as TAB_BAR.
     */
    fun viewShopMenu(source: CSTransitionSource?, itemCount: Int) {
        val location = if (source == CSTransitionSource.NESTED_MENU) ShopMenuLocations.SHOP_MENU else ShopMenuLocations.TAB_BAR
        val properties = getProperties()
        properties.addShopMenuLocation(location)
        properties.addMenuItemCount(itemCount)
        freshpaint.viewShopMenu(properties)
    }

    /**
     * A null location becomes UNKNOWN. The name is added only when present.
     */
    private fun viewCategory(location: CategoryLocations?, name: String?) {
        val properties = getProperties()
        properties.addCategoryLocation(location ?: CategoryLocations.UNKNOWN)
        name?.let { properties.addName(name) }
        freshpaint.viewCategory(properties)
    }

    /**
     * isLive sets the live or replay status. The watch duration is always sent, and the elapsed
     * start and end times only when given. The event goes through freshpaint.viewLive.
     */
    fun viewedLiveReplay(streamId: Int?, isLive: Boolean, watchedDuration: Int, elapsedTimeStart: Int? = null, elapsedTimeEnd: Int? = null) {
        val properties = getProperties()
        if(isLive) properties.addStreamStatusLive() else properties.addStreamStatusReplay()
        streamId?.let { properties.addStreamId(toStreamIdString(it)) }
        properties.addWatchDuration(watchedDuration)
        elapsedTimeStart?.let { properties.addElapsedTimeStart(it) }
        elapsedTimeEnd?.let { properties.addElapsedTimeEnd(it) }
        freshpaint.viewLive(properties)
    }

    /**
     * Matching is exact and case-sensitive, and null or any unlisted string gives UNKNOWN. For
     * example, "Account" maps to ACCOUNT but "account" maps to UNKNOWN. "Search" maps to
     * SHOP_SCREEN.
     */
    fun convertStringToLocationValue(location: String?): LocationValues {
        return when (location) {
            "Legacy" -> LocationValues.LEGACY
            "Search" -> LocationValues.SHOP_SCREEN
            "Favorites" -> LocationValues.FAVORITES
            "Waitlist" -> LocationValues.WAITLIST
            "Account" -> LocationValues.ACCOUNT
            "Checkout" -> LocationValues.CHECKOUT
            else -> LocationValues.UNKNOWN
        }
    }

    /**
     * Keys are matched exactly, including their mixed casing ("free_gift", "webview", "Order
     * History"). "Checkout" maps to CART, and null or any other string gives UNKNOWN.
     */
    fun convertSourceToProductLocation(location: String?): ProductLocations {
        return when (location) {
            "Replay" -> ProductLocations.REPLAY
            "free_gift" -> ProductLocations.FREE_GIFT
            "Stories" -> ProductLocations.INSTAGRAM_STORY
            "Deep Link" -> ProductLocations.DEEP_LINK
            "Feed" -> ProductLocations.FEED
            "Live" -> ProductLocations.LIVE
            "Push" -> ProductLocations.PUSH
            "Favorites" -> ProductLocations.FAVORITES
            "Collection" -> ProductLocations.COLLECTION
            "Waitlist" -> ProductLocations.WAITLIST
            "Order History" -> ProductLocations.ORDER_HISTORY
            "webview" -> ProductLocations.CMS_PAGE
            "Checkout" -> ProductLocations.CART
            else -> ProductLocations.UNKNOWN
        }
    }

    /**
     * A null location falls back to UNKNOWN. The name and value are sent as given.
     */
    private fun disableFilters(filterLocation: FilterLocations?, name: String, value: String) {
        val properties = getProperties()
        properties.addFilterLocation(filterLocation ?: FilterLocations.UNKNOWN)
        properties.addName(name)
        properties.addValue(value)
        freshpaint.disableFilter(properties)
    }

    private fun clickThirdPartySignIn(signInType: SignInType?) {
        val properties = getProperties()
        properties.addSignInType(signInType ?: SignInType.UNKNOWN)
        freshpaint.clickThirdPartySignIn(properties)
    }

    /**
     * A null location becomes UNKNOWN. existingEmail tells the event whether the entered address
     * was already known.
     */
    private fun enterEmailLogin(location: LocationValues?, existingEmail: Boolean) {
        val properties = getProperties()
        properties.addLocation(location ?: LocationValues.UNKNOWN)
        properties.addExistingEmail(existingEmail)
        freshpaint.enterEmailLogin(properties)
    }

    private fun viewLoginModal(location: LocationValues?) {
        val properties = getProperties()
        properties.addLocation(location ?: LocationValues.UNKNOWN)
        freshpaint.viewLoginModal(properties)
    }

    /**
     * The payment processor comes from the stored default source at the moment checkout is viewed.
     */
    private fun viewCheckout(location: CheckoutLocations?, hasGWP: Boolean) {
        val properties = getProperties()
        properties.addCheckoutLocation(location ?: CheckoutLocations.UNKNOWN)
        properties.addPaymentProcessor(getDefaultPaymentMethod())
        properties.addHasGiftWithPurchase(hasGWP)
        freshpaint.viewCheckout(properties)
    }

    private fun viewSearch(location: SearchLocations?) {
        val properties = getProperties()
        properties.addSearchLocation(location ?: SearchLocations.UNKNOWN)
        freshpaint.viewSearch(properties)
    }

    private fun viewFilters(location: FilterLocations?) {
        val properties = getProperties()
        properties.addFilterLocation(location ?: FilterLocations.UNKNOWN)
        freshpaint.viewFilters(properties)
    }

    /**
     * The notification builders below all substitute UNKNOWN for a null location. The prompt and
     * system pairs differ only in the Freshpaint method they call.
     */
    private fun viewNotificationsPrompt(location: NotificationsLocations?) {
        val properties = getProperties()
        properties.addNotificationLocation(location ?: NotificationsLocations.UNKNOWN)
        freshpaint.viewNotificationsPrompt(properties)
    }

    private fun viewNotificationsSystem(location: NotificationsLocations?) {
        val properties = getProperties()
        properties.addNotificationLocation(location ?: NotificationsLocations.UNKNOWN)
        freshpaint.viewNotificationsSystem(properties)
    }

    private fun notificationPromptResponse(selection: Boolean, location: NotificationsLocations?) {
        val properties = getProperties()
        properties.addNotificationsSelection(selection)
        properties.addNotificationLocation(location ?: NotificationsLocations.UNKNOWN)
        freshpaint.notificationPromptSelection(properties)
    }

    private fun notificationSystemResponse(selection: Boolean, location: NotificationsLocations?) {
        val properties = getProperties()
        properties.addNotificationsSelection(selection)
        properties.addNotificationLocation(location ?: NotificationsLocations.UNKNOWN)
        freshpaint.notificationSystemSelection(properties)
    }

    /**
     * A null location becomes WebviewLocations.UNKNOWN. The URL is sent unchanged.
     */
    private fun viewWebview(url: String, location: WebviewLocations?) {
        val properties = getProperties()
        properties.addWebviewUrl(url)
        properties.addWebviewLocation(location ?: WebviewLocations.UNKNOWN)
        freshpaint.viewWebview(properties)
    }

    /**
     * The image count is the photo list size, the variant count is the inventory array size, and
     * the video count is taken from the product. The position is added only when non-null.
     */
    private fun viewProduct(location: ProductLocations?, product: CSProduct, position: Int? = null) {
        val properties = getProperties()
        properties.addProductLocation(location ?: ProductLocations.UNKNOWN)
        addGeneralProductInfo(properties, product)
        position?.let { properties.addPosition(it) }
        properties.addImageCount(product.photos.size)
        properties.addVideoCount(product.videoCount)
        properties.addVariantCount(product.inventoryArray.size)
        freshpaint.viewProduct(properties)
    }

    /**
     * Each call counts as an event for session timing, because checkSessionStatus refreshes the
     * last event time. Calling this without sending anything would still extend the session. It
     * returns a new Properties object on every call.
     */
    private fun getProperties(): Properties {
        val properties = Properties()
        properties.putValue("session id", checkSessionStatus())
        return properties
    }

    /**
     * Builds its Properties directly instead of through getProperties, so sending the
     * session-start event does not re-enter checkSessionStatus or move the event time.
     */
    private fun startSession(sessionId:String) {
        val properties = Properties().putValue("session id", sessionId)
        freshpaint.startSession(properties)
    }

    // A new session starts after 30 minutes without any event.
    private fun checkSessionStatus(): UUID? {
        val now = Instant.now()

        // The comparison is strict. With a previous event at 10:00:00, an event at exactly
        // 10:30:00 stays in the same session and one at 10:30:01 starts a new one.
        if (now.isAfter(lastEventTime.plusSeconds(1800))) {
            sessionId = UUID.randomUUID()
            // The new id is persisted before the start event is sent, so a restart right
            // afterwards restores the same id.
            saveCurrentSessionInfo()
            startSession(sessionId.toString())
        }

        // This must run after the comparison. Logging the time first would make the gap zero, so
        // no new session would ever start.
        logEventTime()
        return sessionId
    }

    /**
     * Only whole seconds are stored, so a restored time may be up to a second earlier than the
     * in-memory one.
     */
    private fun logEventTime() {
        val now = Instant.now()
        lastEventTime = now
        dataStorage.setLong("freshpaintSessionTime", now.epochSecond)
    }

    private fun saveCurrentSessionInfo() {
        dataStorage.setString("freshpaintSessionId", sessionId.toString())
    }

    /**
     * Only LIVE_SALE, LIVE_REPLAY, PRODUCT, INSTAGRAM_STORY, CMS_PAGE and HOME have specific
     * locations, and HOME is recorded as APP_CART. Null and every other source become UNKNOWN.
     */
    private fun convertSourceToCheckoutLocation(transitionSource: CSTransitionSource?): CheckoutLocations {
        return when (transitionSource) {
            CSTransitionSource.LIVE_SALE -> CheckoutLocations.LIVE
            CSTransitionSource.LIVE_REPLAY -> CheckoutLocations.REPLAY
            CSTransitionSource.PRODUCT -> CheckoutLocations.PRODUCT_DETAIL
            CSTransitionSource.INSTAGRAM_STORY -> CheckoutLocations.INSTAGRAM_STORIES
            CSTransitionSource.CMS_PAGE -> CheckoutLocations.CMS_PAGE
            CSTransitionSource.HOME -> CheckoutLocations.APP_CART
            else -> CheckoutLocations.UNKNOWN
        }
    }

    /**
     * CMS_PAGE, PUSH, APP_LINK, BANNER and CAROUSEL map to specific live locations, with APP_LINK
     * recorded as DEEP_LINK. Anything else becomes UNKNOWN.
     */
    private fun convertSourceToLiveLocation(transitionSource: CSTransitionSource?): LiveLocation {
        return when (transitionSource) {
            CSTransitionSource.CMS_PAGE -> LiveLocation.CMS_PAGE
            CSTransitionSource.PUSH -> LiveLocation.PUSH
            CSTransitionSource.APP_LINK -> LiveLocation.DEEP_LINK
            CSTransitionSource.BANNER -> LiveLocation.BANNER
            CSTransitionSource.CAROUSEL -> LiveLocation.CAROUSEL
            else -> LiveLocation.UNKNOWN
        }
    }

    /**
     * APP_LINK maps to DEEP_LINK, and CMS_PAGE, PUSH, COLLECTION and SHOP keep matching names.
     * Null and all other sources become UNKNOWN.
     */
    private fun convertSourceToCollectionLocation(transitionSource: CSTransitionSource?): CollectionLocations {
        return when (transitionSource) {
            CSTransitionSource.CMS_PAGE -> CollectionLocations.CMS_PAGE
            CSTransitionSource.PUSH -> CollectionLocations.PUSH
            CSTransitionSource.APP_LINK -> CollectionLocations.DEEP_LINK
            CSTransitionSource.COLLECTION -> CollectionLocations.COLLECTION
            CSTransitionSource.SHOP -> CollectionLocations.SHOP
            else -> CollectionLocations.UNKNOWN
        }
    }

    /**
     * Only PUSH, APP_LINK and ORGANIC have specific app-open locations.
     */
    private fun convertSourceToAppOpenLocation(transitionSource: CSTransitionSource?): AppOpenLocation {
        return when (transitionSource) {
            CSTransitionSource.PUSH -> AppOpenLocation.PUSH
            CSTransitionSource.APP_LINK -> AppOpenLocation.DEEPLINK
            CSTransitionSource.ORGANIC -> AppOpenLocation.ORGANIC
            else -> AppOpenLocation.UNKNOWN
        }
    }

    /**
     * Only the exact strings "SEZZLE", "PAYPAL", "KLARNA" and "notSet" are matched here. Any other
     * value is treated as a card source and resolved through the stored processor type. For
     * example, "card_1" with a stored "square" gives SQUARE.
     */
    private fun getPaymentMethodFromSource(paymentSource: String): PaymentMethod {
        return when (paymentSource) {
            "SEZZLE" -> PaymentMethod.SEZZLE
            "PAYPAL" -> PaymentMethod.PAYPAL
            "KLARNA" -> PaymentMethod.KLARNA
            "notSet" -> PaymentMethod.NONE
            else -> getCardProcessorType()
        }
    }

    /**
     * Re-reads DEFAULT_SOURCE on every call, so a later change to the stored default affects the
     * next event.
     */
    private fun getDefaultPaymentMethod(): PaymentMethod {
        return getPaymentMethodFromSource(dataStorage.getString("DEFAULT_SOURCE"))
    }

    /**
     * A missing key gives "notSet" and therefore NONE. Only the exact lowercase "stripe" and
     * "square" map to processors.
     */
    private fun getCardProcessorType(): PaymentMethod {
        val type = dataStorage.getString("cardProcessorType", "notSet")

        return when(type) {
            "stripe" -> PaymentMethod.STRIPE
            "square" -> PaymentMethod.SQUARE
            else -> PaymentMethod.NONE
        }
    }

    /**
     * Every trait is read when this runs, and it runs only from updateUser. Later changes to the
     * guest flag, device token or notification permission are not reported until the next
     * updateUser call.
     */
    private fun setTraits() {
        val traits = Traits()
        traits.putValue("platform", "Android")
        traits.putValue("manufacturer", Build.MANUFACTURER)
        traits.putValue("device_model", Build.MODEL)
        traits.putValue("os_version", Build.VERSION.SDK_INT)
        traits.putValue("app_version", "3.2.30")
        traits.putValue("shop id", shopName)
        traits.putValue("region", Locale.getDefault().country)
        traits.putValue("language", Locale.getDefault().language)
        // The stored guest-mode flag is inverted, so a guest session reports signed in as false.
        traits.putValue("signed in", !dataStorage.getBoolean("PREFERENCE_IS_GUEST_MODE"))
        traits.putValue("device_id", dataStorage.getString("fcm-deviceToken"))
        traits.putValue("notifications enabled", NotificationManagerCompat.from(context).areNotificationsEnabled())

        // Sends the current userId with the traits. A null is passed as the third argument.
        freshpaint.identify(userId, traits, null)
    }

    /**
     * The price sent is the product's minimum price, and the maximum price is sent separately. The
     * thumbnail is added only when present.
     */
    private fun addGeneralProductInfo(properties: Properties, product: CSProduct) {
        properties.addProductId(toProductIdString(product.productID))
        properties.addName(product.productName)
        properties.addPrice(product.minPrice)
        properties.addMaxPrice(product.maxPrice)
        product.thumbnail?.let { properties.addImageUrl(it) }
    }

    /**
     * The id helpers below all join a type prefix, the shop name and the number. With shop name
     * "myshop", user 5 becomes "c-myshop-5" and order 99 becomes "ord-myshop-99".
     */
    private fun toUserIdString(id:Int):String {
        return "c-${shopName}-${id}"
    }

    private fun toProductIdString(id:Int):String {
        return "pr-${shopName}-${id}"
    }

    private fun toCartIdString(id:Int):String {
        return "crt-${shopName}-${id}"
    }

    private fun toStreamIdString(id:Int):String {
        return "str-${shopName}-${id}"
    }

    private fun toOrderIdString(id:Int):String {
        return "ord-${shopName}-${id}"
    }
}
