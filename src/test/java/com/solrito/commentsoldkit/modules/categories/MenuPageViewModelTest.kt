/*
 * Checks MenuPageViewModel's menuStack: loading the root menu, opening a nested menu, recording a
 * tapped item, and backing out to an exit. It also checks which root items survive filtering, with
 * CMS pages gated by the "feature_flag_cms_override" string in dataStorage and by cmsPages in the
 * app config's Android feature flags.
 */
package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.modules.BackendTest
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class MenuPageViewModelTest : BackendTest() {

    /**
     * A new instance on each call, so every test and every rootItems call starts with an empty
     * stack.
     */
    private fun viewModel() = MenuPageViewModel(deps.dataStorage(), deps.service(), deps.serviceManager(),
        deps.settingsManager(), deps.freshpaintEventService(), app)

    /** The root menu's item ids, loaded by a new view model. */
    private fun rootItems(): List<String> {
        // Built fresh so that the root is filtered under whatever flags or config the caller
        // changed just before.
        val viewModel = viewModel()
        viewModel.loadMenuPageAdapter()
        waitUntil { viewModel.currentState.menuStack.isNotEmpty() }
        // single() fails if more than one menu has been pushed, so this checks that loading pushes
        // exactly the root.
        return viewModel.currentState.menuStack.single().menu.menuItems.map { it.id }
    }

    @Test
    fun rootNestedAndBack() {
        val viewModel = viewModel()
        viewModel.loadMenuPageAdapter()
        waitUntil { viewModel.currentState.menuStack.isNotEmpty() }
        val root = viewModel.currentState.menuStack.single().menu.menuItems
        // The header stays; the broken link and (without the CMS flag) the CMS page go.
        assertEquals(listOf("h1", "m1", "m2", "x1", "x2", "x4"), root.map { it.id })

        // root[1] is m1. Tapping it pushes a second menu, titled "Clothing", holding c1, c2, c3
        // and m3.
        viewModel.onMenuItemTapped(root[1])
        waitUntil { viewModel.currentState.menuStack.size == 2 }
        assertEquals("Clothing", viewModel.currentState.menuStack.last().title)
        assertEquals(listOf("c1", "c2", "c3", "m3"), viewModel.currentState.menuStack.last().menu.menuItems.map { it.id })

        // setMenuItem records x1 in tappedMenuItem. The stack stays at two, as the first back
        // below shows.
        viewModel.setMenuItem(root[3])
        assertEquals("x1", viewModel.currentState.tappedMenuItem?.id)

        // The first back pops to the root, and the second back, with only the root left, sets
        // shouldExit.
        viewModel.handleBackPress()
        waitUntil { viewModel.currentState.menuStack.size == 1 }
        viewModel.handleBackPress()
        waitUntil { viewModel.currentState.shouldExit }
    }

    @Test
    fun cmsPagesFollowTheOverrideAndTheFlags() {
        // The override string "true" lets the CMS page x3 into the root even without the config
        // flag.
        deps.dataStorage().setString("feature_flag_cms_override", "true")
        assertEquals(true, "x3" in rootItems())

        // With the override set to "false", x3 still shows once the app config is reloaded, so the
        // config's flags admit it.
        deps.dataStorage().setString("feature_flag_cms_override", "false")
        loadAppConfig()
        assertEquals(true, "x3" in rootItems())

        // Raising minKitVersion to 2 on the loaded config, with no reload, hides x3, so a minimum
        // of 2 is not met.
        deps.settingsManager().appConfig.featureFlags!!.android!!.cmsPages!!.minKitVersion = 2
        assertEquals(false, "x3" in rootItems())
    }
}
