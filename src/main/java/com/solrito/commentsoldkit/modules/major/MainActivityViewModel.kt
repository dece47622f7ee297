/*
 * Backs the main screen by keeping search flags, the live sale stream, user status, sign-in events
 * and cart count in MainActivityState, and every change goes through setState copies. Network
 * calls go through serviceManager.makeRequest, and their callbacks write results into that state,
 * while postDeviceInfo is enqueued directly and its outcome is ignored. Keys in dataStorage are
 * shared with other code: jwt and fcm-deviceToken drive sign-in and device reporting, and the all
 * flag decides whether the android-all topic is joined on launch. Search analytics need
 * updateResultCount before searchEvent so the reported count matches the latest query.
 */
package com.solrito.commentsoldkit.modules.major

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSLinkFacebook
import com.solrito.commentsoldkit.entities.CSLiveSaleStream
import com.solrito.commentsoldkit.entities.CSOnboardingScreenType
import com.solrito.commentsoldkit.entities.CSPostDeviceInfo
import com.solrito.commentsoldkit.entities.CSUserStatus
import com.solrito.commentsoldkit.modules.base.BaseViewModel
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceLogMessages
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.services.analytics.AnalyticsService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.Event
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import hotchemi.android.rate.AppRate
import io.embrace.android.embracesdk.Embrace
import io.intercom.android.sdk.Intercom
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@HiltViewModel
class MainActivityViewModel @Inject constructor(
    private val service: CSService,
    private val serviceManager: CSServiceManager,
    val settingsManager: CSSettingsManager,
    val dataStorage: DataStorage,
    private val csLogger: CSLogger,
    private val freshpaintEventService: FreshpaintEventService,
    private val analyticsService: AnalyticsService,
    application: Application
) : BaseViewModel<MainActivityState>(MainActivityState(), application) {

    /**
     * Last search result count, kept only so searchEvent can report it; it starts at 0, so a
     * search before any update reports zero results.
     */
    private var _resultCount: Int = 0
    /**
     * Set by the caller once the sheet has been shown; while it is true, both sign-in sheet checks
     * return false.
     */
    var hasShownSignInSheet: Boolean = false
    var wasBackPressEvent: Boolean = false

    /**
     * Both flags are reset every time this view model is created, so a payment or banner dismissal
     * from an earlier instance does not carry over.
     */
    init {
        dataStorage.setBoolean("PROCESSING_PAYMENT", false)
        dataStorage.setBoolean("BANNER_DISMISSED", false)
    }

    fun checkForLive() {
        // When live is off in the app config no request is made, and liveSaleStream keeps its
        // previous value.
        if (settingsManager.appConfig.isLiveEnabled) {
            viewModelScope.launch {
                // The launch runs in viewModelScope, so it is cancelled when the view model is
                // cleared.
                serviceManager.makeRequest(
                    false,
                    service.getLiveSaleStream(),
                    object : CSCallback<CSLiveSaleStream?> {
                        override fun onSuccess(obj: CSLiveSaleStream?) {
                            // A null stream is stored as it is, which clears any earlier value.
                            setState { it.copy(liveSaleStream = obj) }
                        }

                        // Errors leave liveSaleStream unchanged.
                        override fun onError(ex: Throwable) {
                        }
                    }
                )
            }
        }
    }

    fun setHomeSearchEnabled(isEnabled: Boolean) {
        setState { it.copy(isHomeSearchEnabled = isEnabled) }
    }

    fun setShopSearchEnabled(isEnabled: Boolean) {
        setState { it.copy(isShopSearchEnabled = isEnabled) }
    }

    /**
     * Only stores the count; nothing is sent until searchEvent is called.
     */
    fun updateResultCount(searchResultCount: Int) {
        _resultCount = searchResultCount
    }

    fun searchEvent(query: String) {
        // Pairs the query with the count last given to updateResultCount; for example,
        // updateResultCount(12) followed by searchEvent("boots") reports boots with 12.
        freshpaintEventService.search(query, _resultCount)
    }

    /**
     * The default empty string clears the query.
     */
    fun updateSearchQuery(query: String = "") {
        setState { it.copy(searchQuery = query) }
    }

    fun clearSearchFilters() {
        settingsManager.selectedSearchOptions.clearSelectedOptions()
    }

    /**
     * Null arguments are defaulted, promptGiven to false and permissionGiven to true, so a call
     * with no arguments reports an unprompted device with permission granted.
     */
    fun updateNotificationPromptResponse(isEnabled: Boolean? = null, wasPrompted: Boolean? = null) {
        // "notSet" marks a missing FCM token
        val deviceToken = dataStorage.getString("fcm-deviceToken").takeIf { it != "notSet" }

        // Nothing is posted when no usable token is stored.
        deviceToken?.let { token ->
            val postDeviceInfo = CSPostDeviceInfo(
                deviceToken = token,
                deviceName = "${Build.MANUFACTURER} - ${Build.MODEL}",
                deviceVersion = "Android ${Build.VERSION.SDK_INT}",
                promptGiven = wasPrompted ?: false,
                permissionGiven = isEnabled ?: true
            )
            // Both callbacks are empty, so the response and any failure are dropped and state is
            // not touched.
            service.postDeviceInfo(postDeviceInfo)
                .enqueue(object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                    }
                })
        }
    }

    /**
     * The hasShownSignInSheet check here repeats one inside shouldShowSignInSheet, so the result is false
     * once the caller sets hasShownSignInSheet, whatever the config or login state.
     */
    fun showSignInSheet(): Boolean {
        return shouldShowSignInSheet() && !hasShownSignInSheet
    }

    fun getUserStatus() {
        // Passes the stored token value as it is, without the notSet filter used in
        // updateNotificationPromptResponse.
        serviceManager.makeRequest(
            false,
            service.getUserStatus(dataStorage.getString("fcm-deviceToken")),
            object : CSCallback<CSUserStatus?> {
                override fun onSuccess(obj: CSUserStatus?) {
                    setState { it.copy(userStatus = obj) }
                }

                override fun onError(ex: Throwable) {
                    // On error the failure is logged to Embrace and userStatus is reset to null,
                    // so an earlier status is not kept.
                    Embrace.getInstance().logError(EmbraceLogMessages.UserStatusError.message)
                    setState { it.copy(userStatus = null) }
                }
            }
        )
    }

    fun linkFacebook(accessToken: String) {
        serviceManager.makeRequest(false, service.linkFacebook(accessToken),
            object : CSCallback<CSLinkFacebook?> {
                override fun onSuccess(obj: CSLinkFacebook?) {
                    // Each account field is written only when it is present, but whenever an
                    // account comes back the guest token is reset to notSet and orderNotes is
                    // cleared.
                    obj?.let {
                        it.account?.let { account ->
                            account.customerId?.let { id ->
                                dataStorage.setString("userID", id)
                            }
                            dataStorage.setString("guest_jwt", "notSet")
                            account.jwt?.let { jwt ->
                                dataStorage.setString("jwt", jwt)
                            }
                            account.email?.let { email ->
                                dataStorage.setString("email", email)
                            }
                            dataStorage.setString("orderNotes", "")
                            // signedIn is emitted, wrapped in Event, only when a jwt came back; an
                            // account without a jwt updates storage but does not signal sign-in.
                            account.jwt?.let { setState { state -> state.copy(signedIn = Event(true)) } }
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    // intentional no-op
                }
            })
    }

    fun isFirstLaunch() : Boolean {
        return dataStorage.isFirstLaunch()
    }

    fun setFirstLaunch(context: Context) {
        // On first launch the device joins the topic and stores the all flag; on later launches
        // the stored flag decides whether it rejoins or leaves.
        if (dataStorage.isFirstLaunch()) {
            subscribeToAll(context)
        } else {
            reEnrollNotificationTopics(context)
        }
    }

    private fun subscribeToAll(context: Context) {
        // Recording all as true lets later launches, through reEnrollNotificationTopics, keep the
        // subscription.
        dataStorage.setBoolean("all", true)
        FirebaseMessaging.getInstance().subscribeToTopic("android-all")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics.setUserProperty("notifications_enabled", "true")
    }

    private fun reEnrollNotificationTopics(context: Context) {
        // A missing all flag reads as false, so the device is unsubscribed and the analytics
        // property is set to false.
        if (dataStorage.getBoolean("all", false)) {
            FirebaseMessaging.getInstance().subscribeToTopic("android-all")
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.setUserProperty("notifications_enabled", "true")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("android-all")
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            firebaseAnalytics.setUserProperty("notifications_enabled", "false")
        }
    }

    fun viewLoginModalShopScreen() {
        freshpaintEventService.viewLoginModalShopScreen()
    }

    /**
     * True only when onboarding is any type other than FULL_HEIGHT, the sheet has not been shown,
     * and no jwt is stored (a missing jwt defaults to notSet).
     */
    private fun shouldShowSignInSheet() =
        (settingsManager.appConfig.onboardingScreen != CSOnboardingScreenType.FULL_HEIGHT
                        && !hasShownSignInSheet
                        && dataStorage.getString("jwt", "notSet") == "notSet")

    fun shouldShowShopTab() : Boolean {
        // hideShopTab set to true always hides the tab, while null does not; otherwise the tab
        // shows if the stored override is exactly "true" or the config's shopTabEnabled is true.
        // toBooleanStrictOrNull turns "TRUE" or null into null, which counts as not set.
        return settingsManager.appConfig.hideShopTab != true &&
                (
                        dataStorage.getString("feature_flag_categories_override")?.toBooleanStrictOrNull() == true
                        ||
                       settingsManager.appConfig.featureFlags?.android?.shopTabEnabled == true
                )
    }

    fun logError(message: String) {
        csLogger.logError(message)
    }

    fun getTintColor() = settingsManager.appConfig.colors.tintColorInt

    /**
     * Clears the rating prompt's agree flag, then the session through serviceManager, then
     * Intercom when it is enabled.
     */
    fun logout() {
        val context = getApplication<Application>().applicationContext
        AppRate.with(context).clearAgreeShowDialog()
        serviceManager.logout()
        if (settingsManager.appConfig.isIntercomEnabled) {
            try {
                // An IllegalStateException from Intercom is swallowed, so logout returns normally
                // after the earlier steps.
                Intercom.client().logout()
            } catch (e: IllegalStateException) {

            }
        }
    }

    fun shouldHideCMS() : Boolean {
        // Hides CMS unless the override is exactly "true" or the config has both isKitVersionValid
        // and enabled set to true. For example, override null, enabled true and isKitVersionValid
        // false gives true, so CMS stays hidden.
        return dataStorage.getString("feature_flag_cms_override").toBooleanStrictOrNull() != true &&
                !(settingsManager.appConfig.featureFlags?.android?.cmsPages?.isKitVersionValid == true &&
                        settingsManager.appConfig.featureFlags?.android?.cmsPages?.enabled == true)
    }

    fun startFenbenorBeacon() {
        // Hands analyticsService's beacon to the logger's fenbenorAppEventsService; no state in
        // this class changes.
        csLogger.fenbenorAppEventsService.setFenbenorBeacon(analyticsService.fenbenorBeacon)
    }

    fun countCartItems() {
        // Unlike the other requests here, this one passes true as the first makeRequest argument.
        serviceManager.makeRequest(
            true,
            service.getCartCount(),
            object : CSCallback<CSCartCount?> {
                override fun onSuccess(obj: CSCartCount?) {
                    // A null response leaves cartCount unchanged, and so does an error.
                    obj?.let {
                        setState { state -> state.copy(cartCount = it.count) }
                    }
                }

                override fun onError(ex: Throwable) {
                }

            }
        )
    }

}
