// Stand-in for Braintree's Drop-in UI client (com.braintreepayments.api.DropInClient, drop-in 6.x),
// which cannot reach Braintree from here. launchDropIn fetches a client token through the app's
// ClientTokenProvider, as the real client does, then answers as if the shopper closed the sheet
// (onDropInFailure with UserCanceledException) unless a test called payNextDropIn(nonce) first.
package com.braintreepayments.api

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

class DropInClient(
    private val fragment: Fragment,
    private val clientTokenProvider: ClientTokenProvider,
    /** The app's scheme for coming back from a browser switch, which the stand-in never makes. */
    val returnUrlScheme: String
) {
    private var listener: DropInListener? = null

    fun setListener(listener: DropInListener?) {
        this.listener = listener
    }

    fun launchDropIn(request: DropInRequest) {
        clientTokenProvider.getClientToken(object : ClientTokenCallback {
            override fun onSuccess(clientToken: String) {
                // One static nonce serves every client and is used once; Braintree's client shows
                // the Drop-in sheet and answers after the shopper acts.
                val nonce = approvedNonce
                approvedNonce = null
                answer {
                    if (nonce != null) {
                        it.onDropInSuccess(DropInResult(PaymentMethodNonce(nonce)))
                    } else {
                        it.onDropInFailure(UserCanceledException("User canceled DropIn."))
                    }
                }
            }

            override fun onFailure(error: Exception) {
                answer { it.onDropInFailure(error) }
            }
        })
    }

    private fun answer(action: (DropInListener) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener?.let(action) }
    }

    companion object {
        private var approvedNonce: String? = null

        /** Test hook: the next launchDropIn succeeds with this nonce. */
        @JvmStatic
        fun payNextDropIn(nonce: String) {
            approvedNonce = nonce
        }
    }
}

interface DropInListener {
    fun onDropInSuccess(dropInResult: DropInResult)

    fun onDropInFailure(error: Exception)
}

class DropInRequest {
    var payPalRequest: PayPalCheckoutRequest? = null
}

class PayPalCheckoutRequest(val amount: String)

class DropInResult(val paymentMethodNonce: PaymentMethodNonce?)

class PaymentMethodNonce(val string: String)

fun interface ClientTokenProvider {
    fun getClientToken(callback: ClientTokenCallback)
}

interface ClientTokenCallback {
    fun onSuccess(clientToken: String)

    fun onFailure(error: Exception)
}

class UserCanceledException(message: String) : Exception(message)
