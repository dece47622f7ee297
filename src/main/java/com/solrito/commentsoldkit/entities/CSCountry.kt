package com.solrito.commentsoldkit.entities

/** Constant names are the country codes the server sends. */
enum class CSCountry {
    /**
     * valueOf with a code outside these four throws IllegalArgumentException.
     */
    US, CA, GB, AU
}
