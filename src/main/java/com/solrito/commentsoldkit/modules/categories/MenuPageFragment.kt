/*
 * Drives the shop menu screen from MenuPageViewModel's state. render shows the top level of the
 * menu stack, leaves when asked, and opens a pending leaf item once. Taps on nested items go to
 * the view model through onMenuItemTapped. Leaf taps are stored as tappedMenuItem and handled on
 * the next render, which clears the field before opening the destination. openDestination maps
 * each destination kind to a navigation action, an activity start or a MainActivity call.
 */
package com.solrito.commentsoldkit.modules.categories

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentMenuPageBinding
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.entities.CSMenuItem
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint

/**
 * The shop menu: the items of the level on top of the menu stack. A nested item opens its menu,
 * back returns one level (leaving the screen at the root), a leaf opens its destination.
 */
@AndroidEntryPoint(BaseFragment::class)
class MenuPageFragment : Hilt_MenuPageFragment<FragmentMenuPageBinding, MenuPageState, MenuPageViewModel>() {

    override val viewModel: MenuPageViewModel by viewModels()

    private val menuPageAdapter = MenuPageAdapter(::onMenuItemClicked)

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentMenuPageBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.menuPageList.adapter = menuPageAdapter
        // Tied to the view lifecycle, so the callback goes away with the view. It takes every back
        // press and leaves stack handling to the view model.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                viewModel.handleBackPress()
            }
        })
        // Runs on each initView and reloads the root menu. With SHOP as the source, the loaded
        // menu replaces the stack rather than being pushed on it.
        viewModel.loadMenuPageAdapter(CSTransitionSource.SHOP, getString(R.string.screens_shop_menu_title))
    }

    override fun render(state: MenuPageState) {
        // Leaving takes precedence over showing a level or opening a pending item.
        if (state.shouldExit) {
            findNavController().navigateUp()
            return
        }
        state.menuStack.lastOrNull()?.let { level ->
            binding.menuPageTitle.text = level.title
            // toList hands the adapter a new list, and the assignment redraws every row on each
            // render.
            menuPageAdapter.menuItems = level.menu.menuItems.toList()
        }
        state.tappedMenuItem?.let { item ->
            viewModel.setMenuItem(null)
            // The position is looked up in the list just shown; indexOf gives -1 if the item is
            // not in it.
            openDestination(item, menuPageAdapter.menuItems.indexOf(item))
        }
    }

    private fun onMenuItemClicked(menuItem: CSMenuItem, position: Int) {
        // Nested items never pass through tappedMenuItem; their menu loads through the view model.
        if (menuItem.hasNesting) {
            viewModel.onMenuItemTapped(menuItem)
        } else {
            viewModel.setMenuItem(menuItem)
        }
    }

    private fun openDestination(item: CSMenuItem, position: Int) {
        when (val destination = item.menuDestination) {
            is CSMenuDestination.Category, is CSMenuDestination.Collection -> {
                // Only categories log a view event; collections navigate straight away.
                if (destination is CSMenuDestination.Category) {
                    viewModel.viewCategoryEvent(item.title)
                }
                findNavController().navigate(R.id.action_menuPageFragment_to_categoryFragment,
                    CategoryFragmentArgs(CSTransitionSource.SHOP, destination, item.title, position).toBundle())
            }
            is CSMenuDestination.Menu ->
                viewModel.loadMenuPageAdapter(CSTransitionSource.NESTED_MENU, item.title, destination.id)
            is CSMenuDestination.Product ->
                startActivity(ProductActivity.newInstance(activity, destination.id, "Shop Menu", position))
            is CSMenuDestination.ExternalPage ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(destination.url)))
            CSMenuDestination.Feed -> findNavController().navigate(R.id.myFeedFragment)
            // Search, checkout and live act only when the host is MainActivity; in any other
            // activity the tap does nothing.
            CSMenuDestination.Search -> (activity as? MainActivity)?.pressSearchClick()
            CSMenuDestination.Checkout -> (activity as? MainActivity)?.handleCartPress()
            CSMenuDestination.Live -> (activity as? MainActivity)?.liveSaleLauncher?.launch(
                Intent(activity, LiveSaleActivity::class.java).putExtra("coming_from", CSTransitionSource.SHOP))
            else -> Unit
        }
    }
}
