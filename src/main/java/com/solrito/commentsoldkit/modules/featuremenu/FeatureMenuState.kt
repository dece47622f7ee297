/*
 * The feature menu's state: banner, featured menu and stories account, each null by default; the
 * callbacks copy it with one field changed.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import com.solrito.commentsoldkit.entities.CSFeaturedMenuHolder
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.entities.CSStoriesAccount

internal data class FeatureMenuState(
    val bannerInfo: CSSearchResult? = null,
    val featureMenu: CSFeaturedMenuHolder? = null,
    val storiesAccount: CSStoriesAccount? = null
)
