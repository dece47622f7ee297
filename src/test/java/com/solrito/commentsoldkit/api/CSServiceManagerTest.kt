/*
 * Runs real Retrofit calls through the CSServiceManager and CSService that Hilt wires, against
 * BackendServer, turning each callback into a (result, error) pair. One test checks that a
 * filtered category query reaches onSuccess with the parsed products and total; the other that an
 * unknown id reaches onError as a CSServiceException carrying the 404 code and the server's
 * message.
 */
package com.solrito.commentsoldkit.api

import com.solrito.commentsoldkit.modules.BackendTest
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Call

/** CSServiceManager and CSService as Hilt wires them, against the backend stand-in. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class CSServiceManagerTest : BackendTest() {

    /** Sends the call through makeRequest and waits for its callback on the main thread. */
    private fun <T> send(call: (CSService) -> Call<T>): Pair<T?, Throwable?> {
        // Stays null until either callback fires; if neither does, waitUntil throws timed out
        // after 10 s.
        var answer: Pair<T?, Throwable?>? = null
        deps.serviceManager().makeRequest(false, call(deps.service()), object : CSCallback<T> {
            override fun onSuccess(obj: T) {
                answer = obj to null
            }

            override fun onError(t: Throwable) {
                answer = null to t
            }
        })
        waitUntil { answer != null }
        return answer!!
    }

    @Test
    fun categoryProductsInStockInASize() {
        // Category 3, size S, in stock only: BackendServer answers with products 108 and 110 and a
        // total of 2.
        val (result, error) = send { it.getProductsCategoryIDs("3", "S", true) }
        assertNull(error)
        assertEquals(listOf(108, 110), result?.products?.map { it.productID })
        assertEquals(2, result?.totalItems)
    }

    @Test
    fun unknownCategoryGoesToOnError() {
        val (result, error) = send { it.getCategory("99") }
        assertNull(result)
        // The cast itself fails the test if onError got anything but a CSServiceException.
        assertEquals(404, (error as CSServiceException).code)
        assertEquals("Unknown category 99", error.message)
    }
}
