package com.solrito.commentsoldkit.modules.categories

import com.solrito.commentsoldkit.entities.CSMenu
import com.solrito.commentsoldkit.entities.CSMenuItem
import com.solrito.commentsoldkit.utils.CSTransitionSource

/** One level of the shop menu: the menu shown and the title it was opened with. */
data class MenuLevel(val title: String, val menu: CSMenu)

/**
 * The shop menu's state: the stack of opened levels (the root first), the leaf item tapped last,
 * and whether back at the root should leave the screen.
 */
data class MenuPageState(
    val menuStack: List<MenuLevel> = emptyList(),
    val tappedMenuItem: CSMenuItem? = null,
    val shouldExit: Boolean = false
)

/** Back drops the top level; at the root it asks to leave. */
fun handleBackPressReducer(state: MenuPageState): MenuPageState =
    if (state.menuStack.size > 1) state.copy(menuStack = state.menuStack.dropLast(1)) else state.copy(shouldExit = true)

/**
 * Sets the leaf item render should open, or clears it with null.
 */
fun menuItemReducer(state: MenuPageState, tappedMenuItem: CSMenuItem?): MenuPageState =
    state.copy(tappedMenuItem = tappedMenuItem)

/** Binds the second argument, giving a function of the first. */
fun <A, B, R> ((A, B) -> R).partial(b: B): (A) -> R = { a -> this(a, b) }

/** Prunes a loaded menu, pushes it (a nested menu) or makes it the root, and logs the view. */
internal fun MenuPageViewModel.launchMenuPageAdapterSuccess(menu: CSMenu, title: String, comingFrom: CSTransitionSource?) {
    // Runs before the level is built and before the item count is logged.
    removeUnsupportedNavigationTypes(menu)
    val level = MenuLevel(title, menu)
    setState {
        // A nested menu is pushed on top; any other source starts a new stack with this level as
        // the root. shouldExit is reset so a new load after an exit request does not leave again.
        it.copy(menuStack = if (comingFrom == CSTransitionSource.NESTED_MENU) it.menuStack + level else listOf(level),
            shouldExit = false)
    }
    // A null source is logged as UNKNOWN.
    viewShopMenuEvent(comingFrom ?: CSTransitionSource.UNKNOWN, menu.menuItems.size)
}
