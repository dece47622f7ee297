/*
 * Drives MainActivityViewModel against the test backend and DataStorage. The first test covers the
 * live check, the cart count and the user status. It also covers how the notification answer is
 * posted once a device token exists, the live check with live turned off, and a failed status
 * call. The second links Facebook, checks the stored user fields and then the topics and analytics
 * set on a first and a later launch. The third checks how app config, the feature flag overrides,
 * the shown flag and the JWT decide the shop tab, CMS and the sign-in sheet.
 */
package com.solrito.commentsoldkit.modules.major

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.solrito.commentsoldkit.entities.CSAppConfig
import com.solrito.commentsoldkit.entities.CSOnboardingScreenType
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.modules.BackendTest
import com.solrito.commentsoldkit.services.data.DataStorage
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class MainActivityViewModelTest : BackendTest() {

    /**
     * dataStorage can be swapped so a later launch reads a different stored choice.
     */
    private fun viewModel(dataStorage: DataStorage = deps.dataStorage()) = MainActivityViewModel(deps.service(),
        deps.serviceManager(), deps.settingsManager(), dataStorage, deps.csLogger(), deps.freshpaintEventService(),
        deps.analyticsService(), app)

    /**
     * A getter, so each read asks deps for the storage again.
     */
    private val storage get() = deps.dataStorage()

    @Test
    fun liveCartCountUserStatusAndDeviceInfo() {
        val viewModel = viewModel()
        viewModel.checkForLive()
        deps.service().addItemToCart(CSPostItem("101", "10101", null, null)).execute()
        // With a customer JWT stored, the user status comes back as not a guest.
        storage.setString("jwt", "jwt-customer-501")
        viewModel.countCartItems()
        viewModel.getUserStatus()
        waitUntil { viewModel.currentState.run { liveSaleStream != null && cartCount == 1 && userStatus != null } }
        assertEquals(9001, viewModel.currentState.liveSaleStream?.streamID)
        assertFalse(viewModel.currentState.userStatus!!.isGuest)

        // No token yet ("notSet"): nothing is posted; then the token goes with the answer.
        viewModel.updateNotificationPromptResponse(isEnabled = true, wasPrompted = true)
        storage.setString("fcm-deviceToken", "token-1")
        viewModel.updateNotificationPromptResponse(isEnabled = false, wasPrompted = true)
        waitUntil { server.devices.isNotEmpty() }
        // Waits out any second post, so single() shows that only one device was sent.
        settle()
        assertEquals("token-1", server.devices.single().get("deviceToken").asString)

        // Live is turned off in the app config, and a new view model then checks again.
        deps.settingsManager().setAppConfig(CSAppConfig(isLiveEnabled = false))
        val liveOff = viewModel()
        liveOff.checkForLive()
        settle()
        assertNull(liveOff.currentState.liveSaleStream)

        server.stop()
        // With the server down the status call fails and userStatus returns to null.
        viewModel.getUserStatus()
        waitUntil { viewModel.currentState.userStatus == null }
    }

    @Test
    fun facebookLinkAndTopicsOnFirstAndLaterLaunch() {
        val viewModel = viewModel()
        // orderNotes is set so the check below can show that linking empties it.
        storage.setString("orderNotes", "Leave at the door")
        viewModel.linkFacebook("facebook-token")
        waitUntil { storage.getString("jwt") == "jwt-customer-501" }
        // Linking stores the user id and email, resets guest_jwt to notSet and empties orderNotes.
        assertEquals(listOf("501", "jamie@example.com", "notSet", ""),
            listOf("userID", "email", "guest_jwt", "orderNotes").map { storage.getString(it) })

        // The singletons' recorded topics and properties are cleared so only this test's calls
        // show.
        val messaging = FirebaseMessaging.getInstance().apply { topics.clear() }
        val analytics = FirebaseAnalytics.getInstance(app).apply { userProperties.clear() }
        assertTrue(viewModel.isFirstLaunch())
        viewModel.setFirstLaunch(app)
        // A first launch subscribes to android-all and marks notifications as enabled.
        assertEquals(setOf("android-all"), messaging.topics)
        assertEquals("true", analytics.userProperties["notifications_enabled"])

        // A later launch replays the stored choice.
        val laterLaunch = DataStorage(app).apply { setBoolean("all", false) }
        // With "all" stored as false no topic is subscribed and notifications_enabled is "false".
        viewModel(laterLaunch).setFirstLaunch(app)
        assertEquals(emptySet<String>(), messaging.topics)
        assertEquals("false", analytics.userProperties["notifications_enabled"])
    }

    @Test
    fun shopTabCmsSignInSheetAndLogout() {
        val viewModel = viewModel()
        // The override is "true" here, yet the tab stays hidden under the default config.
        storage.setString("feature_flag_categories_override", "true")
        // The defaults hide the shop tab whatever the override, hide CMS, and onboard full height.
        assertFalse(viewModel.shouldShowShopTab())
        assertTrue(viewModel.shouldHideCMS())
        assertFalse(viewModel.showSignInSheet())

        storage.setString("feature_flag_categories_override", "false")
        // After the server's config loads, with the override now "false", the shop tab shows and
        // CMS is not hidden.
        loadAppConfig()
        assertTrue(viewModel.shouldShowShopTab())
        assertFalse(viewModel.shouldHideCMS())

        // Half-height onboarding is what lets showSignInSheet return true for a user without a
        // JWT.
        deps.settingsManager().setAppConfig(CSAppConfig(hideShopTab = false, onboardingScreen = CSOnboardingScreenType.HALF_HEIGHT))
        assertFalse(viewModel.shouldShowShopTab())
        assertTrue(viewModel.showSignInSheet())
        // Once the sheet has been shown it is not offered again.
        viewModel.hasShownSignInSheet = true
        assertFalse(viewModel.showSignInSheet())
        viewModel.hasShownSignInSheet = false
        // A stored JWT also keeps the sheet from showing.
        storage.setString("jwt", "jwt-customer-501")
        assertFalse(viewModel.showSignInSheet())

        // logout resets jwt to notSet, so the sheet is offered again.
        viewModel.logout()
        assertEquals("notSet", storage.getString("jwt"))
        assertTrue(viewModel.showSignInSheet())
    }
}
