/*
 * Runs the offer step from the shared BagViewModel. initView takes the offer event, or ends
 * checkout and leaves when the offer lacks details or a product. Otherwise it fills the message
 * and photos and embeds ProductVariantsFragment with this fragment as its listener. Each variant
 * pick is saved in the view model, and the slider later looks up the variant from the values saved
 * last.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentSecondaryOfferBinding
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.checkout.adapter.SecondaryOfferImageViewRecyclerAdapter
import com.solrito.commentsoldkit.modules.product.ProductVariantsFragment
import com.solrito.commentsoldkit.modules.product.ProductVariantsFragmentListener
import com.solrito.commentsoldkit.views.slideToUnlock.CSSlideToUnlockListener

/**
 * The offer found at card checkout. Sliding pays for the bag with the offer's product added;
 * "No thanks" pays for the bag alone. Either way the bag screen shows how the payment went.
 */
class SecondaryOfferFragment :
    BaseFragment<FragmentSecondaryOfferBinding, BagState, BagViewModel>(),
    ProductVariantsFragmentListener {

    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentSecondaryOfferBinding.inflate(inflater, container, false)

    override fun initView() {
        // Taken once, so the bag does not open this screen again for the same offer.
        val offer = viewModel.currentState.secondaryOfferResponse?.getContentIfNotHandled()
        val offerDetails = offer?.offerDetails
        val product = offer?.productDetails
        // Missing details or product: checkout goes on without the offer, and the screen closes.
        if (offerDetails == null || product == null) {
            viewModel.finishCheckout()
            findNavController().navigateUp()
            return
        }
        binding.descriptionText.text = offerDetails.message
        binding.imageTabs.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // Photo taps do nothing.
        binding.imageTabs.adapter = SecondaryOfferImageViewRecyclerAdapter(product.photos) {}
        // commitAllowingStateLoss doesn't throw if the state is already saved, though the embedded
        // fragment may then be lost.
        childFragmentManager.beginTransaction()
            .replace(
                R.id.product_variants_container,
                ProductVariantsFragment.newInstance(product, showAddItemSlider = true, fragmentListener = this, showPriceAndTitle = true)
            )
            .commitAllowingStateLoss()

        binding.addItemSlider.setOnSlideToUnlockListener(object : CSSlideToUnlockListener {
            override fun onSlideFinished() {
                val state = viewModel.currentState
                // Color and size come from the last variantSelected call.
                val chosen = product.getVariant(state.secondaryOfferSelectedColor, state.secondaryOfferSelectedSize)
                // No matching variant: an error dialog appears and the slider resets, so the
                // shopper can pick and slide again.
                if (chosen == null) {
                    showErrorDialog(null, getString(R.string.secondary_offer_error))
                    binding.addItemSlider.reset()
                } else {
                    viewModel.finishSecondaryOfferCheckout(offerDetails.offerID)
                    findNavController().navigateUp()
                }
            }
        })
        binding.ignoreOfferButton.setOnClickListener {
            viewModel.finishCheckout()
            findNavController().navigateUp()
        }
    }

    override fun render(state: BagState) {
        // Only the progress indicator follows state here.
        showProgressBar(state.isLoading, binding.secondaryOfferProgressIndicator)
    }

    override fun variantSelected(color: String, size: String) {
        // The callback gives color first, while the view model takes size first.
        viewModel.selectSecondaryOfferSizeAndColor(size, color)
    }

    /**
     * Reports "Checkout" as the location to the embedded variant picker.
     */
    override fun getVariantLocation(): String = "Checkout"

    override fun isUpdating(isUpdating: Boolean) {}
}
