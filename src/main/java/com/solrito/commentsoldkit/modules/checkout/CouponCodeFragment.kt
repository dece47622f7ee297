/*
 * Shares the BagViewModel scoped to the nav_bag graph, so an applied or removed code lands in the
 * state that the bag screen renders. The screen stays open until the view model reports a coupon
 * result of true.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentCouponCodeBinding
import com.solrito.commentsoldkit.modules.base.BaseFragment

/** Adds a coupon or gift card code to the bag, or removes the one on it ([CouponCodeFragmentArgs.coupon]). */
class CouponCodeFragment : BaseFragment<FragmentCouponCodeBinding, BagState, BagViewModel>() {

    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    private val args: CouponCodeFragmentArgs by navArgs()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentCouponCodeBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.couponCodeMaterialToolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.couponCodeEditText.setText(args.coupon)
        // Remove is shown only when the bag already had a non-empty code.
        binding.couponCodeRemoveButton.isVisible = !args.coupon.isNullOrEmpty()
        binding.couponCodeApplyButton.setOnClickListener {
            val code = binding.couponCodeEditText.text?.toString()?.trim().orEmpty()
            // Blank or whitespace-only input sends nothing.
            if (code.isNotEmpty()) {
                viewModel.addCouponCode(code)
            }
        }
        // Removes the code that was passed in, not whatever the field now holds.
        binding.couponCodeRemoveButton.setOnClickListener { viewModel.removeCoupon(args.coupon) }
    }

    override fun render(state: BagState) {
        showProgressBar(state.isLoading, binding.couponCodeProgress)
        // The result event is taken once. On success this returns before any error is shown.
        if (state.couponResult?.getContentIfNotHandled() == true) {
            findNavController().navigateUp()
            return
        }
        // Any error is shown once, and the screen stays open for another try.
        state.error?.getContentIfNotHandled()?.let {
            showErrorDialog(getString(R.string.checkout_error), it)
        }
    }
}
