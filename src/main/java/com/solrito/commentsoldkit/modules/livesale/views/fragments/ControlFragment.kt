/*
 * Wires the overlay's tap targets to the live sale view model and keeps the bag button's label
 * matched to the cart count. A tap on the root asks for the player controls, and the shop and bag
 * buttons open the tray and checkout. A sign-in event makes the LiveSaleActivity close its bottom
 * sheet and show the sign-in sheet. Every call is skipped when the activity does not provide a
 * view model.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentControlBinding
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModel
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity

/** The controls over the video: the comments, the shop and bag buttons; a tap elsewhere shows a replay's player controls. */
class ControlFragment : Fragment() {

    companion object {
        fun newInstance() = ControlFragment()
    }

    private var _binding: FragmentControlBinding? = null
    private val binding get() = _binding!!
    private var liveSaleViewModel: LiveSaleViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentControlBinding.inflate(inflater, container, false)
        liveSaleViewModel = (activity as? LiveSaleViewModelProvider)?.provideLiveSaleViewModel()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.root.setOnClickListener { liveSaleViewModel?.showPlayerController() }
        binding.controlShopButton.setOnClickListener { liveSaleViewModel?.openShopTray() }
        binding.controlBagButton.setOnClickListener { liveSaleViewModel?.openCheckout() }
        liveSaleViewModel?.cartCount?.observe(viewLifecycleOwner) {
            // The label is rebuilt from the live_bag_count string with each new count.
            binding.controlBagButton.text = getString(R.string.live_bag_count, it)
        }
        liveSaleViewModel?.signInEvent?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let {
                (activity as? LiveSaleActivity)?.dismissBottomSheetAndShowSignInSheet()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
