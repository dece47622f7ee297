/*
 * A one-item RecyclerView adapter holding the clear chip; a tap logs clearFilters and then calls
 * the listener, which does the actual clearing.
 */
package com.solrito.commentsoldkit.modules.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.ItemFilterClearHeaderBinding
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService

/** The "clear all" chip ahead of the filter chips: logs the clearing and tells [listener]. */
class FilterClearHeaderAdapter(
    private val listener: ClearFiltersListener,
    private val freshpaintEventService: FreshpaintEventService
) : RecyclerView.Adapter<FilterClearHeaderAdapter.ClearHeaderViewHolder>() {

    /**
     * This adapter changes no options itself; the implementer must.
     */
    interface ClearFiltersListener {
        fun onClearFiltersClicked()
    }

    class ClearHeaderViewHolder(val binding: ItemFilterClearHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Always one item, so the chip stays in the list even with no filters chosen.
     */
    override fun getItemCount(): Int = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ClearHeaderViewHolder(ItemFilterClearHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ClearHeaderViewHolder, position: Int) {
        // Set on every bind; the event is logged before the listener runs.
        holder.binding.itemFilterClearChip.setOnClickListener {
            freshpaintEventService.clearFilters()
            listener.onClearFiltersClicked()
        }
    }
}
