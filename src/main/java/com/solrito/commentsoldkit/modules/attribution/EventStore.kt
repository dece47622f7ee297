package com.solrito.commentsoldkit.modules.attribution

// The attribution event that led the user to each product, kept while the app runs, so that adding
// the product to the cart can send it along (null when none is known).
class EventStore private constructor() {

    /**
     * Keyed by product id and held only in memory, so it empties when the process ends.
     */
    private val events = HashMap<Int, String>()

    fun event(productId: Int): String? = events[productId]

    companion object {
        val instance = EventStore()
    }
}
