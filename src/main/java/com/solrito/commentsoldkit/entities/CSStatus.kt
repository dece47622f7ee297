/*
 * A success flag, an optional message and whether the email already exists.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * These default to false, null and false when not given.
 */
data class CSStatus(
    @SerializedName("isSuccessful")
    val isSuccessful: Boolean = false,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("emailExist")
    val emailExist: Boolean = false
) : Serializable
