// Stand-in for the Facebook SDK's AccessToken and FacebookCallback (com.facebook, facebook-login
// 16.x), which Facebook Login hands back; Facebook's sign-in cannot be reached from here.
package com.facebook

class AccessToken(val token: String)

/**
 * Only onSuccess; Facebook's FacebookCallback also has onCancel and onError.
 */
interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
}
