/*
 * Lists the live sale's products in the shop tray, newest first, and opens a product's page when a
 * row is tapped. The list comes from the view model's liveProducts and is reversed on every
 * update, and the empty view shows when that list is empty. Navigation goes through the activity
 * when the activity is a NavigationProvider.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solrito.commentsoldkit.databinding.FragmentLiveShopTrayBinding
import com.solrito.commentsoldkit.modules.livesale.utils.NavigationProvider
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider
import com.solrito.commentsoldkit.modules.livesale.views.adapters.LiveShopTrayAdapter

/** The shop tray's first page: every product featured so far, the one on show now first. */
class LiveShopTrayFragment : Fragment() {

    private var _binding: FragmentLiveShopTrayBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLiveShopTrayBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap pushes a LiveProductFragment built from the tapped event, and nothing happens if
        // the activity is not a NavigationProvider.
        val adapter = LiveShopTrayAdapter { productEvent ->
            (activity as? NavigationProvider)?.provideNavigation()?.navigateTo(LiveProductFragment.newInstance(productEvent))
        }
        binding.liveShopTrayList.layoutManager = LinearLayoutManager(context)
        binding.liveShopTrayList.adapter = adapter
        (activity as? LiveSaleViewModelProvider)?.provideLiveSaleViewModel()?.liveProducts?.observe(viewLifecycleOwner) {
            // The list is reversed so the last entry of liveProducts comes first; [A, B, C] is
            // shown as C, B, A.
            adapter.submit(it.reversed())
            binding.liveShopTrayEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
