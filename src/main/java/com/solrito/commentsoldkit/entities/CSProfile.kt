/*
 * A profile's name, email and phone number as Gson reads them.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Each field defaults to null, so a key missing from the reply leaves that field null.
 */
data class CSProfile(
    @SerializedName("firstName")
    val firstName: String? = null,
    @SerializedName("lastName")
    val lastName: String? = null,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("phoneNumber")
    val phoneNumber: String? = null
) : Serializable
