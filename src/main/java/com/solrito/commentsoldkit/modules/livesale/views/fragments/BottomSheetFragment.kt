/*
 * Hosts the shop tray as an expanded bottom sheet dialog whose child container holds a stack of
 * pages, starting with the product list. Page changes come from the live sale view model's page
 * events and go through a NavigationDispatcher over the child fragment manager. Back presses from
 * the dialog or the toolbar first unwind a nav graph nested in the top page, then the page stack,
 * and only then dismiss the sheet. The sheet's height follows the view model's full-height flag,
 * and starting or dismissing the sheet reports its visibility to the view model.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentBottomSheetBinding
import com.solrito.commentsoldkit.modules.base.NavGraphContainerFragment
import com.solrito.commentsoldkit.modules.livesale.utils.NavigationDispatcher
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModel
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider

/**
 * The shop tray: a sheet over the live sale whose first page lists the products featured so far;
 * product pages and the bag are pushed on top of it ([LiveSaleViewModel.navigateToLater]).
 */
class BottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        /**
         * Share of the screen height the sheet takes when it is not full height; a 2000px screen
         * gives 1400px.
         */
        private const val HEIGHT_SHARE = 0.7

        fun newInstance() = BottomSheetFragment()
    }

    private var _binding: FragmentBottomSheetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; callbacks that can run outside that span
     * read _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * Null when the hosting activity does not provide a view model, and every view model call here
     * is then skipped.
     */
    private var liveSaleViewModel: LiveSaleViewModel? = null

    /**
     * Back presses inside the dialog go to handleBackPress through the dialog's own dispatcher,
     * with the callback tied to this fragment's lifecycle.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { dialog ->
            (dialog as ComponentDialog).onBackPressedDispatcher.addCallback(this) { handleBackPress() }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBottomSheetBinding.inflate(inflater, container, false)
        liveSaleViewModel = (activity as? LiveSaleViewModelProvider)?.provideLiveSaleViewModel()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.bottomSheetToolbar.setNavigationOnClickListener { handleBackPress() }
        val navigation = NavigationDispatcher(childFragmentManager, R.id.container)
        // The list page is added only when the container is empty, so a page that the fragment
        // manager has restored is not stacked a second time.
        if (childFragmentManager.findFragmentById(R.id.container) == null) {
            navigation.navigateTo(LiveShopTrayFragment(), false)
        }
        // The sheet's toolbar is hidden while the top page is a NavGraphContainerFragment, and
        // this is checked again on every back stack change.
        childFragmentManager.addOnBackStackChangedListener {
            changeToolbarVisibility(childFragmentManager.findFragmentById(R.id.container) is NavGraphContainerFragment)
        }
        liveSaleViewModel?.pageToShowEvent?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { navigation.navigateTo(it) }
        }
        liveSaleViewModel?.bottomSheetFullHeight?.observe(viewLifecycleOwner) { setSheetHeight(it) }
    }

    override fun onStart() {
        super.onStart()
        // setSheetHeight does nothing while the root has no layout params, so the height is
        // applied again once the sheet starts; a missing flag counts as not full height.
        setSheetHeight(liveSaleViewModel?.bottomSheetFullHeight?.value == true)
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            // With skipCollapsed set, dragging the sheet down hides it instead of stopping at the
            // collapsed height.
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        liveSaleViewModel?.setBottomSheetVisible(true)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The full-height flag is reset so the next opening starts short, and the cart count is
        // requested again after the sheet closes.
        liveSaleViewModel?.updateBottomSheetDialogMaxHeight(false)
        liveSaleViewModel?.setBottomSheetVisible(false)
        liveSaleViewModel?.requestCartCount()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /** Back within the bag's own pages, then to the previous page, else the sheet closes. */
    fun handleBackPress() {
        val page = childFragmentManager.findFragmentById(R.id.container)
        // The top page's primary navigation fragment, when it is a NavHostFragment, holds its own
        // nav back stack, such as the bag's inner pages.
        val navController = (page?.childFragmentManager?.primaryNavigationFragment as? NavHostFragment)?.navController
        // popBackStack is tried only when an entry lies below the current one, so the nested
        // graph's start page is never popped and back moves on to the page stack.
        if (navController?.previousBackStackEntry != null && navController.popBackStack()) return
        // When goBack returns false, the sheet is dismissed.
        if (!NavigationDispatcher(childFragmentManager, R.id.container).goBack()) dismiss()
    }

    /** The bag has a toolbar of its own, so the sheet's is hidden over it. */
    fun changeToolbarVisibility(isHidden: Boolean) {
        _binding?.bottomSheetToolbar?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    private fun setSheetHeight(isFullHeight: Boolean) {
        // Observers and onStart can call this when there is no view, and it then returns without
        // doing anything.
        val root = _binding?.root ?: return
        val height = resources.displayMetrics.heightPixels
        root.layoutParams?.let {
            it.height = if (isFullHeight) height else (height * HEIGHT_SHARE).toInt()
            // The layout params are assigned back so the view requests a new layout at the changed
            // height.
            root.layoutParams = it
        }
    }
}
