/*
 * How tall an onboarding screen is, read by Gson from "full_height" or "half_height".
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName

enum class CSOnboardingScreenType {
    @SerializedName("full_height")
    FULL_HEIGHT,
    @SerializedName("half_height")
    HALF_HEIGHT
}
