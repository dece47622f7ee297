/*
 * Holds the app's remote configuration as a serializable data class whose properties Gson maps
 * from snake_case JSON keys, with constructor defaults for each value. Computed properties derive
 * answers from the raw fields: whether Square is usable, which countries are supported, whether
 * minimum-version data is present, and the profile link list with a fixed privacy-policy entry
 * placed first. No derived value is cached, so each read recomputes from the current fields.
 */
package com.solrito.commentsoldkit.entities

import android.content.Context
import com.solrito.commentsoldkit.R
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSAppConfig (
    @SerializedName("autoplay_stl_videos")
    val isAutoplaySTLVideos: Boolean = false,
    @SerializedName("autoplay_fit_videos")
    val isAutoplayFitVideos: Boolean = false,
    @SerializedName("cart_expiration_warning_enabled")
    val isCartExpirationWarningEnabled: Boolean = false,
    @SerializedName("colors")
    val colors: CSColors = CSColors(),
    @SerializedName("facebook_advertiser_tracking_enabled")
    val isFacebookAdvertiserTrackingEnabled: Boolean? = false,
    @SerializedName("facebook_app_id")
    val facebookAppId: String? = null,
    @SerializedName("favorites_enabled")
    val isFavoritesEnabled: Boolean = false,
    @SerializedName("feature_flags")
    val featureFlags: CSFeatureFlagData? = null,
    @SerializedName("guest_checkout_enabled")
    val isGuestCheckoutEnabled: Boolean? = true,
    @SerializedName("hide_shop_tab")
    val hideShopTab: Boolean? = true,
    @SerializedName("images")
    val images: CSImages = CSImages(),
    @SerializedName("intercom_app_id")
    val intercomAppId: String? = "",
    @SerializedName("intercom_enabled")
    val isIntercomEnabled: Boolean = false,
    @SerializedName("intercom_key_android")
    val intercomKeyAndroid: String? = null,
    @SerializedName("klarna_enabled")
    val isKlarnaEnabled: Boolean = false,
    @SerializedName("klaviyo_enabled")
    val isKlaviyoEnabled: Boolean = false,
    @SerializedName("live_enabled")
    val isLiveEnabled: Boolean = true,
    @SerializedName("onboarding_screen_type")
    val onboardingScreen: CSOnboardingScreenType = CSOnboardingScreenType.FULL_HEIGHT,
    @SerializedName("order_notes_enabled")
    val isOrderNotesEnabled: Boolean = true,
    @SerializedName("payment_provider")
    val paymentProvider: String = "",
    @SerializedName("paypal_enabled")
    val isPaypalEnabled: Boolean = false,
    @SerializedName("pip_enabled")
    val isPipEnabled: Boolean = false,
    @SerializedName("profile_links")
    private val profile_links: List<CSProfileLink>? = emptyList(),
    @SerializedName("pusherCluster")
    val pusherCluster: String = "",
    @SerializedName("pusherKey")
    val pusherKey: String = "",
    @SerializedName("session_timeout")
    val attributionInterval: Int = 14400, //defaults to 4 hours in seconds
    @SerializedName("sezzle_enabled")
    val isSezzleEnabled: Boolean = false,
    @SerializedName("square_application_id")
    val squareAppId: String? = "",
    @SerializedName("stripe_enabled")
    val isStripeEnabled: Boolean = false,
    @SerializedName("stripe_key")
    val stripeKey: String = "",
    @SerializedName("waitlist_auth_enabled")
    val isWaitlistAuthEnabled: Boolean = false,
    @SerializedName("waitlist_auth_w_coupon")
    val isWaitlistAuthWCoupon: Boolean = false,

    @SerializedName("minimum_app_versions")
    val minimumVersion: CSAppVersions? = null,

    private val countries: List<String>? = emptyList()
    ) : Serializable {

    // Title and base URL for the privacy-policy link that getProfileLinks builds and deduplicates
    // by this exact title.
    companion object {
        const val APP_PRIVACY_POLICY_TITLE = "App Privacy Policy"
        const val APP_PRIVACY_POLICY_URL = "https://privacy.example/"
        const val APP_POLICY_KEY = "app-policy"
    }

    // Declared in the class body, so it is not a constructor parameter and is left out of equals,
    // hashCode, toString and copy; the private setter blocks writes from outside the class.
    @SerializedName("stripe_custom_connect_enabled")
    var isStripeCustomConnectEnabled: Boolean = false
        private set

    // The literal text "null" counts as absent as well as a real null or an empty string, so
    // squareAppId = "null" gives false.
    val isSquareEnabled: Boolean
        get() = squareAppId != null && squareAppId != "null" && squareAppId.isNotEmpty()

    val supportedCountries: Set<CSCountry>
        get() {
            // US is always in the result, even when countries is null or empty.
            val set: MutableSet<CSCountry> = mutableSetOf(CSCountry.US)
            countries?.forEach { countryStr ->
                try {
                    // valueOf matches enum constant names exactly and is case-sensitive, so an
                    // entry like "us" throws and is skipped silently; duplicates collapse in the
                    // set.
                    set.add(CSCountry.valueOf(countryStr))
                } catch (ex: Exception) {
                }
            }
            return set
        }

    val androidMinVersion: String?
        get() = minimumVersion?.android

    // True only when minimumVersion exists and its android value is neither null nor empty.
    val isVersionFieldsValid: Boolean
        get() = minimumVersion != null && !androidMinVersion.isNullOrEmpty()

    // Returns the server links with any entry titled APP_PRIVACY_POLICY_TITLE replaced by a single
    // generated one at index 0.
    fun getProfileLinks(context: Context): List<CSProfileLink> {
        val toReturn = ArrayList<CSProfileLink>()
        // Copies into a new list so the removal below never touches the config's own list.
        profile_links?.let { toReturn.addAll(it) }

        // the privacy policy link is always inserted first below
        toReturn.removeIf { it.title == APP_PRIVACY_POLICY_TITLE }

        // The URL is APP_PRIVACY_POLICY_URL followed by the shop_api_name string resource from the
        // given context.
        toReturn.add(
            0,
            CSProfileLink(
                APP_PRIVACY_POLICY_TITLE,
                APP_PRIVACY_POLICY_URL + context.getString(R.string.shop_api_name)
            )
        )

        // Returns a read-only copy of the mutable working list.
        return toReturn.toList()
    }
}
