/*
 * A compound view that inflates its children into itself and exposes setters for each part, so
 * callers never touch the binding. Visibility, texts, the tag adapter and the filter button's
 * click handler are all set from outside; the tab row is also reachable directly through
 * tabLayout.
 */
package com.solrito.commentsoldkit.modules.filter.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ViewFilterSearchBinding
import com.solrito.commentsoldkit.utils.hide
import com.solrito.commentsoldkit.utils.show

/**
 * The bar above a product grid: an optional title, the filter button with the number of chosen
 * options, the total of matching products, the chips of the chosen options and a row of tabs.
 */
class FilterSearchLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * attachToRoot is true, so the inflated children become children of this layout.
     */
    private val filterBinding = ViewFilterSearchBinding.inflate(LayoutInflater.from(context), this, true)

    val tabLayout: TabLayout
        get() = filterBinding.filterSearchTabLayout

    /** The value last given to [setTabLayoutVisibility]. */
    var tabsVisible: Boolean = true
        /**
         * Records the requested state, which callers can read back without inspecting the view.
         */
        private set

    fun setTabLayoutVisibility(isVisible: Boolean) {
        tabsVisible = isVisible
        // GONE, so the hidden tab row takes no space.
        tabLayout.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setSelectedTabIndicatorColor(color: Int) {
        tabLayout.setSelectedTabIndicatorColor(color)
    }

    fun clearOnTabSelectedListeners() {
        tabLayout.clearOnTabSelectedListeners()
    }

    fun removeAllTabs() {
        tabLayout.removeAllTabs()
    }

    fun setupFilterTagsList(adapter: RecyclerView.Adapter<*>) {
        filterBinding.filterSearchTagsList.adapter = adapter
    }

    /**
     * Replaces any earlier handler, as setOnClickListener keeps only one.
     */
    fun onFilterButtonClicked(onClick: (View) -> Unit) {
        filterBinding.filterSearchButton.setOnClickListener(onClick)
    }

    fun setFilterTagsVisibility(isVisible: Boolean) {
        filterBinding.filterSearchTagsList.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /** "Filter", or "Filter (n)" once options are chosen. */
    fun updateFilterCount(count: Int) {
        // Any count of zero or below shows the plain label; 3 gives the count format filled with
        // 3.
        filterBinding.filterSearchButton.text =
            if (count > 0) context.getString(R.string.screens_filter_count, count) else context.getString(R.string.screens_filter)
    }

    fun updateFilterTotalItems(totalItems: Int) {
        // The count both picks the plural form and fills it in, e.g. 1 picks the singular form.
        filterBinding.filterSearchTotalItems.text =
            resources.getQuantityString(R.plurals.screens_filter_total_items, totalItems, totalItems)
    }

    fun showTotalItems(isVisible: Boolean) {
        // INVISIBLE, unlike the other hides, so the text keeps its space and the layout around it
        // does not shift.
        filterBinding.filterSearchTotalItems.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    fun isTitleVisible(isVisible: Boolean) {
        if (isVisible) filterBinding.filterSearchTitle.show() else filterBinding.filterSearchTitle.hide()
    }

    fun setTitle(title: String) {
        filterBinding.filterSearchTitle.text = title
        // An empty title also hides the title view.
        isTitleVisible(title.isNotEmpty())
    }
}
