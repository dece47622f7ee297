/*
 * Runs LiveSaleActivity through Robolectric against a BackendServer whose URL reaches the app
 * through a system property. The first test opens the live sale (replay id -1) and waits for the
 * player's media, the product overlay and the comments. It then adds a size from the bottom sheet,
 * checks the bag count, ends the sale on the server and checks the result extras. The second test
 * opens replay 8000, reports progress at 42 s, tears the activity down and checks that a new one
 * resumes there. Every wait polls the main looper and moves the app clock where timed work must
 * run.
 */
package com.solrito.commentsoldkit.modules.livesale

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleEndedOption
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.livesale.views.fragments.BottomSheetFragment
import com.solrito.commentsoldkit.utils.CSTransitionSource
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer

/** The live sale screen as the app wires it (Hilt, the real fragments), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveSaleActivityTest {

    private lateinit var server: BackendServer

    @Before
    fun startServer() {
        // Port 0 asks for any free port, so the URL is read back from the server rather than
        // fixed.
        server = BackendServer(0)
        // Read when Hilt first builds Retrofit, which happens when the activity is injected.
        System.setProperty("server.url", server.url())
    }

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property keeps the stopped server's URL out of later tests.
        System.clearProperty("server.url")
    }

    private fun open(replayId: Int): ActivityController<LiveSaleActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), LiveSaleActivity::class.java)
            .putExtra("LIVE_REPLAY_ID", replayId)
            .putExtra("coming_from", CSTransitionSource.BANNER)
        // setup() takes the activity through create, start, resume and visible, so it is injected
        // and its views exist on return.
        return Robolectric.buildActivity(LiveSaleActivity::class.java, intent).setup()
    }

    /** Runs the main thread, [clockStep] of app time per round, until [condition] holds. */
    private fun waitFor(clockStep: Duration = Duration.ZERO, condition: () -> Boolean) {
        // Ten seconds of wall time, not app time, bound the wait; past it, check throws
        // IllegalStateException with "timed out".
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs the main thread's queued work and moves its clock by clockStep; with ZERO only
            // work already due runs.
            shadowOf(Looper.getMainLooper()).idleFor(clockStep)
            // The sleep gives background threads, such as network calls, time to post back.
            Thread.sleep(20)
        }
    }

    /**
     * Yields null at any missing step, so waits can compare it before the player is ready.
     */
    private fun mediaUri(activity: LiveSaleActivity) =
        activity.binding.videoView.player?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun liveSaleShowsOverlayAndCommentsOpensTrayAndReturnsResultWhenItEnds() {
        val activity = open(-1).get()
        // Replay id -1 opens the live stream, whose media is the server's 9001 playlist.
        waitFor { mediaUri(activity) == server.url() + "media/live/9001.m3u8" }

        // The overlay's product and text come in after the overlay's animation.
        waitFor(Duration.ofMillis(500)) { activity.binding.currentProductDescription.visibility == View.VISIBLE }
        assertTrue(activity.binding.productVariants.text.contains("Blush Ruffle Blouse"))
        waitFor { (activity.requireViewById<RecyclerView>(R.id.sales_comments_recycler_view).adapter?.itemCount ?: 0) > 0 }

        // A tap on the overlay opens the shop tray on the product's page; adding a size fills the bag.
        activity.binding.productVariants.performClick()
        // A lambda, so each call looks the fragment up again rather than keeping a null from
        // before it was added.
        val sheet = { activity.supportFragmentManager.findFragmentByTag(LiveSaleActivity.BOTTOM_SHEET_FRAGMENT) as? BottomSheetFragment }
        waitFor { sheet()?.view?.findViewById<TextView>(R.id.live_product_name)?.text == "Blush Ruffle Blouse" }
        val page = sheet()!!.requireView()
        (page.requireViewById<RadioGroup>(R.id.live_product_variants).getChildAt(0) as RadioButton).isChecked = true
        page.requireViewById<Button>(R.id.live_product_add_button).performClick()
        waitFor { activity.requireViewById<Button>(R.id.control_bag_button).text == "Bag (1)" }

        // When the live sale ends, the screen closes with the result extras.
        server.endLiveSale()
        // One second of app time per round lets timed work after the end run until the screen
        // finishes.
        waitFor(Duration.ofSeconds(1)) { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The extras carry how the sale ended and the bag count, 1 from the add above.
        assertEquals(LiveSaleEndedOption.DuringLive, result.resultIntent.getSerializableExtra("LIVE_SALE_RESULT_STATUS_KEY"))
        assertEquals(1, result.resultIntent.getIntExtra("LIVE_SALE_RESULT_CART_COUNT_KEY", -1))
    }

    @Test
    fun replayResumesWhereItWasLeft() {
        val first = open(8000)
        waitFor { mediaUri(first.get()) == server.url() + "media/live/8000.m3u8" }
        // Reports the replay at 42 s of 600 s; currentPosition below is in milliseconds, hence
        // 42_000.
        first.get().onPlayerProgress(PlayerTime(42_000, 600_000))
        // The first activity is fully destroyed before the second opens, so the position must
        // outlive it.
        first.pause().stop().destroy()

        val activity = open(8000).get()
        waitFor { activity.binding.videoView.player?.currentPosition == 42_000L }
        assertEquals(server.url() + "media/live/8000.m3u8", mediaUri(activity))
    }
}
