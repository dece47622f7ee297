/*
 * A Gson-mapped, Serializable reply holding an optional account with a customer ID, a JWT and an
 * email.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSLinkFacebook(
    @SerializedName("account")
    val account: Account? = null
) : Serializable {

    /**
     * Every field defaults to null, so a key missing from the JSON leaves that field null.
     */
    data class Account(
        @SerializedName("customerId")
        val customerId: String? = null,
        @SerializedName("jwt")
        val jwt: String? = null,
        @SerializedName("email")
        val email: String? = null
    ) : Serializable
}
