/*
 * A bottom sheet that starts a Facebook login and waits for MainActivityViewModel, shared with the
 * host activity, to report the sign-in. A successful login hands the access token to linkFacebook.
 * While started, the sheet watches the view model's state; a true, not yet handled signedIn event
 * logs the sign-in, sets the SIGNED_IN fragment result and dismisses the sheet.
 */
package com.solrito.commentsoldkit.modules.signin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.facebook.FacebookCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solrito.commentsoldkit.databinding.FragmentSignInSheetBinding
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.modules.events.LocationValues
import com.solrito.commentsoldkit.modules.events.SignInType
import com.solrito.commentsoldkit.modules.major.MainActivityViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Asks the shopper to sign in (argument "fromLocation": where it was asked, e.g. "Live", "Replay"
 * or "Checkout") with Facebook: the access token is linked through MainActivityViewModel, and once
 * the jwt is stored the sheet closes and hands its host the result [SIGNED_IN].
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class SignInSheetFragment : Hilt_SignInSheetFragment() {

    @Inject
    lateinit var freshpaintService: FreshpaintEventService

    /**
     * The host activity's instance, so linkFacebook and the signedIn event live beyond this sheet.
     */
    private val viewModel: MainActivityViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSignInSheetBinding.inflate(inflater, container, false)
        // Registered on the shared LoginManager on each view creation, and only a successful login
        // reaches the view model, as the token string.
        LoginManager.getInstance().registerCallback(object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = viewModel.linkFacebook(result.accessToken.token)
        })
        binding.signInSheetFacebookButton.setOnClickListener {
            freshpaintService.clickThirdPartySignInFacebook()
            // Passing the fragment lets the login result return through it; only the email
            // permission is requested.
            LoginManager.getInstance().logIn(this, listOf("email"))
        }
        // Closing by hand dismisses without setting any fragment result.
        binding.signInSheetCloseButton.setOnClickListener { dismiss() }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Matched case-insensitively, so "live" would match a value "Live"; a missing or unknown
        // argument gives null, which is still logged.
        val location = LocationValues.values().find { it.value.equals(arguments?.getString("fromLocation"), true) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is at least started, and starts collecting again on
            // each return to that state.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect {
                    // A false or null signedIn is ignored, and an event already handled is not
                    // acted on again.
                    if (it.signedIn?.getContentIfNotHandled() == true) {
                        freshpaintService.signIn(location, true, SignInType.FACEBOOK)
                        // The empty bundle tells the host listener only that sign-in happened.
                        setFragmentResult(SIGNED_IN, Bundle())
                        dismiss()
                    }
                }
            }
        }
    }

    companion object {
        const val SIGNED_IN = "SIGNED_IN"
    }
}
