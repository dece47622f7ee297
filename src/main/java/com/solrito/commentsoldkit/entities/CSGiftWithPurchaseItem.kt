/*
 * The free gift a drop-ship cart may carry: product and variant ids, whether it has variants, and
 * its name and image string to show.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSGiftWithPurchaseItem(
    @SerializedName("productId")
    val productId: Int,
    @SerializedName("variantId")
    val variantId: Int,
    @SerializedName("hasVariants")
    val hasVariants: Boolean = false,
    @SerializedName("productName")
    val productName: String? = null,
    @SerializedName("productImage")
    val productImage: String? = null
) : Serializable
