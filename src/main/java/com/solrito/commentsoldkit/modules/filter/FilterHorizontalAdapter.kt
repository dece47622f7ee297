/*
 * Lays the chips out by position: indexes below the number of chosen sizes show those sizes in
 * order, and any later index shows the in-stock chip. A close tap edits searchOptions in place,
 * logs the removal, redraws everything and then calls the listener; clearAllFilters clears without
 * logging or calling it.
 */
package com.solrito.commentsoldkit.modules.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemFilterTagBinding
import com.solrito.commentsoldkit.entities.CSSearchOptions
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.utils.CSTransitionSource

/**
 * One chip per chosen search option (each size, then in-stock); deleting a chip drops that option
 * from [searchOptions], logs it for the screen given by [source] and tells [listener].
 */
class FilterHorizontalAdapter(
    private val source: CSTransitionSource,
    private val searchOptions: CSSearchOptions,
    private val listener: FilterAdapterListener,
    private val eventService: FreshpaintEventService
) : RecyclerView.Adapter<FilterHorizontalAdapter.FilterTagViewHolder>() {

    interface FilterAdapterListener {
        fun onFilterDeleteClicked()
    }

    class FilterTagViewHolder(val binding: ItemFilterTagBinding) : RecyclerView.ViewHolder(binding.root)

    fun clearAllFilters() {
        searchOptions.clearSelectedOptions()
        notifyDataSetChanged()
    }

    /**
     * Any position past the sizes is shown as in-stock, whatever this count is.
     */
    override fun getItemCount(): Int = searchOptions.numSelectedOptions

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FilterTagViewHolder(ItemFilterTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FilterTagViewHolder, position: Int) {
        // With sizes [S, M], positions 0 and 1 show S and M, and position 2 shows the in-stock
        // text.
        val isSize = position < searchOptions.selectedSizes.size
        val chip = holder.binding.itemFilterTagChip
        chip.text = if (isSize) searchOptions.selectedSizes[position] else chip.context.getString(R.string.screens_filter_in_stock)
        chip.setOnCloseIconClickListener {
            // Read at tap time rather than the bind-time position, which is stale once earlier
            // chips were removed; NO_POSITION means the holder is leaving the list.
            val index = holder.bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return@setOnCloseIconClickListener
            if (index < searchOptions.selectedSizes.size) {
                // removeAt returns the removed size, so the logged value is the one just dropped.
                logDisabled("size", searchOptions.selectedSizes.removeAt(index))
            } else {
                searchOptions.isSearchInStock = false
                logDisabled("inStock", "true")
            }
            // Every later chip shifts one position, so the whole list is redrawn.
            notifyDataSetChanged()
            listener.onFilterDeleteClicked()
        }
    }

    private fun logDisabled(name: String, value: String) {
        when (source) {
            CSTransitionSource.CATEGORY -> eventService.disableFiltersCategory(name, value)
            CSTransitionSource.FEED -> eventService.disableFiltersFeed(name, value)
            CSTransitionSource.COLLECTION -> eventService.disableFiltersCollections(name, value)
            else -> eventService.disableFiltersSearch(name, value)
        }
    }
}
