package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The signed-in customer's store credit. */
data class CSBalance(
    @SerializedName("balance")
    val balance: Double = 0.0
) : Serializable
