package com.solrito.commentsoldkit.modules.product

/** The screen holding a [ProductVariantsFragment]. */
interface ProductVariantsFragmentListener {
    /** The chosen options; "" for an option not chosen or that the product lacks. */
    fun variantSelected(color: String, size: String)

    /** Where the variants are chosen, for analytics (e.g. "Checkout"). */
    fun getVariantLocation(): String

    fun isUpdating(isUpdating: Boolean)
}
