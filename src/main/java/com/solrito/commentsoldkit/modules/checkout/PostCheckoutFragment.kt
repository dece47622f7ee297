package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentPostCheckoutBinding
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString

/**
 * The placed order. A guest gets a new guest token for the next purchase. Leaving closes the bag
 * (CheckoutActivity) or goes back to the now empty bag.
 */
class PostCheckoutFragment : BaseFragment<FragmentPostCheckoutBinding, BagState, BagViewModel>() {

    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentPostCheckoutBinding.inflate(inflater, container, false)

    override fun initView() {
        // Without a summary, the order number and total keep their layout text.
        viewModel.currentState.completedSummary?.order?.let {
            binding.postCheckoutOrderNumberText.text = getString(R.string.order_number, it.orderId)
            binding.postCheckoutTotalText.text = it.total.doubleToPriceFormatString()
        }
        // Gives the guest a new token so the next purchase is not tied to this order.
        if (viewModel.isGuestMode) {
            viewModel.refreshGuestToken()
        }
        binding.postCheckoutMaterialToolbar.setNavigationOnClickListener { leave() }
        binding.postCheckoutContinueButton.setOnClickListener { leave() }
        // Back goes through leave() as well; the callback is removed along with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { leave() }
    }

    override fun render(state: BagState) {}

    private fun leave() {
        // The bag would otherwise open this screen again for the same order.
        viewModel.setState { it.copy(completedSummary = null) }
        // Inside CheckoutActivity the whole bag closes; elsewhere it pops back to checkoutFragment
        // and keeps it (inclusive false).
        if (activity is CheckoutActivity) {
            requireActivity().finish()
        } else {
            findNavController().popBackStack(R.id.checkoutFragment, false)
        }
    }
}
