package com.solrito.commentsoldkit.utils;

import com.solrito.commentsoldkit.entities.CSProduct;

/** Hands the product being opened, and how it was reached, to the product screen. */
public class CSTransitionHolderSingleton {

    /**
     * Created eagerly; the fields are neither volatile nor synchronized, so set and read them on
     * one thread.
     */
    private static final CSTransitionHolderSingleton INSTANCE = new CSTransitionHolderSingleton();

    /**
     * Nothing is cleared on read: each value stays until set again, so a screen opened without
     * setting gets the previous ones.
     */
    private CSProduct product;
    private CSTransitionSource source;
    private boolean removable;
    private boolean editMode;

    private CSTransitionHolderSingleton() {
    }

    public static CSTransitionHolderSingleton getInstance() {
        return INSTANCE;
    }

    public CSProduct getProduct() {
        return product;
    }

    public void setProduct(CSProduct product) {
        this.product = product;
    }

    public CSTransitionSource getSource() {
        return source;
    }

    public void setSource(CSTransitionSource source) {
        this.source = source;
    }

    /** The product screen may remove the product (from favourites). */
    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

    /** The product screen may change the variant chosen. */
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
