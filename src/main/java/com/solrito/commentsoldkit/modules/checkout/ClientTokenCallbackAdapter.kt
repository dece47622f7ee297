/*
 * Adapts a CSCallback for a CSPayPalToken into a Braintree ClientTokenCallback, which receives
 * either the client token string or an Exception.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.braintreepayments.api.ClientTokenCallback
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.entities.CSPayPalToken

internal class ClientTokenCallbackAdapter(
    private val callback: ClientTokenCallback
) : CSCallback<CSPayPalToken> {

    /**
     * A token without a client token string is reported as a failure.
     */
    override fun onSuccess(token: CSPayPalToken) {
        token.clientToken?.let {
            callback.onSuccess(it)
        } ?: callback.onFailure(Exception("No client token"))
    }

    override fun onError(t: Throwable) {
        // Only the localized message is carried over, so the original throwable's type and stack
        // trace are lost.
        callback.onFailure(Exception(t.localizedMessage))
    }
}
