package com.solrito.commentsoldkit.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The search filters the shopper has chosen (sizes and in-stock only), shared through
 * CSSettingsManager. Java, because callers read the count both as {@code getNumSelectedOptions()}
 * and as a Kotlin property.
 */
public class CSSearchOptions {

    /**
     * Never replaced, only edited in place, so a list a caller holds stays the live selection.
     */
    private final List<String> selectedSizes = new ArrayList<>();
    private boolean searchInStock;

    /** The chosen sizes in the order chosen; edit it to change the selection. */
    public List<String> getSelectedSizes() {
        return selectedSizes;
    }

    public boolean isSearchInStock() {
        return searchInStock;
    }

    public void setSearchInStock(boolean searchInStock) {
        this.searchInStock = searchInStock;
    }

    /** Each chosen size followed by a comma, e.g. "S,M,"; "" when none is chosen. */
    public String getSizeFilterLine() {
        StringBuilder line = new StringBuilder();
        for (String size : selectedSizes) {
            line.append(size).append(',');
        }
        return line.toString();
    }

    /** Chosen sizes, plus one when in-stock only is on. */
    public int getNumSelectedOptions() {
        // E.g. sizes S and M with in-stock on gives 3.
        return selectedSizes.size() + (searchInStock ? 1 : 0);
    }

    public void clearSelectedOptions() {
        // Clears in place, so lists callers already hold empty too.
        selectedSizes.clear();
        searchInStock = false;
    }
}
