/*
 * Body of profile/email-exists: the email to check.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSEmail(
    @SerializedName("email")
    val email: String
) : Serializable
