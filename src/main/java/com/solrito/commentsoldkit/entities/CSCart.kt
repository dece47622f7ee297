package com.solrito.commentsoldkit.entities

/** What checkout reads from either kind of cart: [CSLegacyCart] or [CSDropShipCart]. */
interface CSCart {
    /**
     * Both cart kinds take this straight from the server's "finalAmount".
     */
    val finalAmount: Double
    /** Store credit taken off the total, or null when none is applied. */
    val deducedBalance: Double?
    val address: CSAddress?
    val email: String?
    val countryCode: String?
    val zip: String?
    val customerName: String
    /**
     * A drop-ship cart with no shipments at all also counts as empty.
     */
    val isCartEmpty: Boolean
}
