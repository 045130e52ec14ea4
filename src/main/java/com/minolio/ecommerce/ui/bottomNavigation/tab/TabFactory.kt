/*
 * Builds the web tabs of the bottom bar. A WebTab's navigator loads its page by passing
 * ContainerFragment a nested bundle that names WebViewFragment and holds the URL and title, then
 * swaps it in under fragmentKey. reload and unload find that fragment by the same key.
 * isClothingTab switches both the URL and the key, so the clothing tab keeps its fragment apart
 * from its base tab's.
 */
package com.minolio.ecommerce.ui.bottomNavigation.tab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.Config
import com.minolio.ecommerce.ExploreTab
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.common.webView.WebViewFragment

/**
 * A tab that shows one web page in a WebViewFragment inside its own ContainerFragment.
 */
open class WebTab(
    private val name: String,
    override val menu: Tab.Menu,
    private val url: () -> String
) : Tab {
    override var id = 0
    var isClothingTab = false

    override val tabUrl: String
        get() = if (isClothingTab) Config.Url.clothingFeatured else url()

    override val fragmentKey: String
        get() = ContainerFragment::class.java.simpleName + if (isClothingTab) "ClothingTab" else name

    override val navigator: TabNavigator = object : TabNavigator {
        override fun load(activity: AppCompatActivity) {
            val fragArgs = Bundle().apply {
                putString("WEB_VIEW_URL", tabUrl)
                putInt("titleArg", menu.title)
            }
            val args = Bundle().apply {
                putString("fragmentClass", WebViewFragment::class.java.name)
                putBundle("fragArgs", fragArgs)
            }
            (activity as BottomNavigationActivity).swapFragments(ContainerFragment::class.java, id, fragmentKey, args)
        }

        override fun reload(activity: AppCompatActivity) {
            activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.let {
                // Detaching and attaching the existing fragment rebuilds its views; with no
                // fragment yet, load creates one.
                activity.supportFragmentManager.beginTransaction().detach(it).attach(it).commit()
            } ?: load(activity)
        }

        override fun unload(activity: AppCompatActivity) {
            activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.let {
                activity.supportFragmentManager.beginTransaction().detach(it).commit()
            }
        }

        override fun onBackPressed(activity: AppCompatActivity): Boolean = false
    }
}

object TabFactory {
    /**
     * Each call makes a new WebTab with id 0, so ids are set afterwards.
     */
    fun createShopTab() = WebTab("ShopTab", Tab.Menu(R.drawable.ic_shop, R.string.shop_tab_title)) { Config.Url.shop }
    fun createFeaturedTab() = WebTab("FeaturedTab", Tab.Menu(R.drawable.ic_featured, R.string.featured_tab_title)) { Config.Url.featured }
    fun createBlogTab() = WebTab("BlogTab", Tab.Menu(R.drawable.ic_blog, R.string.blog_tab_title)) { Config.Url.blog }
    fun createAccountTab() = WebTab("AccountTab", Tab.Menu(R.drawable.ic_account, R.string.account_tab_title)) { Config.Url.account }
    fun createExploreTab() = ExploreTab()
}
