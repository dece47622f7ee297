/*
 * Edits checkout contact details through a BagViewModel that is scoped to the nav_bag graph, so
 * other screens in that graph share these edits. initView fills the four fields and the view model
 * from the current user. It then wires listeners: the three required fields switch the save button
 * on or off, phone edits go straight into the view model, and save sends all four values to
 * validateEmail. render responds to the state's events: it closes the screen, shows an error
 * dialog, or offers sign-in for an email that is already taken.
 */
package com.solrito.commentsoldkit.modules.checkout.contactform

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentContactFormBinding
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.checkout.BagState
import com.solrito.commentsoldkit.modules.checkout.BagViewModel
import com.solrito.commentsoldkit.utils.isValidEmail
import com.solrito.commentsoldkit.utils.setBrandColorStateList
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class ContactFormFragment :
    Hilt_ContactFormFragment<FragmentContactFormBinding, BagState, BagViewModel>() {

    /**
     * The ViewModel belongs to the nav_bag graph's back-stack entry, not to this fragment, so its
     * state outlives this screen.
     */
    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
    ) = FragmentContactFormBinding.inflate(inflater, container, false)

    @Suppress("LongMethod")
    override fun initView() {
        with(binding) {
            contactFormFirstInputEditText.setText(viewModel.currentState.currentUser?.firstName)
            contactFormLastInputEditText.setText(viewModel.currentState.currentUser?.lastName)
            contactFormEmailInputEditText.setText(viewModel.currentState.currentUser?.email)
            contactFormPhoneInputEditText.setText(viewModel.currentState.currentUser?.phoneNumber)

            // Seeds contact info from the same user values the fields show, so a phone-only edit
            // has an email and names to carry over.
            viewModel.setContactInfo(
                viewModel.currentState.currentUser?.email,
                viewModel.currentState.currentUser?.firstName,
                viewModel.currentState.currentUser?.lastName,
                viewModel.currentState.currentUser?.phoneNumber,
            )

            contactFormMaterialToolbar.setNavigationOnClickListener {
                findNavController().navigateUp()
            }

            contactFormSaveButton.setOnClickListener {
                // Name and email edits reach the view model only through this call; the phone is
                // also pushed on every change below.
                viewModel.validateEmail(
                    contactFormEmailInputEditText.text.toString(),
                    contactFormFirstInputEditText.text.toString(),
                    contactFormLastInputEditText.text.toString(),
                    contactFormPhoneInputEditText.text.toString(),
                )
            }
            contactFormSaveButton.setBrandColorStateList(
                viewModel.tintColor,
                true,
            )

            // Only first name, last name and email control the button, so the phone may stay
            // empty. Example: clearing the last name disables save.
            binding.contactFormFirstInputEditText.doAfterTextChanged {
                contactFormSaveButton.isEnabled = areContactFieldsValid()
            }
            binding.contactFormLastInputEditText.doAfterTextChanged {
                contactFormSaveButton.isEnabled = areContactFieldsValid()
            }
            binding.contactFormEmailInputEditText.doAfterTextChanged {
                contactFormSaveButton.isEnabled = areContactFieldsValid()
            }

            binding.contactFormPhoneInputEditText.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int,
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int,
                    ) {
                    }

                    // Email and names come from the stored contact info, not from the fields, so a
                    // phone change does not write unsaved name or email edits.
                    override fun afterTextChanged(s: Editable?) {
                        viewModel.setContactInfo(
                            viewModel.currentState.contactInfo.email,
                            viewModel.currentState.contactInfo.firstName,
                            viewModel.currentState.contactInfo.lastName,
                            s.toString(),
                        )
                    }
                },
            )
        }
    }

    /**
     * Checks only that the fields are non-empty; render checks the email format.
     */
    private fun areContactFieldsValid(): Boolean = with(binding) {
        !contactFormFirstInputEditText.text.isNullOrEmpty() &&
                !contactFormLastInputEditText.text.isNullOrEmpty() &&
                !contactFormEmailInputEditText.text.isNullOrEmpty()
    }

    override fun render(state: BagState) = with(binding) {
        // This branch can only enable save, never disable it. Disabling is left to the text
        // listeners.
        if (!state.contactInfo.firstName.isNullOrEmpty()
            && !state.contactInfo.lastName.isNullOrEmpty()
            && state.contactInfo.email?.isValidEmail() == true && areContactFieldsValid()
        ) {
            contactFormSaveButton.isEnabled = true
        }
        // Navigates up only when the saved event yields true; null or false keeps the screen open.
        if (state.contactSaved?.contentIfNotHandled == true) {
            findNavController().navigateUp()
        }
        // Any non-null error content shows the same profile-update dialog.
        if (state.error?.contentIfNotHandled != null) {
            showErrorDialog(
                getString(R.string.error_updating_profile),
                getString(R.string.email_verification_text),
            )
        }

        // A true hasValidEmail leads to the duplicate-email dialog. One callback is empty; the
        // other requests the sign-in sheet and then leaves this screen.
        if (state.hasValidEmail?.contentIfNotHandled == true) {
            showErrorDialog(
                getString(R.string.duplicate_email),
                getString(R.string.email_already_in_use),
                {},
                {
                    // The request goes to the view model shared across the graph before navigating
                    // up, so it outlives this fragment.
                    viewModel.setShowSignInSheet()
                    findNavController().navigateUp()
                },
            )
        }
    }

}
