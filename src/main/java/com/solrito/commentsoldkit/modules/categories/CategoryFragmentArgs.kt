/*
 * Converts the category screen's arguments to and from a Bundle and a SavedStateHandle under the
 * same six keys. Only comingFrom is required; each other key falls back to the constructor's
 * default when it is absent. toBundle pairs with fromBundle, and toSavedStateHandle pairs with
 * fromSavedStateHandle, so each pair round-trips the values.
 */
package com.solrito.commentsoldkit.modules.categories

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.utils.CSTransitionSource

/**
 * The navigation arguments of the category screen (nav_main's categoryFragment): what to show,
 * its title, where the shopper came from, the tapped position (-1 when none), whether the screen
 * shows its own toolbar, and whether it sits in a feature-menu tab.
 */
data class CategoryFragmentArgs(
    val comingFrom: CSTransitionSource,
    val destination: CSMenuDestination? = null,
    val title: String? = null,
    val position: Int = -1,
    val withToolbar: Boolean = true,
    val navFeatureMenu: Boolean = false
) : NavArgs {
    /**
     * Writes every key, nulls included, so a later fromBundle finds each key present. destination
     * goes in as Serializable, which the sealed CSMenuDestination is.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putSerializable("destination", this.destination)
        result.putString("title", this.title)
        result.putSerializable("comingFrom", this.comingFrom)
        result.putInt("position", this.position)
        result.putBoolean("withToolbar", this.withToolbar)
        result.putBoolean("navFeatureMenu", this.navFeatureMenu)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("destination", this.destination)
        result.set("title", this.title)
        result.set("comingFrom", this.comingFrom)
        result.set("position", this.position)
        result.set("withToolbar", this.withToolbar)
        result.set("navFeatureMenu", this.navFeatureMenu)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CategoryFragmentArgs {
            // Sets the class loader so that getSerializable can resolve this module's classes,
            // such as the CSMenuDestination subclasses, from an unparcelled bundle.
            bundle.classLoader = CategoryFragmentArgs::class.java.classLoader
            // A key that is present but holds null gives null, the same as a missing key.
            val __destination = if (bundle.containsKey("destination")) {
                bundle.getSerializable("destination") as CSMenuDestination?
            } else {
                null
            }
            val __title = if (bundle.containsKey("title")) bundle.getString("title") else null
            // comingFrom must be present and non-null. A missing key and a stored null each throw
            // IllegalArgumentException, with different messages.
            if (!bundle.containsKey("comingFrom")) {
                throw IllegalArgumentException("Required argument \"comingFrom\" is missing and does not have an android:defaultValue")
            }
            val __comingFrom = bundle.getSerializable("comingFrom") as CSTransitionSource?
                ?: throw IllegalArgumentException("Argument \"comingFrom\" is marked as non-null but was passed a null value.")
            // The containsKey checks keep the declared defaults. getInt would give 0 rather than
            // -1 for a missing key, so a bundle without "position" yields -1 here.
            val __position = if (bundle.containsKey("position")) bundle.getInt("position") else -1
            val __withToolbar = if (bundle.containsKey("withToolbar")) bundle.getBoolean("withToolbar") else true
            val __navFeatureMenu = if (bundle.containsKey("navFeatureMenu")) bundle.getBoolean("navFeatureMenu") else false
            return CategoryFragmentArgs(__comingFrom, __destination, __title, __position, __withToolbar, __navFeatureMenu)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CategoryFragmentArgs {
            // A stored value of another type fails with ClassCastException at these typed
            // assignments.
            val __destination: CSMenuDestination? = savedStateHandle["destination"]
            val __title: String? = savedStateHandle["title"]
            // Here a missing comingFrom and a null one throw the same message.
            val __comingFrom: CSTransitionSource = savedStateHandle["comingFrom"]
                ?: throw IllegalArgumentException("Required argument \"comingFrom\" is missing or null")
            // Unlike fromBundle, this treats a stored null and a missing key alike: both give the
            // default, for example -1 for position.
            val __position: Int = savedStateHandle["position"] ?: -1
            val __withToolbar: Boolean = savedStateHandle["withToolbar"] ?: true
            val __navFeatureMenu: Boolean = savedStateHandle["navFeatureMenu"] ?: false
            return CategoryFragmentArgs(__comingFrom, __destination, __title, __position, __withToolbar, __navFeatureMenu)
        }
    }
}
