/*
 * Builds one check box per size from a string array, plus the in-stock switch, and each change
 * writes straight into the options object and logs an analytics event. Enabling is logged per
 * opening screen through logEnabled, while disabling always goes through disableFiltersFilters.
 * Clear empties the options, logs it and closes; Done only closes, as every change is already
 * stored.
 */
package com.solrito.commentsoldkit.modules.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ActivityFilterBinding
import com.solrito.commentsoldkit.modules.events.FreshpaintEventService
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Edits the shared search options (CSSettingsManager.selectedSearchOptions) in place: sizes and
 * in-stock only. The screen that opened it compares the options when it resumes.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class FilterActivity : Hilt_FilterActivity() {

    @Inject
    lateinit var settingsManager: CSSettingsManager

    @Inject
    lateinit var freshpaintEventService: FreshpaintEventService

    private lateinit var binding: ActivityFilterBinding

    /**
     * Read from the launching intent on each use; a missing or non-CSTransitionSource extra gives
     * UNKNOWN, which logEnabled logs as a search.
     */
    private val source: CSTransitionSource
        get() = intent.getSerializableExtra(EXTRA_SOURCE) as? CSTransitionSource ?: CSTransitionSource.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.screens_filter_title)
        // The listeners below change this object directly, so nothing is copied back when the
        // screen closes.
        val options = settingsManager.selectedSearchOptions

        resources.getStringArray(R.array.screens_filter_sizes).forEach { size ->
            binding.filterSizesContainer.addView(CheckBox(this).apply {
                text = size
                // Set before the listener is attached, so restoring the saved state logs nothing.
                isChecked = size in options.selectedSizes
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        options.selectedSizes.add(size)
                        logEnabled("size", size)
                    } else {
                        options.selectedSizes.remove(size)
                        // Disabling is logged the same way whichever screen opened the filter.
                        freshpaintEventService.disableFiltersFilters("size", size)
                    }
                }
            })
        }

        // As with the sizes, the switch is set before its listener, so only user changes are
        // logged.
        binding.filterInStockSwitch.isChecked = options.isSearchInStock
        binding.filterInStockSwitch.setOnCheckedChangeListener { _, isChecked ->
            options.isSearchInStock = isChecked
            if (isChecked) logEnabled("inStock", "true") else freshpaintEventService.disableFiltersFilters("inStock", "true")
        }

        binding.filterClearButton.setOnClickListener {
            // The check boxes are not reset, since the screen finishes right after.
            options.clearSelectedOptions()
            freshpaintEventService.clearFilters()
            finish()
        }
        binding.filterDoneButton.setOnClickListener { finish() }
    }

    /**
     * Picks the enable event by the opening screen, e.g. FEED gives enableFilterFeed; UNKNOWN and
     * every other source fall back to the search event.
     */
    private fun logEnabled(name: String, value: String) {
        when (source) {
            CSTransitionSource.CATEGORY -> freshpaintEventService.enableFilterCategory(name, value)
            CSTransitionSource.FEED -> freshpaintEventService.enableFilterFeed(name, value)
            CSTransitionSource.COLLECTION -> freshpaintEventService.enableFilterCollection(name, value)
            else -> freshpaintEventService.enableFilterSearch(name, value)
        }
    }

    companion object {
        private const val EXTRA_SOURCE = "source"

        /**
         * The only place EXTRA_SOURCE is written; the source travels as a Serializable extra.
         */
        fun newInstance(context: Context, source: CSTransitionSource): Intent =
            Intent(context, FilterActivity::class.java).putExtra(EXTRA_SOURCE, source)
    }
}
