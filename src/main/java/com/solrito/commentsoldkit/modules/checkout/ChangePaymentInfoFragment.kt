/*
 * Drives the change-payment screen from its own CardChangeViewModel. initView fills the amount
 * line and shows each wallet button only when the app config enables it, then starts the card
 * load. Every later state rebuilds the card rows. Any choice, from a card row or a wallet button,
 * goes through choose, which stores it and leaves.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentChangePaymentInfoBinding
import com.solrito.commentsoldkit.databinding.ItemPaymentCardBinding
import com.solrito.commentsoldkit.modules.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint

/**
 * Chooses how to pay: one of the shopper's cards (which can also be deleted here), or PayPal,
 * Klarna or Sezzle when the shop takes them. A choice is kept as DEFAULT_SOURCE and closes the
 * screen.
 */
@AndroidEntryPoint(BaseFragment::class)
class ChangePaymentInfoFragment :
    Hilt_ChangePaymentInfoFragment<FragmentChangePaymentInfoBinding, CardChangeState, CardChangeViewModel>() {

    /**
     * viewModels() scopes this view model to this screen, not to the nav_bag graph that the bag
     * screens share.
     */
    override val viewModel: CardChangeViewModel by viewModels()

    private val args: ChangePaymentInfoFragmentArgs by navArgs()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentChangePaymentInfoBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.changePaymentInfoMaterialToolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        // Without a transactionAmount argument, the text is set to null instead of a formatted
        // amount.
        binding.changePaymentInfoAmountText.text = args.transactionAmount?.let { getString(R.string.payment_amount, it) }
        val appConfig = viewModel.settingsManager.appConfig
        binding.changePaymentInfoPaypalButton.isVisible = appConfig.isPaypalEnabled
        binding.changePaymentInfoKlarnaButton.isVisible = appConfig.isKlarnaEnabled
        binding.changePaymentInfoSezzleButton.isVisible = appConfig.isSezzleEnabled
        binding.changePaymentInfoPaypalButton.setOnClickListener { choose("PAYPAL") }
        binding.changePaymentInfoKlarnaButton.setOnClickListener { choose("KLARNA") }
        binding.changePaymentInfoSezzleButton.setOnClickListener { choose("SEZZLE") }
        viewModel.loadPaymentMethods()
    }

    override fun render(state: CardChangeState) {
        showProgressBar(state.isLoading, binding.changePaymentInfoProgress)
        // Rows are rebuilt from scratch on each state, so no row is left over from a deleted card.
        binding.changePaymentInfoCards.removeAllViews()
        state.cards.forEach { card ->
            val row = ItemPaymentCardBinding.inflate(layoutInflater, binding.changePaymentInfoCards, true)
            row.itemPaymentCardRadio.text = getString(R.string.ending_in, card.brand, card.lastFour)
            // Only the row whose id equals the choice is checked. A wallet choice such as "PAYPAL"
            // checks none.
            row.itemPaymentCardRadio.isChecked = card.cardID == state.paymentSource
            row.itemPaymentCardRadio.setOnClickListener { choose(card.cardID) }
            row.itemPaymentCardDeleteButton.setOnClickListener { viewModel.deleteCard(card) }
        }
        // The event gives its text only once, so later renders don't show the same dialog again.
        state.error?.getContentIfNotHandled()?.let {
            showErrorDialog(getString(R.string.checkout_error), it)
        }
    }

    private fun choose(source: String) {
        // Stored before leaving, so the choice is kept even though this screen's view model goes
        // away.
        viewModel.selectPaymentSource(source)
        findNavController().navigateUp()
    }
}
