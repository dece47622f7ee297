/*
 * PropertiesExtensions sends value, never the constant name, under one key per enum:
 * FilterLocations as filter_location, PaymentMethod as payment_processor and VariantLocations as
 * select_variant_location. Every enum except ShopMenuLocations and PaymentMethod has an UNKNOWN
 * constant; PaymentMethod has NONE instead.
 */
package com.solrito.commentsoldkit.modules.events

// The values the analytics events send for each location, action and choice: each constant
// carries the string that goes on the wire.

enum class FilterLocations(val value: String) {
    SEARCH("search"),
    CATEGORY("category"),
    FEED("feed"),
    COLLECTION("collection"),
    FILTERS("filters"),
    UNKNOWN("unknown")
}

/**
 * UNKNOWN comes first here, so its ordinal is 0. In the other enums that have UNKNOWN, it is the
 * last constant.
 */
enum class ProductLocations(val value: String) {
    UNKNOWN("unknown"),
    LIVE("live"),
    REPLAY("replay"),
    FEED("feed"),
    ORDER_HISTORY("order_history"),
    WAITLIST("waitlist"),
    CART("cart"),
    FAVORITES("favorites"),
    SEARCH("search"),
    INSTAGRAM_STORY("instagram_story"),
    DEEP_LINK("deep_link"),
    PUSH("push"),
    COLLECTION("collection"),
    CATEGORY("category"),
    SHOP_MENU("shop_menu"),
    CMS_PAGE("cms_page"),
    FREE_GIFT("free_gift")
}

/**
 * Sent by addLocation under the plain key location, not under a location-specific key.
 */
enum class LocationValues(val value: String) {
    LEGACY("legacy"),
    CHECKOUT("checkout"),
    FAVORITES("favorites"),
    WAITLIST("waitlist"),
    ACCOUNT("account"),
    SHOP_SCREEN("shop_screen"),
    UNKNOWN("unknown")
}

enum class CategoryLocations(val value: String) {
    SHOP("shop"),
    SUBCATEGORY("subcategory"),
    UNKNOWN("unknown")
}

enum class NotificationsLocations(val value: String) {
    AUTO("auto"),
    ACCOUNT("account"),
    UNKNOWN("unknown")
}

/**
 * Only FACEBOOK exists besides UNKNOWN; another sign-in type needs a new constant before
 * addSignInType can report it.
 */
enum class SignInType(val value: String) {
    FACEBOOK("facebook"),
    UNKNOWN("unknown")
}

enum class CheckoutLocations(val value: String) {
    LIVE("live"),
    REPLAY("replay"),
    PRODUCT_DETAIL("product_detail"),
    INSTAGRAM_STORIES("instagram_stories"),
    CMS_PAGE("cms_page"),
    APP_CART("app_cart"),
    UNKNOWN("unknown")
}

enum class WebviewLocations(val value: String) {
    CMS_PAGE("cms_page"),
    SHOP_MENU("shop_menu"),
    HOME_MENU("home_menu"),
    DEEP_LINK("deep_link"),
    UNKNOWN("unknown")
}

/**
 * Sent as cms_action by addCMSAction.
 */
enum class CMSAction(val value: String) {
    PRODUCT("product"),
    SEARCH("search"),
    COLLECTION("collection"),
    CMS_PAGE("cms_page"),
    CATEGORY("category"),
    EXTERNAL("external"),
    CHECKOUT("checkout"),
    LIVE("live"),
    REPLAY("replay"),
    FEED("feed"),
    UNKNOWN("unknown")
}

enum class SearchLocations(val value: String) {
    HOME("home"),
    SHOP("shop"),
    UNKNOWN("unknown")
}

enum class VariantLocations(val value: String) {
    LIVE_REPLAY("live_replay"),
    PRODUCT_DETAIL("product_detail"),
    INSTAGRAM_STORY("instagram_story"),
    SECONDARY_OFFER("secondary_offer"),
    UNKNOWN("unknown")
}

/**
 * There is no UNKNOWN here, so callers of addShopMenuLocation always pick SHOP_MENU or TAB_BAR.
 */
enum class ShopMenuLocations(val value: String) {
    SHOP_MENU("shop_menu"),
    TAB_BAR("tab_bar")
}

enum class LiveLocation(val value: String) {
    CMS_PAGE("cms_page"),
    PUSH("push"),
    DEEP_LINK("deep_link"),
    BANNER("banner"),
    CAROUSEL("carousel"),
    UNKNOWN("unknown")
}

enum class CollectionLocations(val value: String) {
    CMS_PAGE("cms_page"),
    PUSH("push"),
    DEEP_LINK("deep_link"),
    COLLECTION("collection"),
    SHOP("shop"),
    UNKNOWN("unknown")
}

/**
 * DEEPLINK sends "deeplink" without the underscore that DEEP_LINK ("deep_link") has in
 * ProductLocations, WebviewLocations, LiveLocation and CollectionLocations, so the two spellings
 * reach analytics as different strings.
 */
enum class AppOpenLocation(val value: String) {
    PUSH("push"),
    DEEPLINK("deeplink"),
    ORGANIC("organic"),
    UNKNOWN("unknown")
}

/**
 * Sent as payment_processor by addPaymentProcessor; the values are lowercase processor names plus
 * "none".
 */
enum class PaymentMethod(val value: String) {
    SEZZLE("sezzle"),
    PAYPAL("paypal"),
    KLARNA("klarna"),
    NONE("none"),
    STRIPE("stripe"),
    SQUARE("square")
}
