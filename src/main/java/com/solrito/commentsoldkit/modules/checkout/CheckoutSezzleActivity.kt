/*
 * Loads the given link in a full-screen WebView with JavaScript on, and decides the activity
 * result from the paths the page navigates to. The client is installed before loading, so the
 * page's later navigations pass through it.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Sezzle's approval page for "SEZZLE_APPROVAL_LINK". When the page sends the shopper on to its
 * ".../complete" address, the payment reference comes back as "SEZZLE_REF_LINK" with RESULT_OK;
 * its ".../cancel" address, or back, answers RESULT_CANCELED.
 */
class CheckoutSezzleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Returning true stops the WebView from loading the address. Any other address
                // returns false and loads normally.
                return when {
                    // Only the end of the path is checked, whatever the host or query.
                    url.path?.endsWith("/complete") == true -> {
                        setResult(Activity.RESULT_OK, Intent().putExtra("SEZZLE_REF_LINK", reference(url)))
                        finish()
                        true
                    }
                    url.path?.endsWith("/cancel") == true -> {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                        true
                    }
                    else -> false
                }
            }
        }
        // Without the extra, nothing is loaded and the page stays blank.
        intent.getStringExtra("SEZZLE_APPROVAL_LINK")?.let { webView.loadUrl(it) }
    }

    /**
     * ".../complete?reference=abc" gives "abc". Without that parameter, the whole address string
     * is returned.
     */
    private fun reference(url: Uri): String = url.getQueryParameter("reference") ?: url.toString()
}
