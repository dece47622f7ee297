package com.solrito.commentsoldkit.modules.attribution

// Where in the app a cart item was offered, sent with the item when it is added to the cart.
enum class AttributionExperience {
    /**
     * Gson writes the constant's name, so renaming it changes what the server receives.
     */
    FreeGift
}
