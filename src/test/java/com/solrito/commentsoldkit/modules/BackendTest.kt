package com.solrito.commentsoldkit.modules

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.favorite.FavoritesStore
import com.solrito.commentsoldkit.services.analytics.AnalyticsService
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.components.SingletonComponent
import io.freshpaint.android.Freshpaint
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer

/** What the view models are built from, as Hilt provides it. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ViewModelDependencies {
    /**
     * Each returns what SingletonComponent gives the app's own code, so tests act on the same
     * objects.
     */
    fun service(): CSService
    fun serviceManager(): CSServiceManager
    fun settingsManager(): CSSettingsManager
    fun dataStorage(): DataStorage
    fun csLogger(): CSLogger
    fun freshpaintEventService(): FreshpaintEventService
    fun analyticsService(): AnalyticsService
    fun freshpaint(): Freshpaint
}

/**
 * Base of the tests against the backend stand-in (each a @HiltAndroidTest): starts it before Hilt
 * first builds Retrofit, and waits on the main looper, where the app's callbacks land.
 */
abstract class BackendTest {

    @get:Rule
    val hiltRule = HiltAndroidRule(this)

    lateinit var server: BackendServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the entry point is taken only after the rule has built the component.
     */
    val deps: ViewModelDependencies by lazy { EntryPointAccessors.fromApplication(app, ViewModelDependencies::class.java) }

    @Before
    fun startServer() {
        // Started in @Before, before Hilt first builds Retrofit, so the properties carry this
        // test's port.
        server = BackendServer(0)
        System.setProperty("server.url", server.url())
        System.setProperty("beacon.url", server.url() + "beacon")
        // The favourites store is a static singleton that outlives each test, so it is emptied
        // here.
        FavoritesStore.getInstance().clear()
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so a later test without a server doesn't point at this stopped one.
        System.clearProperty("server.url")
        System.clearProperty("beacon.url")
    }

    /** Runs the main looper until [done] holds, 10 s at most. */
    fun waitUntil(done: () -> Boolean) {
        // Polls in 10 ms steps; the looper runs only on the test thread here.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Throws rather than returning, so a slow call fails the test at this point.
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for a while, for checks that nothing arrives. */
    fun settle() {
        // Only 400 ms: something posted later than that still escapes the check.
        val end = System.currentTimeMillis() + 400
        waitUntil { System.currentTimeMillis() > end }
    }

    /** Every value posted from now on. */
    fun <T> LiveData<T>.record(): List<T?> = mutableListOf<T?>().also { values -> observeForever { values.add(it) } }

    /** The server's favourite product ids. */
    fun serverFavorites(): List<Int> = deps.service().getAllFavorites().execute().body()!!

    /** Loads the app config from the server, as the app's start does. */
    fun loadAppConfig() {
        // No callback; the wait below watches the kept config instead, assuming isFavoritesEnabled
        // is false until the server's config arrives.
        deps.settingsManager().loadAppConfig(null)
        waitUntil { deps.settingsManager().appConfig.isFavoritesEnabled }
    }
}
