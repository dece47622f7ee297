package com.solrito.commentsoldkit.api

import android.os.Looper
import com.solrito.commentsoldkit.App
import com.solrito.commentsoldkit.dagger.AppModule
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.services.data.DataStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CSServiceManagerTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val authorizations = mutableListOf<String?>()

    init {
        server.createContext("/") { exchange ->
            authorizations += exchange.requestHeaders.getFirst("Authorization")
            val (code, body) = if (exchange.requestURI.path == "/products/search") {
                200 to """{"products":[{"productID":7,"isFavorite":true}],"totalItems":1}"""
            } else {
                404 to """{"message":"No such category"}"""
            }
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun <T> await(call: (CSCallback<T?>) -> Unit): Pair<T?, Throwable?> {
        var result: Pair<T?, Throwable?>? = null
        call(object : CSCallback<T?> {
            override fun onSuccess(obj: T?) { result = obj to null }
            override fun onError(t: Throwable?) { result = null to t }
        })
        val deadline = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!
    }

    @Test
    fun answersAndServerErrorsReachTheCallbackWithTheStoredToken() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val dataStorage = DataStorage(app)
        val gson = AppModule.provideGson()
        val manager = CSServiceManager(dataStorage, gson)
        System.setProperty("server.url", "http://127.0.0.1:${server.address.port}/")
        val service = try {
            AppModule.provideCSService(AppModule.provideRetrofit(app, AppModule.provideOkHttpClient(manager), gson))
        } finally {
            System.clearProperty("server.url")
        }
        dataStorage.setString("guest_jwt", "guest-token")

        val (result, _) = await<CSSearchResult> { manager.makeRequest(false, service.searchProducts(), it) }
        assertEquals(7, result!!.products!!.single().productID)

        val (_, error) = await<Any> { manager.makeRequest(false, service.getCategory("99"), it) }
        assertEquals("No such category", error!!.message)
        assertEquals(404, (error as CSServiceException).code)
        assertEquals(listOf<String?>("Bearer guest-token", "Bearer guest-token"), authorizations)

        manager.logout()
        val (_, signInError) = await<Any> { manager.makeRequest(true, service.getCartCount(), it) }
        assertEquals(401, (signInError as CSServiceException).code)
        assertEquals(2, authorizations.size)

        assertEquals(CSMenuDestination.Collection("summer-sale"), CSMenuDestination.parse("collection/summer-sale"))
        assertEquals(CSMenuDestination.ExternalPage("https://a.example/b"), CSMenuDestination.parse("external/https://a.example/b"))
        assertEquals(CSMenuDestination.Error, CSMenuDestination.parse("category/"))
        assertEquals(CSMenuDestination.Error, CSMenuDestination.parse("feed", isHeader = true))
    }
}
