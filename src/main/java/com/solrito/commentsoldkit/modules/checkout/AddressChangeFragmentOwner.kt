/*
 * Wraps one Fragment as a function that returns it on every call.
 */
package com.solrito.commentsoldkit.modules.checkout

import androidx.fragment.app.Fragment

class AddressChangeFragmentOwner(private val fragment: Fragment) :
  () -> Fragment {
  override fun invoke(): Fragment {
    return fragment
  }
}
