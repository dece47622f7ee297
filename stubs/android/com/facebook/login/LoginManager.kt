// Stand-in for Facebook Login's LoginManager (com.facebook.login, facebook-login 16.x), a sign-in
// service that cannot be reached from here. logIn stands for the shopper's tap on "Continue" in
// Facebook's dialog: it answers the registered callback at once with a new access token.
package com.facebook.login

import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import java.util.UUID

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callback: FacebookCallback<LoginResult>) {
        this.callback = callback
    }

    /**
     * Ignores both arguments; Facebook's LoginManager opens its login dialog.
     */
    fun logIn(fragment: Fragment, permissions: Collection<String>) {
        callback?.onSuccess(LoginResult(AccessToken("facebook-" + UUID.randomUUID())))
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
