/*
 * Loads one product, by the id in the arguments, through the live sale view model, then shows its
 * name, lowest price, image and one radio button per variant. The add button stays disabled until
 * the product is shown and while an add-to-cart call is pending, and the view model's result
 * message is shown below it. Both callbacks check that the view still exists, since they can
 * arrive after onDestroyView.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentLiveProductBinding
import com.solrito.commentsoldkit.entities.CSLiveProductEvent
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModel
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString
import com.solrito.commentsoldkit.utils.load

/** A product's page in the shop tray: pick a variant and add it to the bag. */
class LiveProductFragment : Fragment() {

    companion object {
        private const val PRODUCT_ID = "productId"

        fun newInstance(productId: Int) = LiveProductFragment().apply {
            arguments = bundleOf(PRODUCT_ID to productId)
        }

        /**
         * A product event with no product id gives -1, which goes to loadProduct like any other
         * id.
         */
        fun newInstance(productEvent: CSLiveProductEvent) = newInstance(productEvent.productDetails.productID ?: -1)
    }

    private var _binding: FragmentLiveProductBinding? = null
    private val binding get() = _binding!!
    private var liveSaleViewModel: LiveSaleViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLiveProductBinding.inflate(inflater, container, false)
        liveSaleViewModel = (activity as? LiveSaleViewModelProvider)?.provideLiveSaleViewModel()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button stays disabled until the product has loaded, so nothing can be added before
        // the variant list exists.
        binding.liveProductAddButton.isEnabled = false
        liveSaleViewModel?.loadProduct(requireArguments().getInt(PRODUCT_ID)) { product ->
            if (_binding == null) return@loadProduct
            binding.liveProductProgress.visibility = View.GONE
            if (product == null) {
                // A null product means the load failed, and the add button then stays disabled.
                binding.liveProductMessage.setText(R.string.live_product_load_error)
            } else {
                showProduct(product)
            }
        }
    }

    private fun showProduct(product: CSProduct) {
        binding.liveProductName.text = product.productName
        binding.liveProductPrice.text = product.minPrice.doubleToPriceFormatString()
        // The image is the first photo's URL, falling back to the thumbnail when that chain gives
        // null, for example when there are no photos.
        binding.liveProductImage.load(product.photos.firstOrNull()?.mediaURL ?: product.thumbnail)
        for (variant in product.inventoryArray) {
            binding.liveProductVariants.addView(RadioButton(context).apply {
                // Unique ids let the RadioGroup track the checked button and find it again through
                // checkedRadioButtonId.
                id = View.generateViewId()
                // The label joins the non-null parts: color Red and size M give "Red / M", a size
                // alone gives "M", and neither gives an empty label.
                text = listOfNotNull(variant.color, variant.size).joinToString(" / ")
                // Variants with a quantity of 0 or less are shown but cannot be picked.
                isEnabled = variant.quantity > 0
                // The variant is stored in the button's tag so the add button can read it back
                // from whichever button is checked.
                tag = variant
            })
        }
        binding.liveProductAddButton.isEnabled = true
        binding.liveProductAddButton.setOnClickListener {
            // With nothing checked, the id is -1, findViewById returns null, and the
            // choose-variant message is shown.
            val checked = binding.liveProductVariants.findViewById<RadioButton>(binding.liveProductVariants.checkedRadioButtonId)
            val variant = checked?.tag as? CSVariant
            if (variant == null) {
                binding.liveProductMessage.setText(R.string.live_product_choose_variant)
                return@setOnClickListener
            }
            // The button is disabled while the add request runs, so a second tap cannot send
            // another request.
            binding.liveProductAddButton.isEnabled = false
            liveSaleViewModel?.addToCart(product, variant) { message ->
                if (_binding == null) return@addToCart
                binding.liveProductAddButton.isEnabled = true
                binding.liveProductMessage.text = message
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
