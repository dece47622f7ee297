/*
 * Reads and edits order notes through the BagViewModel shared across nav_bag. render does nothing,
 * so the field is filled once from currentState right after getOrderNotes is called.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.hilt.navigation.fragment.hiltNavGraphViewModels
import androidx.navigation.fragment.findNavController
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentOrderNotesBinding
import com.solrito.commentsoldkit.modules.base.BaseFragment

/** Edits the notes sent with the next order. */
class OrderNotesFragment : BaseFragment<FragmentOrderNotesBinding, BagState, BagViewModel>() {

    /**
     * Scoped to the nav_bag graph, the same instance that the other bag screens hold.
     */
    override val viewModel: BagViewModel by hiltNavGraphViewModels(R.id.nav_bag)

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentOrderNotesBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.orderNotesMaterialToolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        viewModel.getOrderNotes()
        binding.orderNotesEditText.setText(viewModel.currentState.orderNotes)
        binding.orderNotesSaveButton.setOnClickListener {
            // A null text becomes an empty string, and the screen closes without waiting for the
            // update.
            viewModel.updateOrderNotes(binding.orderNotesEditText.text?.toString().orEmpty())
            findNavController().navigateUp()
        }
    }

    override fun render(state: BagState) {}
}
