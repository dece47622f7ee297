package com.solrito.commentsoldkit.api

import android.os.Looper
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import dagger.hilt.components.SingletonComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import stubs.backend.BackendServer

/** CSServiceManager and CSService as Hilt wires them, against the backend stand-in. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class CSServiceManagerTest {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Services {
        fun serviceManager(): CSServiceManager
        fun service(): CSService
    }

    @get:Rule
    val hiltRule = HiltAndroidRule(this)

    private lateinit var server: BackendServer

    @Before
    fun startServer() {
        server = BackendServer(0)
        // Read when Hilt first builds Retrofit, which happens after this.
        System.setProperty("server.url", server.url())
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("server.url")
    }

    /** Sends the call through makeRequest and waits for its callback on the main thread. */
    private fun <T> send(call: (CSService) -> Call<T>): Pair<T?, Throwable?> {
        val services = EntryPointAccessors.fromApplication(RuntimeEnvironment.getApplication(), Services::class.java)
        var answer: Pair<T?, Throwable?>? = null
        services.serviceManager().makeRequest(false, call(services.service()), object : CSCallback<T> {
            override fun onSuccess(obj: T) {
                answer = obj to null
            }

            override fun onError(t: Throwable) {
                answer = null to t
            }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer ?: throw AssertionError("no answer")
    }

    @Test
    fun categoryProductsInStockInASize() {
        val (result, error) = send { it.getProductsCategoryIDs("3", "S", true) }
        assertNull(error)
        assertEquals(listOf(108, 110), result?.products?.map { it.productID })
        assertEquals(2, result?.totalItems)
    }

    @Test
    fun unknownCategoryGoesToOnError() {
        val (result, error) = send { it.getCategory("99") }
        assertNull(result)
        assertEquals(404, (error as CSServiceException).code)
        assertEquals("Unknown category 99", error.message)
    }
}
