/*
 * Reducer that stores the given legacy cart, which may be null, in BagState and turns off the
 * loading flag.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.entities.CSLegacyCart

class LegacyCartStateUpdate(
    private val cart: CSLegacyCart?
) : (BagState) -> BagState {
    override fun invoke(currentState: BagState): BagState {
        return currentState.copy(
            legacyCart = cart,
            isLoading = false
        )
    }
}
