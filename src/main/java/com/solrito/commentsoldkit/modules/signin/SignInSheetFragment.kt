package com.solrito.commentsoldkit.modules.signin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solrito.commentsoldkit.databinding.FragmentSignInSheetBinding

/**
 * Asks the shopper to sign in (argument "fromLocation": where it was asked, e.g. "Live", "Replay"
 * or "Checkout"). The plainest sheet: a message and a button that closes it.
 */
class SignInSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSignInSheetBinding.inflate(inflater, container, false)
        binding.signInSheetCloseButton.setOnClickListener { dismiss() }
        return binding.root
    }
}
