/*
 * Reducer that puts the first product, wrapped in an Event, into BagState and resets the selected
 * gift size and color.
 */
package com.solrito.commentsoldkit.modules.checkout

import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.utils.Event

class GwpProductStateUpdate(
    private val products: List<CSProduct>
) : (BagState) -> BagState {
    override fun invoke(currentState: BagState): BagState {
        // first() throws on an empty list, so at least one product is required.
        return currentState.copy(
            gwpProduct = Event(products.first()),
            giftWithPurchaseSelectedSize = null,
            giftWithPurchaseSelectedColor = null
        )
    }
}
