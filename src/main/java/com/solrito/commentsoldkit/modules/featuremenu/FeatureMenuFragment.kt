/*
 * initView resets shownItems and starts three view model requests; their results come back through
 * render, which may run many times with the same state. render fills the banner and stories views
 * only when their data is present, and it rebuilds the tabs only when the featured list changes,
 * so a repeated render leaves the tab strip alone. Taps go to openTab, which records the position
 * in the view model and navigates by the item's menu destination.
 */
package com.solrito.commentsoldkit.modules.featuremenu

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.tabs.TabLayout
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.FragmentFeatureMenuBinding
import com.solrito.commentsoldkit.entities.CSMenuDestination
import com.solrito.commentsoldkit.entities.CSMenuItem
import com.solrito.commentsoldkit.modules.base.BaseFragment
import com.solrito.commentsoldkit.modules.categories.CategoryFragmentArgs
import com.solrito.commentsoldkit.modules.major.MainActivity
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint

/**
 * The shop tab when CMS pages are on: a banner (the shop's products, opening search), a tab per
 * featured item (a collection opens the category screen, the feed tab the feed) and the stories
 * account.
 */
@AndroidEntryPoint(BaseFragment::class)
internal class FeatureMenuFragment :
    Hilt_FeatureMenuFragment<FragmentFeatureMenuBinding, FeatureMenuState, FeatureMenuViewModel>() {

    override val viewModel: FeatureMenuViewModel by viewModels()

    /**
     * The last list turned into tabs, compared with equals in render.
     */
    private var shownItems: List<CSMenuItem>? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentFeatureMenuBinding.inflate(inflater, container, false)

    override fun initView() {
        // Cleared so that the first render on a new view builds tabs even when the items are
        // unchanged.
        shownItems = null
        // With as?, an activity other than MainActivity makes this tap do nothing.
        binding.featureMenuBanner.setOnClickListener { (activity as? MainActivity)?.pressSearchClick() }
        viewModel.getBannerInfo()
        viewModel.getFeaturedMenu()
        viewModel.getStoriesAccount()
    }

    override fun render(state: FeatureMenuState) {
        state.bannerInfo?.let { banner ->
            binding.featureMenuBanner.isVisible = true
            // A missing total counts as 0 and a missing first product name as empty text; with 12
            // items and a first product named X, the format gets 12 and X.
            binding.featureMenuBanner.text = getString(R.string.screens_banner_text, banner.totalItems ?: 0,
                banner.products?.firstOrNull()?.productName.orEmpty())
        }
        state.storiesAccount?.username?.let {
            // Render only shows these views when data is present; it never hides them again.
            binding.featureMenuStoriesAccount.isVisible = true
            binding.featureMenuStoriesAccount.text = getString(R.string.screens_stories_account, it)
        }
        state.featureMenu?.featuredItems?.let { items ->
            if (items != shownItems) {
                // The copy is kept so that a later change to the state's list still compares as
                // different.
                shownItems = items.toList()
                showTabs(items.toList())
            }
        }
    }

    private fun showTabs(items: List<CSMenuItem>) {
        binding.featureMenuTabs.apply {
            // Listeners are cleared before the tabs are removed, so removing them cannot call
            // openTab; adding each tab with false keeps it from being selected.
            clearOnTabSelectedListeners()
            removeAllTabs()
            items.forEach { addTab(newTab().setText(it.title).setTag(it), false) }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) = openTab(tab)

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                // Reselecting opens the tab too, so tapping the current tab navigates again.
                override fun onTabReselected(tab: TabLayout.Tab) = openTab(tab)
            })
        }
    }

    private fun openTab(tab: TabLayout.Tab) {
        // A tab without a CSMenuItem tag returns before selectedTab is recorded.
        val item = tab.tag as? CSMenuItem ?: return
        viewModel.selectedTab = tab.position
        when (val destination = item.menuDestination) {
            is CSMenuDestination.Collection ->
                findNavController().navigate(R.id.action_featureMenuFragment_to_categoryFragment,
                    CategoryFragmentArgs(CSTransitionSource.CMS_PAGE, destination, item.title, tab.position,
                        withToolbar = false, navFeatureMenu = true).toBundle())
            // The feed opens by destination id with no arguments; destinations not handled here do
            // nothing.
            CSMenuDestination.Feed -> findNavController().navigate(R.id.myFeedFragment)
            else -> Unit
        }
    }
}
