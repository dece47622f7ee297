/*
 * A plain Fragment with no view model. It inflates its layout, wires back navigation and shows the
 * shipment title from its arguments.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.solrito.commentsoldkit.databinding.FragmentShippingOptionsBinding

/** The shipping options of one drop-ship shipment ([ShippingOptionsFragmentArgs]). */
class ShippingOptionsFragment : Fragment() {

    private val args: ShippingOptionsFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is local, and nothing else refers to the view after creation.
        val binding = FragmentShippingOptionsBinding.inflate(inflater, container, false)
        binding.shippingOptionsMaterialToolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        // Reading args parses the bundle here, so a missing shipmentId throws at this line.
        binding.shippingOptionsTitleText.text = args.shipmentTitle
        return binding.root
    }
}
