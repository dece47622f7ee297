/*
 * Drives MainActivity under Robolectric with Hilt against BackendServer, whose data the expected
 * ids and titles come from. Navigation goes through the main nav host, the screen under test is
 * its primary navigation fragment, and views are found by walking the decor view tree for shown
 * TextViews with an exact text. Each wait advances the main looper in 16 ms steps for up to 10 s,
 * then asserts with the shown fragment and its visible texts. The tests cover the shop menu into a
 * category with subcategory tabs, back, a size filter and opening a product; the feature menu's
 * collections; removing a favourite; and search.
 */
package com.solrito.commentsoldkit.modules.categories

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.BackendTest
import com.solrito.commentsoldkit.modules.favorite.FavoriteFeedFragment
import com.solrito.commentsoldkit.modules.filter.FilterActivity
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.modules.search.SearchFragment
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import io.freshpaint.android.Freshpaint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.net.URL
import java.time.Duration

/** The browsing screens in MainActivity, through Hilt, against the backend stand-in. */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class, qualifiers = "w400dp-h800dp")
class BrowseScreensTest : BackendTest() {

    private lateinit var controller: ActivityController<MainActivity>

    private val activity: MainActivity
        get() = controller.get()

    @Before
    fun start() {
        // setup() takes the activity through create, start and resume, so the nav host and its
        // first fragment exist before each test.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * It does not throw on timeout itself: the final assert re-checks the condition and on failure
     * names the shown fragment and lists its visible texts. idleFor also moves the looper clock,
     * so delayed posts run.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what; ${shown?.javaClass?.simpleName} shows " +
            views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text }, condition())
    }

    private val navHost: NavHostFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.main_nav_host) as NavHostFragment

    private val shown: Fragment?
        get() = navHost.childFragmentManager.primaryNavigationFragment

    /**
     * Pre-order list of the root and every descendant.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /**
     * Only shown views match and the text must be equal in full, so labels with extra characters,
     * such as a trailing arrow, are written whole.
     */
    private fun textView(text: String): TextView? =
        views(activity.window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    private fun tap(text: String) {
        waitFor("\"$text\"") { textView(text) != null }
        var view: View = textView(text)!!
        // The text view is often not clickable itself, so the click goes to the nearest clickable
        // ancestor; with none, the topmost view reached is clicked.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
    }

    private val category: CategoryFragment
        get() = shown as CategoryFragment

    /**
     * True only once a CategoryFragment shows the category with this id and is no longer loading;
     * false for any other fragment.
     */
    private fun categoryShows(id: Int) =
        (shown as? CategoryFragment)?.let { it.viewModel.currentState.category?.id == id && !it.viewModel.currentState.isLoading } == true

    /**
     * Casts the shown fragment, so it throws if another screen is on top.
     */
    private fun shownProductIDs() = category.collectionFeedAdapter.currentList.map { it.productID }

    @Test
    fun shopMenuOpensCategoryWithSubcategoryBackFilterAndProduct() {
        navHost.navController.navigate(R.id.menuPageFragment)
        tap("Clothing ›")
        tap("Tops")
        waitFor("Tops") { categoryShows(1) }
        assertEquals("Tops", category.binding.categoryCollapsingToolbar.title)
        assertEquals(listOf(101, 102, 103, 104), shownProductIDs())
        val tabs = category.binding.categoryFilterLayout.tabLayout
        // A Feed tab comes before the subcategories, so tab 2 is Tees & Shirts (id 12) and tab 1
        // Blouses (id 11).
        assertEquals(listOf("Feed", "Blouses", "Tees & Shirts"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        tabs.getTabAt(2)!!.select()
        waitFor("Tees & Shirts") { categoryShows(12) }
        // Opening a subcategory pushes Tops (id 1) on the category stack; back pops it.
        assertEquals(listOf(1), category.viewModel.currentState.categoryStack.map { it.id })
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("back to Tops") { categoryShows(1) && category.viewModel.currentState.categoryStack.isEmpty() }

        category.binding.categoryFilterLayout.findViewById<View>(R.id.filter_search_button)!!.performClick()
        // Robolectric does not start the filter activity, so its intent is taken and the activity
        // built by hand to tick XS there.
        val filterIntent = shadowOf(activity).nextStartedActivity
        val filter = Robolectric.buildActivity(FilterActivity::class.java, filterIntent).setup().get()
        views(filter.window.decorView).filterIsInstance<CheckBox>().first { it.text == "XS" }.performClick()
        filter.findViewById<View>(R.id.filter_done_button)!!.performClick()
        // Counts category loads so far, so the reloads below are checked as a difference.
        val loads = categoryLoads()
        controller.pause().resume()
        // In XS only product 104 of Tops remains.
        waitFor("Tops in XS") { categoryShows(1) && shownProductIDs() == listOf(104) }
        // The return from the filter screen loads the category once, and so does a later resume.
        controller.pause().resume()
        assertEquals(loads + 2, categoryLoads())
        waitFor("Tops in XS again") { categoryShows(1) && shownProductIDs() == listOf(104) }

        category.binding.categoryFeedList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val product = shadowOf(activity).nextStartedActivity
        assertEquals(ProductActivity::class.java.name, product.component?.className)
        // The product screen gets the id as a string extra.
        assertEquals("104", product.getStringExtra("productId"))

        // No blouse in XS: the empty list shows its empty view.
        tabs.getTabAt(1)!!.select()
        waitFor("Blouses") { categoryShows(11) }
        assertEquals(View.VISIBLE, category.binding.categoryEmptySearchResults.root.visibility)
    }

    /**
     * Counts Track calls named View Category received by the Freshpaint instance Hilt provides.
     */
    private fun categoryLoads() = deps.freshpaint().received.count { it is Freshpaint.Call.Track && it.event == "View Category" }

    @Test
    fun featureMenuTabOpensCollectionBySlugWithItsTitleAndPages() {
        navHost.navController.navigate(R.id.featureMenuFragment)
        // The stories account text shows the feature menu has loaded before the tap.
        waitFor("stories account") { textView("Stories: @shop.stories") != null }
        tap("Summer")
        // Five items only arrive once both pages are in.
        waitFor("the summer collection, both pages") {
            (shown as? CategoryFragment)?.collectionFeedAdapter?.currentList?.size == 5
        }
        assertEquals("The Summer Edit", category.viewModel.currentState.title)
        activity.onBackPressedDispatcher.onBackPressed()
        tap("New")
        waitFor("new arrivals by slug") { (shown as? CategoryFragment)?.viewModel?.currentState?.title == "New Arrivals" }
        waitFor("its products") { shownProductIDs() == listOf(101, 102, 106, 108) }
    }

    @Test
    fun favouritesPageAndRemoveOne() {
        navHost.navController.navigate(R.id.favoriteFeedFragment)
        // A lambda, so each call looks up the fragment's list and adapter again after reloads.
        val adapter = { ((shown as FavoriteFeedFragment).view!!.findViewById<RecyclerView>(R.id.favorite_feed_list)!!).adapter as CollectionFeedAdapter }
        waitFor("five favourites") { shown is FavoriteFeedFragment && adapter().currentList.size == 5 }
        val first = adapter().currentList.first().productID
        (shown as FavoriteFeedFragment).view!!.findViewById<RecyclerView>(R.id.favorite_feed_list)!!
            .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.collection_product_favorite)!!.performClick()
        // Reads the server's favourite ids directly over HTTP until the removed id is gone.
        waitFor("the removal on the server") { !URL(server.url() + "favorites/ids").readText().contains("$first") }
        // After a pause and resume the list must hold four, without the removed product.
        controller.pause().resume()
        waitFor("four left on the server") {
            adapter().currentList.map { it.productID }.let { it.size == 4 && first !in it }
        }
    }

    @Test
    fun searchShowsMatchingProducts() {
        // Opened through the activity's own search action; the query is then typed and the search
        // button pressed.
        activity.pressSearchClick()
        waitFor("search screen") { shown is SearchFragment }
        val query = shown!!.view!!.findViewById<TextView>(R.id.search_query)!!
        query.text = "dress"
        shown!!.view!!.findViewById<View>(R.id.search_button)!!.performClick()
        // The result is checked by the three dress titles being shown, not by a count.
        waitFor("three dresses") {
            textView("Wrap Maxi Dress") != null && textView("Little Black Dress") != null && textView("Tiered Sundress") != null
        }
    }
}
