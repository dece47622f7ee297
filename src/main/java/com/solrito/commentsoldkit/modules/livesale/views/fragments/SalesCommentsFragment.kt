/*
 * Shows incoming sales comments in a bottom-anchored list that fades out after each new batch,
 * using the view model supplied by the hosting activity when it offers one. After the view is
 * created, initView sets up the list and an insertion observer, and then setupSubscriptions
 * observes two view model streams tied to the view's lifecycle. Each comment batch restores full
 * opacity, appends the comments to the adapter and starts a new fade. The adapter lives as long as
 * the fragment, so the observer registered on it is removed again in onDestroyView.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.FragmentSalesCommentsBinding
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModel
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider
import com.solrito.commentsoldkit.modules.livesale.views.adapters.SalesCommentsAdapter
import com.solrito.commentsoldkit.utils.VisibilityChangedEvent

class SalesCommentsFragment : Fragment() {
    private var _binding: FragmentSalesCommentsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; access outside that throws.
     */
    private val binding get() = _binding!!

    /**
     * Stays null when the activity is not a LiveSaleViewModelProvider, and then the safe calls in
     * setupSubscriptions skip every subscription.
     */
    private var liveSaleViewModel: LiveSaleViewModel? = null
    /**
     * Built once per fragment instance, so it outlives each view and keeps its comments when the
     * view is recreated.
     */
    private val salesCommentsAdapter: SalesCommentsAdapter =
        SalesCommentsAdapter(70)
    private var visibilityChangedEvent: VisibilityChangedEvent? = null
    /**
     * Kept so onDestroyView can unregister this same observer instance from the adapter.
     */
    private var newestCommentObserver: RecyclerView.AdapterDataObserver? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentSalesCommentsBinding.inflate(inflater, container, false)
        liveSaleViewModel = (activity as? LiveSaleViewModelProvider)?.provideLiveSaleViewModel()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setupSubscriptions()
    }

    fun initView() {
        with(binding) {
            salesCommentsRecyclerView.apply {
                layoutManager = LinearLayoutManager(this@SalesCommentsFragment.context).apply {
                    // Reverse layout draws position 0 at the bottom edge, which the insertion
                    // observer below relies on.
                    reverseLayout = true
                }
                setHasFixedSize(true)
                adapter = salesCommentsAdapter
            }
        }
        binding.salesCommentsRecyclerView.addOnScrollListener(SalesCommentsScrollListener())

        // Keep the newest comment in view when the list is already scrolled to it; the observer
        // goes with this view.
        newestCommentObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Ignore insertions while the fragment is not attached to an activity.
                if (!isAdded) return

                val linearLayoutManager =
                    binding.salesCommentsRecyclerView.layoutManager as? LinearLayoutManager

                // Example: one comment is inserted at 0 while item 0 is the first visible item, so
                // the list scrolls to show it; if the user has scrolled so that item 5 is first
                // visible, the list stays put.
                if (positionStart == 0 && linearLayoutManager != null && linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    linearLayoutManager.scrollToPosition(0)
                }
            }
        }.also { salesCommentsAdapter.registerAdapterDataObserver(it) }
    }

    override fun onDestroyView() {
        // The observer reads binding, which is null after the next line, so it must stop receiving
        // adapter events first.
        newestCommentObserver?.let { salesCommentsAdapter.unregisterAdapterDataObserver(it) }
        _binding = null
        super.onDestroyView()
    }

    fun setVisibilityChangedEvent(visibility: VisibilityChangedEvent) {
        visibility.setListener(object : VisibilityChangedEvent.VisibilityChangedEventListener {
            override fun onVisibilityChanged(isVisible: Boolean) {
                // INVISIBLE hides the comments but keeps their layout space, unlike GONE.
                binding.root.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        })
        this.visibilityChangedEvent = visibility
    }

    fun setupSubscriptions() {
        // Removing earlier observers first means that a repeat call with the same owner does not
        // add a second observer.
        liveSaleViewModel?.bottomSheetVisibilityStatus?.removeObservers(viewLifecycleOwner)
        liveSaleViewModel?.bottomSheetVisibilityStatus?.observe(viewLifecycleOwner) {
            // Acts only in replay mode on a non-null value: true hides the list completely, false
            // shows it, and both cases jump to position 0.
            if (liveSaleViewModel?.isReplay == true && it != null) {
                with(binding.salesCommentsRecyclerView) {
                    visibility = if (it) View.GONE else View.VISIBLE
                    scrollToPosition(0)
                }
            }
        }

        liveSaleViewModel?.salesCommentsEvent?.removeObservers(viewLifecycleOwner)
        liveSaleViewModel?.salesCommentsEvent?.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { list ->
                binding.salesCommentsRecyclerView.apply {
                    // Stops any fade in progress and makes the list opaque again, so that a batch
                    // arriving mid-fade is fully visible.
                    animate().cancel()
                    alpha = 1f
                }
                for (item in list) {
                    salesCommentsAdapter.addComment(item)
                    // The fading edge is turned on once the adapter holds more than three items,
                    // for example when the fourth comment is added; nothing here turns it off.
                    if (salesCommentsAdapter.itemCount > 3) {
                        binding.salesCommentsRecyclerView.isVerticalFadingEdgeEnabled = true
                    }
                }

                // Fades the list to transparent over 4.2 seconds, speeding up as it goes; the
                // listener is given this fragment.
                binding.salesCommentsRecyclerView.animate()
                    .alpha(0f).setDuration(
                        4200L
                    ).setInterpolator(AccelerateInterpolator()).setListener(
                        SalesCommentsAnimatorListener(this@SalesCommentsFragment)
                    )
            }
        }
    }
}
