package com.solrito.commentsoldkit.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CSCmsPagesFlag implements Serializable {
    /** The version of the CMS page kit this app renders. */
    public static final int KIT_VERSION = 1;

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("min_kit_version")
    public int minKitVersion;

    public boolean isKitVersionValid() {
        // A server minimum of 1 passes and 2 fails. A missing key reads as 0 and passes.
        return minKitVersion <= KIT_VERSION;
    }
}
