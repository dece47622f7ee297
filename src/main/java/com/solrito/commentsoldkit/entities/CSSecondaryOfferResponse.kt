package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** An extra product offered at checkout; shown only when both parts are present. */
data class CSSecondaryOfferResponse(
    @SerializedName("offerDetails")
    val offerDetails: OfferDetails? = null,
    @SerializedName("productDetails")
    val productDetails: CSProduct? = null
) : Serializable {

    /**
     * The offer's terms; [offerID] has no default and [message] is null when omitted.
     */
    data class OfferDetails(
        /** Sent back as the secondaryOfferId of the card checkout that takes the offer. */
        @SerializedName("offerID")
        val offerID: Int,
        @SerializedName("message")
        val message: String? = null
    ) : Serializable
}
