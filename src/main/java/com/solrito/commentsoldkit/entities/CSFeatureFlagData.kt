/*
 * Feature flags from the server, grouped per platform; only the android group is modelled.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CSFeatureFlagData(
    @SerializedName("android")
    val android: Android? = null
) : Serializable {

    /**
     * Each flag is a nullable Boolean, so a flag the server omits reads as null rather than false;
     * cms_pages carries its own kit-version check.
     */
    data class Android(
        @SerializedName("cms_pages")
        val cmsPages: CSCmsPagesFlag? = null,
        @SerializedName("gift_with_purchase_enabled")
        val giftWithPurchaseEnabled: Boolean? = null,
        @SerializedName("dropship_checkout_enabled")
        val dropshipCheckoutEnabled: Boolean? = null,
        @SerializedName("shop_tab_enabled")
        val shopTabEnabled: Boolean? = null
    ) : Serializable
}
