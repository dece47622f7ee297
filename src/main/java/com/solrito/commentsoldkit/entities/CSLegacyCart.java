/*
 * Holds the GET cart answer and serves it to checkout through CSCart, the same way as
 * CSDropShipCart. Gson fills the private fields from JSON by their serialized names, and the
 * getters only read them, so an instance changes only through deserialization. Missing primitive
 * fields stay 0 or false, while the boxed Double and Long fields stay null, which lets callers
 * tell a missing value apart from zero.
 */
package com.solrito.commentsoldkit.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The single-shipment cart. Java, because callers read {@code isLocal} both as
 * {@code getIsLocal()} and as a Kotlin property.
 */
public class CSLegacyCart implements CSCart, Serializable {

    /**
     * Gson leaves this null when the key is missing; read it through getProducts, not directly.
     */
    @SerializedName("products")
    private List<CSOrder> products;

    @SerializedName("finalAmount")
    private double finalAmount;

    @SerializedName("deducedBalance")
    private Double deducedBalance;

    @SerializedName("address")
    private CSAddress address;

    @SerializedName("email")
    private String email;

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("zip")
    private String zip;

    @SerializedName("customerName")
    private String customerName;

    /**
     * Whether the shop offers local pickup; isLocal records whether the shopper took it.
     */
    @SerializedName("isLocalPickupEnabled")
    private boolean isLocalPickupEnabled;

    /** The shopper chose local pickup. */
    @SerializedName("isLocal")
    private boolean isLocal;

    @SerializedName("isAddressSet")
    private boolean isAddressSet;

    @SerializedName("coupon")
    private String coupon;

    @SerializedName("couponDiscount")
    private double couponDiscount;

    /**
     * Boxed, so a cart answer without a subtotal stays null.
     */
    @SerializedName("subTotal")
    private Double subTotal;

    /** Null means free shipping. */
    @SerializedName("shippingCharged")
    private Double shippingCharged;

    @SerializedName("taxTotal")
    private double taxTotal;

    @SerializedName("checkoutMessage")
    private String checkoutMessage;

    /** Epoch seconds at which free shipping ends, or null. */
    @SerializedName("freeShippingExpireTime")
    private Long freeShippingExpireTime;

    @NonNull
    public List<CSOrder> getProducts() {
        // A null product list becomes an immutable empty list, so callers can iterate without a
        // null check but can't add to the result.
        return products == null ? Collections.emptyList() : products;
    }

    @Override
    public double getFinalAmount() {
        return finalAmount;
    }

    @Nullable
    @Override
    public Double getDeducedBalance() {
        return deducedBalance;
    }

    @Nullable
    @Override
    public CSAddress getAddress() {
        return address;
    }

    @Nullable
    @Override
    public String getEmail() {
        return email;
    }

    @Nullable
    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Nullable
    @Override
    public String getZip() {
        return zip;
    }

    @NonNull
    @Override
    public String getCustomerName() {
        // A missing name becomes an empty string to keep the NonNull promise of CSCart.
        return customerName == null ? "" : customerName;
    }

    @Override
    public boolean isCartEmpty() {
        // Goes through getProducts, so a missing product list counts as empty.
        return getProducts().isEmpty();
    }

    public boolean isLocalPickupEnabled() {
        return isLocalPickupEnabled;
    }

    public boolean getIsLocal() {
        return isLocal;
    }

    public boolean isAddressSet() {
        return isAddressSet;
    }

    @Nullable
    public String getCoupon() {
        return coupon;
    }

    /**
     * Primitive, so a missing discount reads as 0, the same as no discount.
     */
    public double getCouponDiscount() {
        return couponDiscount;
    }

    @Nullable
    public Double getSubTotal() {
        return subTotal;
    }

    @Nullable
    public Double getShippingCharged() {
        return shippingCharged;
    }

    public double getTaxTotal() {
        return taxTotal;
    }

    @Nullable
    public String getCheckoutMessage() {
        return checkoutMessage;
    }

    @Nullable
    public Long getFreeShippingExpireTime() {
        return freeShippingExpireTime;
    }
}
