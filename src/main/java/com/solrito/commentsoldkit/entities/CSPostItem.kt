package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

/**
 * A product variant to add to the cart, with the attribution it came from: [event] is what
 * `EventStore.event(productId)` gives and [experience] an `AttributionExperience`; both are typed
 * loosely so this entity does not depend on the attribution module, and Gson writes each in its
 * own runtime form.
 */
data class CSPostItem(
    @SerializedName("productId")
    val productId: String,
    @SerializedName("variantId")
    val variantId: String,
    @SerializedName("event")
    val event: Any?,
    @SerializedName("experience")
    val experience: Any?
)
