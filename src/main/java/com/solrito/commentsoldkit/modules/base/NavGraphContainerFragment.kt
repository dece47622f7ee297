package com.solrito.commentsoldkit.modules.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment
import com.solrito.commentsoldkit.R

/**
 * The bag's navigation graph (res/xml/nav_bag) as a plain fragment, for hosts that show pages rather than
 * graphs (the live sale's shop tray); its arguments go to the graph's first page.
 */
class NavGraphContainerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentContainerView(inflater.context).apply { id = R.id.nav_graph_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the NavHostFragment and its back
        // stack; adding it again would replace them.
        if (savedInstanceState == null) {
            val navHost = NavHostFragment.create(R.xml.nav_bag, arguments)
            // Primary navigation fragment, so system back pops the graph's pages before leaving
            // this fragment.
            childFragmentManager.beginTransaction()
                .replace(R.id.nav_graph_container, navHost)
                .setPrimaryNavigationFragment(navHost)
                .commit()
        }
    }
}
