/*
 * Builds two radio groups, colours and sizes, from the inventory of the product in the arguments
 * bundle, with the name and price shown above only on request. A change in either group reads the
 * checked button of both groups and sends the pair to the listener given to newInstance.
 */
package com.solrito.commentsoldkit.modules.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.solrito.commentsoldkit.databinding.FragmentProductVariantsBinding
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString

/** A product's colours and sizes to choose from; each choice goes to the listener. */
class ProductVariantsFragment : Fragment() {

    /**
     * Held in a field rather than in the arguments; while it is null, selections are dropped.
     */
    private var fragmentListener: ProductVariantsFragmentListener? = null
    /**
     * Non-null only between onCreateView and onDestroyView, and reportSelection returns early
     * outside that window.
     */
    private var binding: FragmentProductVariantsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentProductVariantsBinding.inflate(inflater, container, false)
        this.binding = binding
        @Suppress("DEPRECATION")
        val product = requireArguments().getSerializable(ARG_PRODUCT) as CSProduct
        val showPriceAndTitle = requireArguments().getBoolean(ARG_SHOW_PRICE_AND_TITLE)
        binding.productVariantsTitleText.isVisible = showPriceAndTitle
        binding.productVariantsPriceText.isVisible = showPriceAndTitle
        binding.productVariantsTitleText.text = product.productName
        binding.productVariantsPriceText.text = product.minPrice.doubleToPriceFormatString()
        // Null and empty colours or sizes are skipped, and addChoices removes repeats: inventory
        // rows (Red, S) and (Red, M) give one Red button and two size buttons.
        addChoices(binding.productVariantsColors, product.inventoryArray.mapNotNull { it.color?.takeIf(String::isNotEmpty) })
        addChoices(binding.productVariantsSizes, product.inventoryArray.mapNotNull { it.size?.takeIf(String::isNotEmpty) })
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun addChoices(group: RadioGroup, values: List<String>) {
        values.distinct().forEach { value ->
            group.addView(RadioButton(requireContext()).apply {
                // RadioGroup tracks the checked button by id, so every added button needs its own
                // generated id.
                id = View.generateViewId()
                text = value
            })
        }
        // A change in either group reports both current choices, so the listener always receives
        // the full pair.
        group.setOnCheckedChangeListener { _, _ -> reportSelection() }
    }

    private fun reportSelection() {
        val binding = binding ?: return
        fragmentListener?.variantSelected(checkedText(binding.productVariantsColors), checkedText(binding.productVariantsSizes))
    }

    /**
     * Returns "" when nothing is checked: checkedRadioButtonId is then -1, and findViewById(-1)
     * returns null.
     */
    private fun checkedText(group: RadioGroup): String =
        group.findViewById<RadioButton>(group.checkedRadioButtonId)?.text?.toString() ?: ""

    companion object {
        private const val ARG_PRODUCT = "product"
        private const val ARG_SHOW_PRICE_AND_TITLE = "showPriceAndTitle"

        fun newInstance(
            product: CSProduct,
            showAddItemSlider: Boolean,
            fragmentListener: ProductVariantsFragmentListener,
            showPriceAndTitle: Boolean
        ) = ProductVariantsFragment().also {
            // Only the product and the title flag go into the bundle; the listener is attached
            // directly to the instance.
            it.arguments = bundleOf(ARG_PRODUCT to product, ARG_SHOW_PRICE_AND_TITLE to showPriceAndTitle)
            it.fragmentListener = fragmentListener
        }
    }
}
