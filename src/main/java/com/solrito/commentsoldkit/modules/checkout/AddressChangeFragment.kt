/*
 * Lets the shopper edit the bag's shipping address and sends it to the server. The form is filled
 * once from the cart in the shared bag view model. save builds a new address from the fields and
 * posts it through the view model's request helper. Success navigates up, and any failure shows an
 * error dialog and keeps the form. render is empty because the screen reads state only at setup.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.databinding.FragmentAddressChangeBinding
import com.solrito.commentsoldkit.entities.CSAddress
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.modules.base.BaseFragment

/** Edits the bag's shipping address; saving goes back to the bag, which reloads it. */
class AddressChangeFragment : BaseFragment<FragmentAddressChangeBinding, BagState, BagViewModel>() {

    /**
     * Shares the BagViewModel scoped to the nav_bag graph, so the cart read here is the one the
     * bag screen loaded.
     */
    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    private val args: AddressChangeFragmentArgs by navArgs()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentAddressChangeBinding.inflate(inflater, container, false)

    override fun initView() = with(binding) {
        addressChangeMaterialToolbar.isVisible = !args.hideToolbar
        addressChangeMaterialToolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        viewModel.currentState.cart?.address?.let {
            // Falls back to street when lineOne is null.
            addressLineOneEditText.setText(it.lineOne ?: it.street)
            addressLineTwoEditText.setText(it.lineTwo)
            addressCityEditText.setText(it.city)
            addressStateEditText.setText(it.state)
        }
        addressSaveButton.setOnClickListener { save() }
    }

    override fun render(state: BagState) {}

    private fun save() = with(binding) {
        val lineOne = addressLineOneEditText.text?.toString().orEmpty()
        // The first line fills both street and lineOne.
        val address = CSAddress(
            street = lineOne,
            lineOne = lineOne,
            lineTwo = addressLineTwoEditText.text?.toString(),
            city = addressCityEditText.text?.toString(),
            state = addressStateEditText.text?.toString()
        )
        viewModel.serviceManager.makeRequest(true, viewModel.service.updateAddress(address), object : CSCallback<CSStatus?> {
            override fun onSuccess(status: CSStatus?) {
                // A null status or one that is not successful counts as a failure.
                if (status?.isSuccessful == true) {
                    findNavController().navigateUp()
                } else {
                    showErrorDialog(getString(R.string.checkout_error), status?.message)
                }
            }

            override fun onError(t: Throwable?) {
                showErrorDialog(getString(R.string.checkout_error), t?.localizedMessage)
            }
        })
    }
}
