/*
 * Runs MainActivity and the screens it starts through Robolectric and Hilt against the backend
 * that BackendTest serves. One test fills the feed with all ten products, toggles Save on the
 * second and opens the first product's page by building ProductActivity from the captured intent.
 * Another taps the live banner and the bag button and checks the intents they start. The last adds
 * an item as a guest, signs in with Facebook from the bag's sign-in sheet, checks that the bag
 * keeps its item and payment, then signs out from the main menu.
 */
package com.solrito.commentsoldkit.modules.major

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.BackendTest
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.checkout.CheckoutFragment
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen opens on the feed from the backend stand-in; Save marks a product, a tap opens its page. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class MainActivityTest : BackendTest() {

    @Test
    fun feedPagesInEveryProductAndATapOpensTheProduct() {
        // setup() brings the activity to resumed and visible, so the feed's RecyclerView is laid
        // out.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feed = activity.requireViewById<RecyclerView>(R.id.recycler_view)
        // Pages of 4 are asked for until at least 10 products show: all 10 of the stand-in.
        waitUntil { feed.adapter?.itemCount == 10 }
        // Save shows its new state at once.
        settle()
        // Looks the holder up anew on each call, since the item at position 1 can be rebound after
        // the click.
        val save = { feed.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.feed_product_favorite)!! }
        assertEquals("Save", save().text.toString())
        save().performClick()
        settle()
        assertEquals("Saved", save().text.toString())

        // Robolectric does not really start activities; nextStartedActivity returns the intent the
        // click asked for.
        feed.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // The item at position 0 is product 101, whose id is passed as a string extra.
        assertEquals("101", opened.getStringExtra(ProductActivity.EXTRA_ID))

        // Building from the captured intent opens the product screen with the same extras.
        val product = Robolectric.buildActivity(ProductActivity::class.java, opened).setup().get()
        val price = product.requireViewById<TextView>(R.id.product_price)
        waitUntil { price.text.isNotEmpty() }
        assertEquals("Blush Ruffle Blouse", product.requireViewById<TextView>(R.id.product_name).text)
        // The price fills in after a network load, hence the wait; a price of 34 shows as $34.00.
        assertEquals("$34.00", price.text)
    }

    @Test
    fun liveBannerOpensTheLiveSaleAndTheBagButtonTheBag() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val banner = activity.requireViewById<TextView>(R.id.main_live_banner)
        waitUntil { banner.isShown }

        banner.performClick()
        val live = shadowOf(activity).nextStartedActivity
        assertEquals(LiveSaleActivity::class.java.name, live.component?.className)
        // The banner opens the live sale with replay id -1; the default of 0 tells a missing extra
        // apart.
        assertEquals(-1, live.getIntExtra("LIVE_REPLAY_ID", 0))

        // The bag is opened by calling handleCartPress directly rather than through a view.
        activity.handleCartPress()
        val bag = shadowOf(activity).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, bag.component?.className)
        assertEquals(CSTransitionSource.HOME, bag.getSerializableExtra("coming_from"))
    }

    @Test
    fun aNewShopperSignsInFromTheBagWithFacebookAndSignsOutFromTheMenu() {
        // Puts one item in the bag through the API before any screen opens.
        deps.service().addItemToCart(CSPostItem("103", "10301", null, null)).execute()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // A fresh install is asked to sign in at start.
        waitUntil { main.supportFragmentManager.findFragmentByTag("SignIn Sheet Fragment") != null }

        // Each call starts a new CheckoutActivity from the intent the bag press captured and
        // returns the fragment the nav host holds last.
        fun openBag(): CheckoutFragment {
            main.handleCartPress()
            val bag = Robolectric.buildActivity(CheckoutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The checkout fragment lives in the nav host's child fragment manager, not the
            // activity's.
            return (bag.supportFragmentManager.findFragmentById(R.id.checkout_nav_host) as NavHostFragment)
                .childFragmentManager.fragments.last() as CheckoutFragment
        }
        val checkout = openBag()
        checkout.binding.checkoutHaveAccountButton.performClick()
        // The sheet opened from the bag is looked up in the checkout activity's fragment manager.
        val sheets = checkout.requireActivity().supportFragmentManager
        waitUntil { sheets.findFragmentByTag("SignIn Sheet Fragment")?.view != null }
        sheets.findFragmentByTag("SignIn Sheet Fragment")!!.requireView().findViewById<View>(R.id.sign_in_sheet_facebook_button)!!.performClick()
        // Sign-in has finished once the contact row shows the signed-in account's name and email
        // on two lines.
        waitUntil { checkout.binding.checkoutContactInfoItem.itemCheckoutInfoContentText.text.toString() == "Jamie Rivera\njamie@example.com" }
        assertEquals(1, checkout.binding.checkoutRecyclerView.adapter?.itemCount)
        // The guest bag's payment (PayPal, a guest having no cards) stays chosen.
        assertEquals("PayPal", checkout.binding.checkoutPaymentInfoInfoItem.itemCheckoutInfoContentText.text.toString())
        assertEquals(View.GONE, checkout.binding.checkoutHaveAccountButton.visibility)

        // Back on the main screen, its menu offers to sign out; the bag then asks to sign in again.
        controller.pause().resume()
        waitUntil { main.requireViewById<Toolbar>(R.id.main_toolbar).menu.findItem(R.id.main_top_sign_out)?.isVisible == true }
        shadowOf(main).clickMenuItem(R.id.main_top_sign_out)
        // A fresh bag after sign-out shows the have-account button again.
        assertEquals(View.VISIBLE, openBag().binding.checkoutHaveAccountButton.visibility)
    }
}
