package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property has a default, so Gson keeps null for a missing key. Valid needs a city, a state,
 * and either lineOne or street.
 */
data class CSAddress(
    @SerializedName("street")
    val street: String? = null,
    @SerializedName("lineOne")
    val lineOne: String? = null,
    @SerializedName("lineTwo")
    val lineTwo: String? = null,
    @SerializedName("city")
    val city: String? = null,
    @SerializedName("state")
    val state: String? = null,
    /** The whole address on one line, as shown to the shopper. */
    @SerializedName("addressString")
    val addressString: String? = null
) : Serializable {

    /** A street (or first line), a city and a state are all given. */
    val isValidAddress: Boolean
        get() = !(lineOne.isNullOrBlank() && street.isNullOrBlank()) &&
                !city.isNullOrBlank() && !state.isNullOrBlank()
}
