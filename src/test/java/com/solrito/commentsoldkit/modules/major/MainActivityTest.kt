package com.solrito.commentsoldkit.modules.major

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.BackendTest
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.product.ProductActivity
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen opens on the feed from the backend stand-in; a product tap opens its page. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class MainActivityTest : BackendTest() {

    @Test
    fun feedPagesInEveryProductAndATapOpensTheProduct() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val feed = activity.requireViewById<RecyclerView>(R.id.recycler_view)
        // Pages of 4 are asked for until at least 10 products show: all 10 of the stand-in.
        waitUntil { feed.adapter?.itemCount == 10 }

        feed.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("101", opened.getStringExtra(ProductActivity.EXTRA_ID))

        val product = Robolectric.buildActivity(ProductActivity::class.java, opened).setup().get()
        val price = product.requireViewById<TextView>(R.id.product_price)
        waitUntil { price.text.isNotEmpty() }
        assertEquals("Blush Ruffle Blouse", product.requireViewById<TextView>(R.id.product_name).text)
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
        assertEquals(-1, live.getIntExtra("LIVE_REPLAY_ID", 0))

        activity.handleCartPress()
        assertEquals(CheckoutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
