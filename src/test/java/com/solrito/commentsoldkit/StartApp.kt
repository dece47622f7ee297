/*
 * Control runs through start alone: the server's URLs go into system properties before the
 * launcher activity is built, the decor view tree is polled with feedShows, the looper runs a
 * little longer, and then printTexts walks the same tree before the whole view is drawn into a
 * bitmap. The 400x800 dp qualifiers and native graphics mode fix the size and let the drawing
 * produce real pixels.
 */
package com.solrito.commentsoldkit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendServer

/**
 * The README's start command, not a test (surefire runs it only when named): starts the backend
 * stand-in on a free port, launches the manifest's launcher activity with the app's own App class,
 * waits for the feed, prints the texts the screen shows and saves it as app/target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {

    @Test
    fun start() {
        val server = BackendServer(0)
        // Set before the activity is built so they are in place when it starts; the finally block
        // stops the server but leaves these properties set.
        System.setProperty("server.url", server.url())
        System.setProperty("beacon.url", server.url() + "beacon")
        try {
            val app = RuntimeEnvironment.getApplication()
            // The launcher class is read from the manifest rather than named here; the !! fail the
            // run if the package has no launch intent or it has no component.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, launch).setup().get()
            val root = activity.window.decorView
            val deadline = System.currentTimeMillis() + 20_000
            // Polls until a shown RecyclerView has children or 20 s pass; a timeout is not an
            // error, the screen is still printed and saved as it is.
            while (System.currentTimeMillis() < deadline && !feedShows(root)) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // Ten more rounds of about 50 ms let work still queued after the first rows appear run
            // before the capture.
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("Screen of ${launcher.simpleName} (stand-in at ${server.url()}):")
            printTexts(root)
            // Draws at the decor view's laid-out size; the PNG path is relative to the working
            // directory.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/start-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }

    /**
     * Depth-first: true if any shown RecyclerView at any depth has at least one child view.
     */
    private fun feedShows(view: View): Boolean =
        (view is RecyclerView && view.isShown && view.childCount > 0) ||
            (view is ViewGroup && (0 until view.childCount).any { feedShows(view.getChildAt(it)) })

    private fun printTexts(view: View) {
        // A hidden view or one with no visible area on screen is skipped with its whole subtree;
        // blank texts are left out.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
