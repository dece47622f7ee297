/*
 * Keeps one process-wide list of favorited product IDs, created lazily through the nested holder
 * object and shared by every caller of getInstance.
 */
package com.solrito.commentsoldkit.modules.favorite

/*
 * Favorites is global
 */
class FavoritesStore private constructor() {

    /**
     * add keeps duplicates; remove deletes every copy of an ID, and isProductFavorited scans the
     * whole list.
     */
    private var favoritedProducts: ArrayList<Int> = ArrayList()

    private object HOLDER {
        val INSTANCE = FavoritesStore()
    }

    companion object {
        fun getInstance(): FavoritesStore = HOLDER.INSTANCE
    }

    fun clear() {
        favoritedProducts.clear()
    }

    fun add(productIDs: List<Int>): Boolean {
        return favoritedProducts.addAll(productIDs)
    }

    fun add(productID: Int): Boolean {
        return favoritedProducts.add(productID)
    }

    fun remove(productID: Int): Boolean {
        return favoritedProducts.removeAll { it == productID }
    }

    fun isProductFavorited(productID: Int): Boolean {
        return favoritedProducts.filter {
            it == productID
        }.isNotEmpty()
    }
}
