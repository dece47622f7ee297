/*
 * Lists the bag's lines from the BagViewModel shared across nav_bag in a CheckoutAdapter. Each
 * state resubmits the flattened list, and the adapter's diffing keeps unchanged rows.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentShoppingCartBinding
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.checkout.adapter.CheckoutAdapter
import com.solrito.commentsoldkit.modules.product.ProductActivity

/** Every product in the bag, across shipments; a tap opens one, Remove deletes one. */
class ShoppingCartFragment : BaseFragment<FragmentShoppingCartBinding, BagState, BagViewModel>() {

    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    /**
     * Built lazily on first use in initView, reading isGuestMode at that moment. The delete
     * callback ignores the image view. A tap opens ProductActivity with the id as a string, the
     * name, the size and the "Checkout" tag.
     */
    private val adapter by lazy {
        CheckoutAdapter({ order, _ -> viewModel.deleteOrder(order) }, { id, name, size ->
            startActivity(ProductActivity.newInstance(requireActivity(), id.toString(), name, size, "Checkout"))
        }, viewModel.isGuestMode)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentShoppingCartBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.shoppingCartMaterialToolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.shoppingCartRecyclerView.adapter = adapter
    }

    override fun render(state: BagState) {
        // Drop-ship carts give their shipments' products in shipment order. A null cart, or any
        // other kind, gives an empty list, which clears the rows.
        adapter.submitList(
            when (val cart = state.cart) {
                is CSLegacyCart -> cart.products
                is CSDropShipCart -> cart.shipments.flatMap { it.cartProducts }
                else -> emptyList()
            }
        )
    }
}
