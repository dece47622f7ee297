/*
 * Shows a gift-with-purchase product, lets the user pick a color and size in an embedded variants
 * fragment, and adds the matching variant to the cart when the slider is completed. initView
 * requests the product named by the navigation argument and wires the slider and the dismiss
 * button. render reacts to BagState: when the product arrives it builds the image strip and the
 * variants fragment, and after a successful buy request it navigates up. Selections from the child
 * fragment come back through variantSelected into the view model, and both the slider's variant
 * lookup and its enabled state read them from the current state.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentSecondaryOfferBinding
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.checkout.adapter.SecondaryOfferImageViewRecyclerAdapter
import com.solrito.commentsoldkit.modules.product.ProductPhotoGallery
import com.solrito.commentsoldkit.modules.product.ProductVariantsFragment
import com.solrito.commentsoldkit.modules.product.ProductVariantsFragmentListener
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.views.slideToUnlock.CSSlideToUnlockListener

class GiftWithPurchaseSelectionFragment :
    BaseFragment<FragmentSecondaryOfferBinding, BagState, BagViewModel>(),
        ProductVariantsFragmentListener {

    /**
     * Stays null until render receives gwpProduct; while it is null the slider finds no variant.
     */
    private var product: CSProduct? = null
    private lateinit var variantsFragment: ProductVariantsFragment
    /**
     * Scoped to the nav_bag graph, so the screens in that graph share this view model and its
     * state.
     */
    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)
    /**
     * Keeps the view event to one send per fragment instance, even if the product is delivered
     * again.
     */
    private var hasSentViewEvent: Boolean = false

    private val args: GiftWithPurchaseSelectionFragmentArgs by navArgs()

    override fun initView() {
        // An id of -1 means no product was passed, so the screen closes at once.
        if (args.productId != -1) {
            viewModel.getGWPProductWithId(args.productId)
        } else {
            findNavController().navigateUp()
        }
        binding.descriptionText.text = getString(R.string.gwp_special_gift_title)

        //slide to select product
        binding.addItemSlider.setOnSlideToUnlockListener(object : CSSlideToUnlockListener {
            override fun onSlideFinished() {
                // Slides are ignored while a request is loading.
                if (!viewModel.currentState.isLoading) {
                    val selectedVariant = product?.let {
                        val colorEmpty = viewModel.currentState.giftWithPurchaseSelectedColor.isNullOrEmpty()
                        val sizeEmpty = viewModel.currentState.giftWithPurchaseSelectedSize.isNullOrEmpty()
                        // Picks the variant from whichever attributes were chosen. For example,
                        // color "Red" with no size returns the first inventory entry whose color
                        // is "Red". With neither chosen, getVariant("", "") is used.
                        return@let if (colorEmpty && sizeEmpty) {
                            it.getVariant("", "")
                        } else if (sizeEmpty) {
                            it.inventoryArray?.find { variant -> variant.color == viewModel.currentState.giftWithPurchaseSelectedColor }
                        } else if (colorEmpty) {
                            it.inventoryArray?.find { variant -> variant.size == viewModel.currentState.giftWithPurchaseSelectedSize }
                        } else {
                            it.inventoryArray?.find { variant -> variant.color == viewModel.currentState.giftWithPurchaseSelectedColor && variant.size == viewModel.currentState.giftWithPurchaseSelectedSize }
                        }
                    }

                    if (selectedVariant != null) {
                        // Disabling the slider stops a second add while the request runs; render
                        // later sets its enabled state again from the state.
                        binding.addItemSlider.changeEnabled(false)
                        viewModel.addGWPWithVariantsToCart(selectedVariant)

                    } else {
                        //if variant is null, show error dialog and reset the slider
                        showErrorDialog(
                            null,
                            getString(R.string.secondary_offer_error)
                        )

                        // Resetting lets the user slide again after dismissing the error.
                        binding.addItemSlider.reset()
                    }
                }
            }
        })
        binding.ignoreOfferButton.setOnClickListener {
            if (!viewModel.currentState.isLoading) {
                findNavController().navigateUp()
            }
        }
    }

    override fun render(state: BagState) {
        state.sentBuyRequest?.contentIfNotHandled?.let {
            // The first value of the pair marks success; the second is passed with the product to
            // the free-gift event.
            if (it.first) {
                product?.let { product ->
                    viewModel.addFreeGiftEvent(product, it.second)
                }
                findNavController().navigateUp()
            }
        }

        state.gwpProduct?.contentIfNotHandled?.let {
            product = it

            if (!hasSentViewEvent) {
                viewModel.viewProductEvent(it)
                hasSentViewEvent = true
            }
            // Rebuilt for each delivered product, with this fragment as listener so selections
            // come back through variantSelected.
            variantsFragment = ProductVariantsFragment.newInstance(
                product = it,
                showAddItemSlider = true,
                fragmentListener = this,
                showPriceAndTitle = true
            )

            //images
            binding.imageTabs.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            binding.imageTabs.adapter = SecondaryOfferImageViewRecyclerAdapter(it.photos ?: listOf()) { media ->
                CSTransitionHolderSingleton.getInstance().product = it
                // With photos, the gallery opens at the tapped item's index, and only for media
                // that has a URL. Without photos, a non-empty filename opens it at position 0.
                if (it.photos.isNotEmpty()) {
                    val clickedIndex: Int = it.photos.indexOf(media)
                    if (media.mediaURL != null) { //only open the gallery for media that has a URL
                        startActivity(
                            Intent(activity, ProductPhotoGallery::class.java)
                                .putExtra(
                                    "clickedMediaPosition",
                                    clickedIndex
                                )
                        )
                    }
                } else if (!it.filename.isNullOrEmpty()) {
                    startActivity(
                        Intent(activity, ProductPhotoGallery::class.java)
                            .putExtra("clickedMediaPosition", 0)
                    )
                }
            }

            // commitAllowingStateLoss lets the replace go ahead even after the state has been
            // saved, at the risk of losing it on restore.
            childFragmentManager.beginTransaction()
                .replace(R.id.product_variants_container, variantsFragment)
                .commitAllowingStateLoss()
        }

        showProgressBar(state.isLoading, binding.secondaryOfferProgressIndicator)

        binding.ignoreOfferButton.isEnabled = !state.isLoading
        binding.productVariantsContainer.isEnabled = !state.isLoading

        // The slider needs a selection only for the attributes the product has. For example, sizes
        // with no colors require a selected size. When product is still null, every check fails
        // and the last branch needs both.
        if (product?.hasNoSizes() == true && product?.hasNoColors() == true) {
            binding.addItemSlider.changeEnabled(!state.isLoading)
        } else if (product?.hasNoSizes() == false && product?.hasNoColors() == true) {
            binding.addItemSlider.changeEnabled(!state.isLoading && !state.giftWithPurchaseSelectedSize.isNullOrEmpty())
        } else if (product?.hasNoSizes() == true && product?.hasNoColors() == false) {
            binding.addItemSlider.changeEnabled(!state.isLoading && !state.giftWithPurchaseSelectedColor.isNullOrEmpty())
        } else {
            binding.addItemSlider.changeEnabled(
                !state.isLoading &&
                        !state.giftWithPurchaseSelectedSize.isNullOrEmpty() &&
                        !state.giftWithPurchaseSelectedColor.isNullOrEmpty()
            )
        }
    }

    override fun variantSelected(color: String, size: String) {
        // The view model takes size first, the reverse of this callback's order.
        viewModel.selectGiftWithPurchaseSizeAndColor(size, color)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) = FragmentSecondaryOfferBinding.inflate(inflater, container, false)

    /**
     * Location label reported to the variants fragment.
     */
    override fun getVariantLocation(): String {
        return "Checkout"
    }

    override fun isUpdating(isUpdating: Boolean) {
    }
}
