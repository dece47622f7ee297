/*
 * Hosts the main navigation graph with a bottom bar, a toolbar menu for search, the bag and
 * sign-out, and a banner that opens the live sale. onCreate wires navigation and loads the app
 * config, whose success sets up payments, the shop tab, the live check and possibly a sign-in
 * sheet. It then collects MainActivityViewModel's state while the activity is started. render
 * turns that state into the banner and the cart badge, and the badge is attached to the toolbar
 * once the menu exists. A live sale that returns a cart count and a completed sign-in both feed
 * back into the state or the menu.
 */
package com.solrito.commentsoldkit.modules.major

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.stripe.android.PaymentConfiguration
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.databinding.ActivityMainBinding
import com.solrito.commentsoldkit.entities.CSAppConfig
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.events.LocationValues
import com.solrito.commentsoldkit.modules.livesale.views.activities.LiveSaleActivity
import com.solrito.commentsoldkit.modules.signin.SignInSheetFragment
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The main screen: the toolbar (search, and the bag with its item count), the live banner, the
 * feed / shop / favourites tabs around the nav_main graph.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    val viewModel: MainActivityViewModel by viewModels()

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    /**
     * Created in onCreate and attached to the cart menu item in onCreateOptionsMenu; render may
     * set its number before or after it is attached.
     */
    private lateinit var cartBadge: BadgeDrawable

    /** A live sale that ended during the broadcast hands back the bag's count. */
    val liveSaleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getIntExtra("LIVE_SALE_RESULT_CART_COUNT_KEY", -1)?.takeIf { it >= 0 }?.let { count ->
            viewModel.setState { it.copy(cartCount = count) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.mainToolbar)
        cartBadge = BadgeDrawable.create(this)
        // The nav host is looked up in the layout set just above, so setContentView must run
        // first.
        navController = (supportFragmentManager.findFragmentById(R.id.main_nav_host) as NavHostFragment).navController

        // A category shows its own toolbar; back to the feed marks the feed tab again.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            binding.mainToolbar.isVisible = destination.id != R.id.categoryFragment
            // Reaching the feed by other means, such as back, checks the feed tab again so the bar
            // matches the page shown.
            if (destination.id == R.id.myFeedFragment) binding.mainBottomNavigation.menu.findItem(R.id.main_tab_feed).isChecked = true
        }
        // Any item other than shop and favourites, the feed tab included, leads to the feed.
        binding.mainBottomNavigation.setOnItemSelectedListener { item ->
            val destination = when (item.itemId) {
                // The shop tab opens the menu page when shouldHideCMS is true, and the feature
                // menu otherwise.
                R.id.main_tab_shop -> if (viewModel.shouldHideCMS()) R.id.menuPageFragment else R.id.featureMenuFragment
                R.id.main_tab_favorites -> R.id.favoriteFeedFragment
                else -> R.id.myFeedFragment
            }
            navController.navigate(destination, null, navOptions {
                // Popping back to the feed before navigating stops tab switches from piling up
                // pages, and launchSingleTop stops a tab from opening a second copy of itself.
                popUpTo(R.id.myFeedFragment)
                launchSingleTop = true
            })
            // Returning true lets the bar mark the tapped item as selected.
            true
        }

        // Everything that depends on the app config waits for this callback; on failure only the
        // error message is logged.
        viewModel.settingsManager.loadAppConfig(object : CSCallback<CSAppConfig> {
            override fun onSuccess(obj: CSAppConfig) {
                // Stripe's PaymentConfiguration is set up with the key from the config before any
                // payment screen can use it.
                PaymentConfiguration.init(this@MainActivity, obj.stripeKey)
                binding.mainBottomNavigation.menu.findItem(R.id.main_tab_shop).isVisible = viewModel.shouldShowShopTab()
                viewModel.checkForLive()
                if (viewModel.showSignInSheet()) {
                    viewModel.hasShownSignInSheet = true
                    viewModel.viewLoginModalShopScreen()
                    SignInSheetFragment().apply { arguments = bundleOf("fromLocation" to LocationValues.SHOP_SCREEN.value) }
                        .show(supportFragmentManager, "SignIn Sheet Fragment")
                }
            }

            override fun onError(t: Throwable) {
                viewModel.logError(t.message.orEmpty())
            }
        })
        // These calls start at once and do not wait for the config.
        viewModel.countCartItems()
        viewModel.getUserStatus()
        viewModel.setFirstLaunch(this)
        viewModel.startFenbenorBeacon()

        binding.mainLiveBanner.setOnClickListener {
            // Starts the live sale with -1 as LIVE_REPLAY_ID and the banner as its source;
            // liveSaleLauncher reads back a cart count if the sale returns one.
            liveSaleLauncher.launch(Intent(this, LiveSaleActivity::class.java)
                .putExtra("LIVE_REPLAY_ID", -1)
                .putExtra("coming_from", CSTransitionSource.BANNER))
        }

        // After a sign-in, the menu is rebuilt so sign-out shows, and the cart count is fetched
        // again.
        supportFragmentManager.setFragmentResultListener(SignInSheetFragment.SIGNED_IN, this) { _, _ ->
            invalidateOptionsMenu()
            viewModel.countCartItems()
        }

        lifecycleScope.launch {
            // Collection stops below STARTED and resumes on return, so render never touches views
            // while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { render(it) }
            }
        }
    }

    /** Back from another screen, where the shopper may have signed in. */
    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
    }

    private fun render(state: MainActivityState) {
        // The banner shows only while there is a live stream, and its text uses an empty title
        // when there is none.
        binding.mainLiveBanner.isVisible = state.liveSaleStream != null
        binding.mainLiveBanner.text = getString(R.string.shell_live_banner, state.liveSaleStream?.title.orEmpty())
        cartBadge.number = state.cartCount
        // The badge is hidden at zero: a count of 2 shows 2, and a count of 0 hides the badge.
        cartBadge.isVisible = state.cartCount > 0
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        menuInflater.inflate(R.menu.main_account_menu, menu)
        // The attachment is posted so it runs after the toolbar has laid out the new menu items,
        // where the cart item can be found.
        binding.mainToolbar.post {
            BadgeUtils.attachBadgeDrawable(cartBadge, binding.mainToolbar, R.id.main_top_cart)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Sign-out is offered only when a stored jwt differs from DataStorage.NOT_SET.
        menu.findItem(R.id.main_top_sign_out).isVisible = viewModel.dataStorage.getString("jwt") != DataStorage.NOT_SET
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.main_top_search -> {
            pressSearchClick()
            true
        }
        R.id.main_top_cart -> {
            handleCartPress()
            true
        }
        R.id.main_top_sign_out -> {
            viewModel.logout()
            // The menu is rebuilt so the sign-out item is hidden again.
            invalidateOptionsMenu()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun pressSearchClick() {
        navController.navigate(R.id.searchFragment)
    }

    fun handleCartPress() {
        startActivity(Intent(this, CheckoutActivity::class.java).putExtra("coming_from", CSTransitionSource.HOME))
    }

    fun updateIsLiveBanner() {
        viewModel.checkForLive()
    }
}
