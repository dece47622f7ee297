/*
 * Subclasses supply the binding, the view model and the setup and render steps. The fragment holds
 * the binding only between onCreateView and onDestroyView, and offers helpers to show or hide a
 * progress view and to show an alert.
 */
package com.solrito.commentsoldkit.modules.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import com.solrito.commentsoldkit.R
import kotlinx.coroutines.launch

/**
 * A screen bound to a layout and a [BaseViewModel]: [initView] runs once the view exists, then
 * [render] runs with every state the view model publishes while the screen is started.
 */
abstract class BaseFragment<B : ViewBinding, S, V : BaseViewModel<S>> : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment does not keep the old view
     * alive after it is destroyed.
     */
    private var _binding: B? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, for example from a callback that
     * outlives the view.
     */
    val binding: B
        get() = _binding!!

    abstract val viewModel: V

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): B

    abstract fun initView()

    abstract fun render(state: S)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Tied to the view's lifecycle: collection stops when the screen stops and starts again on
        // start. Because state is a StateFlow, the latest state is rendered again right away.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { render(it) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun showProgressBar(isLoading: Boolean, progress: View) {
        progress.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /** An alert with OK; [onSecondary], when given, adds a sign-in button. */
    fun showErrorDialog(title: String?, message: String?, onPositive: () -> Unit = {}, onSecondary: (() -> Unit)? = null) {
        // requireContext throws when the fragment is not attached.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPositive() }
            .apply { onSecondary?.let { setNegativeButton(R.string.sign_in) { _, _ -> it() } } }
            .show()
    }
}
