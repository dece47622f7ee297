/*
 * Checks the Freshpaint event service against the client that EventsModule provides, reading what
 * the client received from its received list. The first test sends a user update and three events
 * through one service. It checks that a Start Session track comes first, that every later track
 * carries its session id, and that user, product, cart and order ids are built as a prefix, the
 * shop id "demoshop" and the number. The second test seeds DataStorage with a session id and time
 * to check the thirty-minute cutoff: 29 minutes keeps the stored id, while 31 minutes starts and
 * stores a new one.
 */
package com.solrito.commentsoldkit.modules.events

import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSOrder
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.services.data.DataStorage
import io.freshpaint.android.Freshpaint
import io.freshpaint.android.Freshpaint.Call.Identify
import io.freshpaint.android.Freshpaint.Call.Track
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FreshpaintEventServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dataStorage = DataStorage(app)
    /**
     * Each service() call in a test shares this one client, so tracks() sees events from all of
     * them; the second test clears received between its halves for that reason.
     */
    private val freshpaint: Freshpaint = EventsModule.provideFreshpaint(app)

    private fun service() = EventsModule.provideFreshpaintEventService(freshpaint, dataStorage, app)

    /**
     * Keeps only Track calls; Identify calls land in the same received list and are dropped here.
     */
    private fun tracks() = freshpaint.received.filterIsInstance<Track>()

    @Test
    fun sessionUserAndEventsReachTheClient() {
        val service = service()
        service.updateUser(42)
        service.search("dress", 3)
        service.addProduct(ProductLocations.SEARCH, true, CSProduct(productID = 7, cartID = 9, productName = "Dress"),
            CSVariant(id = 1, productID = 7, size = "M", price = 19.5, quantity = 1))
        service.placeOrder(CSCheckoutCompletedSummary(true, CSCheckoutCompletedSummary.Order(orderId = 5, total = 25.0,
            subtotal = 19.5, products = listOf(CSOrder(cartID = 9, productID = 7, productName = "Dress")))), 9)

        // Destructuring takes the first four tracks in order, so Start Session must be emitted
        // before Search, the first event asked for.
        val (start, search, addProduct, placeOrder) = tracks()
        val sessionId = start.properties["session id"].toString()
        assertEquals("Start Session", start.event)
        assertEquals(listOf("Search", "Add Product", "Place Order"), listOf(search, addProduct, placeOrder).map { it.event })
        listOf(search, addProduct, placeOrder).forEach { assertEquals(sessionId, it.properties["session id"].toString()) }

        val identify = freshpaint.received.filterIsInstance<Identify>().single()
        // User 42 becomes c-demoshop-42: the prefix, the shop id that traits also report, then the
        // number.
        assertEquals("c-demoshop-42", identify.userId)
        assertEquals("demoshop", identify.traits!!["shop id"])
        assertEquals(true, identify.traits!!["signed in"])

        assertEquals("dress", search.properties["query"])
        assertEquals(3, search.properties["result_count"])
        assertEquals("search", addProduct.properties["product_location"])
        // Product 7 and cart 9 take the pr- and crt- prefixes in the same form; order 5 below
        // takes ord-.
        assertEquals("pr-demoshop-7", addProduct.properties["product_id"])
        assertEquals("crt-demoshop-9", addProduct.properties["cart_id"])
        // Only the variant's size is sent, and the price is the variant's 19.5.
        assertEquals(mapOf("size" to "M"), addProduct.properties["variant"])
        assertEquals(19.5, addProduct.properties["price"])
        assertEquals("ord-demoshop-5", placeOrder.properties["order_id"])
        assertEquals(25.0, placeOrder.properties["total"])
        // total is the order's 25.0 and revenue its subtotal 19.5.
        assertEquals(19.5, placeOrder.properties["revenue"])
        assertEquals("none", placeOrder.properties["payment_processor"])
        // Inside products the id stays the bare string "7", unlike the prefixed product_id of Add
        // Product.
        assertEquals("7", (placeOrder.properties["products"] as List<*>).map { (it as Map<*, *>)["product_id"] }.single())
    }

    @Test
    fun aStoredSessionIsKeptWithinThirtyMinutesAndRenewedAfter() {
        val storedId = "6f1c1e0a-6f43-4a4e-9a59-2f0b7e2d3c11"
        dataStorage.setString("freshpaintSessionId", storedId)
        // 29 minutes ago is inside the window, so no Start Session is tracked and the stored id is
        // reused.
        dataStorage.setLong("freshpaintSessionTime", Instant.now().minusSeconds(29 * 60).epochSecond)
        service().viewMyFeed()
        assertEquals(listOf("View My Feed"), tracks().map { it.event })
        assertEquals(storedId, tracks().last().properties["session id"].toString())

        // Empties the shared client so the destructuring below sees only the second run's tracks.
        freshpaint.received.clear()
        // 31 minutes ago is past the window: a new id is made, announced by Start Session and
        // written back to DataStorage.
        dataStorage.setLong("freshpaintSessionTime", Instant.now().minusSeconds(31 * 60).epochSecond)
        service().viewMyFeed()
        val (start, viewMyFeed) = tracks()
        assertEquals("Start Session", start.event)
        assertNotEquals(storedId, viewMyFeed.properties["session id"].toString())
        assertEquals(start.properties["session id"], viewMyFeed.properties["session id"].toString())
        assertEquals(dataStorage.getString("freshpaintSessionId"), start.properties["session id"])
    }
}
