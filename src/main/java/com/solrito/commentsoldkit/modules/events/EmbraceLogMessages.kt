/*
 * Callers read message and pass it to Embrace's logError, as BannerInfoCallback does.
 */
package com.solrito.commentsoldkit.modules.events

// The error messages the app logs to Embrace.
sealed class EmbraceLogMessages(val message: String) {
    /**
     * This is a class, not an object, because the text embeds the reason; a null reason renders as
     * "null".
     */
    class ApiCallFailureError(reason: String?) : EmbraceLogMessages("API call failed: $reason")
    object UserStatusError : EmbraceLogMessages("Could not load the user status")
    object LivePlayerError : EmbraceLogMessages("The live player failed")
    object MissingStripeConfigKlarna : EmbraceLogMessages("Klarna needs a Stripe configuration, which is missing")
    object CheckoutError : EmbraceLogMessages("Checkout failed")
}
