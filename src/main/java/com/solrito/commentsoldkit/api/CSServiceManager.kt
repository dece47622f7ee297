package com.solrito.commentsoldkit.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solrito.commentsoldkit.services.data.DataStorage
import java.net.HttpURLConnection
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs [CSService] calls and hands their answers to a [CSCallback] (on the main thread, through
 * Retrofit's callback executor). Every request carries the stored jwt, else the guest jwt, as
 * "Authorization: Bearer <token>": [authorizationToken] is read by the HTTP client's interceptor.
 */
@Singleton
class CSServiceManager @Inject constructor(
    private val dataStorage: DataStorage,
    private val gson: Gson
) {

    /** The customer's jwt, else the guest jwt, else null. */
    fun authorizationToken(): String? =
        listOf(KEY_JWT, KEY_GUEST_JWT)
            .map { dataStorage.getString(it) }
            .firstOrNull { it != DataStorage.NOT_SET && it.isNotEmpty() }

    /**
     * Sends [serverCall]. A 2xx answer goes to onSuccess (with null when it has no body); any other
     * status to onError with a [CSServiceException] holding the server's message; a network failure
     * to onError as is. With [requiresLogin] and no token the call is not sent: onError gets a 401
     * [CSServiceException].
     */
    fun <T> makeRequest(requiresLogin: Boolean, serverCall: Call<T>, callback: CSCallback<in T>) {
        // The check runs before sending, so a sign-in-only call with no token never reaches the
        // server. onError then runs at once on the caller's thread, not via the main-thread
        // executor.
        if (requiresLogin && authorizationToken() == null) {
            callback.onError(CSServiceException(HttpURLConnection.HTTP_UNAUTHORIZED, "Sign-in required"))
            return
        }
        serverCall.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    // body() is null for a 204 or 205 answer and for Call<Void>; CSCallback<in T>
                    // lets callers accept that.
                    callback.onSuccess(response.body())
                } else {
                    // Runs on the callback executor, so errorMessage reads the error body on the
                    // main thread.
                    callback.onError(CSServiceException(response.code(), errorMessage(response)))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Also receives exceptions thrown while converting a 2xx body with Gson.
                callback.onError(t)
            }
        })
    }

    /** Forgets the signed-in (or guest) customer: tokens, ids and checkout choices. */
    fun logout() {
        // NOT_SET, not "", marks a cleared key; authorizationToken skips both.
        listOf(KEY_JWT, KEY_GUEST_JWT, "userID", "email", "DEFAULT_SOURCE").forEach {
            dataStorage.setString(it, DataStorage.NOT_SET)
        }
        // orderNotes is reset to "" rather than to NOT_SET.
        dataStorage.setString("orderNotes", "")
    }

    // The "message" of a JSON error body, else the body's text, else the status line.
    private fun errorMessage(response: Response<*>): String {
        // errorBody can be read only once: string() consumes and closes it.
        val body = response.errorBody()?.string().orEmpty()
        val message = try {
            // Gson throws a JsonSyntaxException, a RuntimeException, on non-JSON text such as an
            // HTML error page. It answers null for "".
            gson.fromJson(body, JsonObject::class.java)?.get("message")?.takeIf { it.isJsonPrimitive }?.asString
        } catch (e: RuntimeException) {
            null
        }
        // Example: a 502 with an empty body gives "HTTP 502 Bad Gateway". Over HTTP/2 the reason
        // phrase is empty, and trim drops the trailing space.
        return message ?: body.ifBlank { "HTTP ${response.code()} ${response.message()}".trim() }
    }

    private companion object {
        /**
         * Shared with nothing else: logout and authorizationToken must use the same keys.
         */
        const val KEY_JWT = "jwt"
        const val KEY_GUEST_JWT = "guest_jwt"
    }
}
