package com.solrito.commentsoldkit.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value made on first read and dropped when the fragment's view is destroyed, so it never holds
 * a dead view; read again, it is made anew (also when the fragment has no view).
 */
fun <T : Any> Fragment.autoCleaned(init: () -> T): ReadWriteProperty<Fragment, T> =
    AutoCleanedValue(this, init)

/**
 * Holds the value until a fragment view's lifecycle reaches onDestroy; every later view registers
 * its own observer, so each view's teardown clears it.
 */
private class AutoCleanedValue<T : Any>(
    fragment: Fragment,
    private val init: () -> T
) : ReadWriteProperty<Fragment, T> {

    private var value: T? = null

    init {
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // A null owner means the fragment has no view, so nothing is watched then.
                fragment.viewLifecycleOwnerLiveData.observe(fragment) { viewOwner ->
                    viewOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            value = null
                        }
                    })
                }
            }
        })
    }

    // After clearing, the null makes the next read call init again.
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        value ?: init().also { value = it }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        this.value = value
    }
}
