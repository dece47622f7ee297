/*
 * Holds two boolean navigation arguments for a fragment and converts them to and from a Bundle or
 * a SavedStateHandle. Each write uses the same string keys its matching read looks up, so
 * converting out and back gives an equal instance.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AddressChangeFragmentArgs(
    val hideToolbar: Boolean = false,
    val isDropShip: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("hideToolbar", this.hideToolbar)
        result.putBoolean("isDropShip", this.isDropShip)
        return result
    }

    /**
     * This uses the same keys as toBundle, so fromSavedStateHandle turns the result back into an
     * instance equal to this one.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("hideToolbar", this.hideToolbar)
        result.set("isDropShip", this.isDropShip)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddressChangeFragmentArgs {
            bundle.classLoader = AddressChangeFragmentArgs::class.java.classLoader
            val __hideToolbar : Boolean
            // An absent key falls back to false, the same as the constructor default, so an empty
            // Bundle gives AddressChangeFragmentArgs(false, false).
            if (bundle.containsKey("hideToolbar")) {
                __hideToolbar = bundle.getBoolean("hideToolbar")
            } else {
                __hideToolbar = false
            }
            val __isDropShip : Boolean
            if (bundle.containsKey("isDropShip")) {
                __isDropShip = bundle.getBoolean("isDropShip")
            } else {
                __isDropShip = false
            }
            return AddressChangeFragmentArgs(__hideToolbar, __isDropShip)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AddressChangeFragmentArgs {
            val __hideToolbar : Boolean?
            if (savedStateHandle.contains("hideToolbar")) {
                // The handle holds untyped values, so a key that is present but holds null is
                // rejected with an exception rather than given a default. Only an absent key falls
                // back to false.
                __hideToolbar = savedStateHandle["hideToolbar"]
                if (__hideToolbar == null) {
                    throw IllegalArgumentException("Argument \"hideToolbar\" of type boolean does not support null values")
                }
            } else {
                __hideToolbar = false
            }
            val __isDropShip : Boolean?
            if (savedStateHandle.contains("isDropShip")) {
                __isDropShip = savedStateHandle["isDropShip"]
                if (__isDropShip == null) {
                    throw IllegalArgumentException("Argument \"isDropShip\" of type boolean does not support null values")
                }
            } else {
                __isDropShip = false
            }
            return AddressChangeFragmentArgs(__hideToolbar, __isDropShip)
        }
    }
}
