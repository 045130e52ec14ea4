/*
 * Assembles the bottom navigation tab bar, choosing the third tab from the site code string
 * resource: explore for au, en, ie and us, blog for nl, and a second featured tab otherwise. Every
 * tab gets an id equal to its position in the list. TabBarNavigatorImpl relies on this, because it
 * indexes the same list by menu item id. One list is passed to both the builder and the navigator,
 * so they share the tabs.
 */
package com.minolio.ecommerce

import androidx.annotation.IdRes
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBar
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarFactory
import com.minolio.ecommerce.ui.common.correctHelpTab

fun TabBarFactory.Companion.createTabBar(@IdRes initialTabId: Int = 0, bottomNavigationView: BottomNavigationView): TabBar {
    val featuredTab = TabFactory.createFeaturedTab()
    featuredTab.isClothingTab = true
    // The site code comes from resources rather than a parameter, so the resource qualifiers
    // active for this view's context decide the layout.
    val siteCode = bottomNavigationView.resources.getString(R.string.site_code)
    // correctHelpTab is one shared instance that apply mutates, so each call sets its id to 4
    // again.
    val tabs: MutableList<Tab> = when (siteCode) {
        "au", "en", "ie", "us" -> mutableListOf(
                TabFactory.createShopTab().apply { id = 0 },
                featuredTab.apply { id = 1 },
                TabFactory.createExploreTab().apply { id = 2 },
                TabFactory.createAccountTab().apply { id = 3 },
                correctHelpTab.apply { id = 4 }
        )
        "nl" -> mutableListOf(
            TabFactory.createShopTab().apply { id = 0 },
            featuredTab.apply { id = 1 },
            TabFactory.createBlogTab().apply { id = 2 },
            TabFactory.createAccountTab().apply { id = 3 },
            correctHelpTab.apply { id = 4 }
        )
        else -> mutableListOf(
            TabFactory.createShopTab().apply { id = 0 },
            featuredTab.apply { id = 1 },
            TabFactory.createFeaturedTab().apply { id = 2 },
            TabFactory.createAccountTab().apply { id = 3 },
            correctHelpTab.apply { id = 4 }
        )
    }

    // initialTabId defaults to 0, the shop tab.
    return TabBarFactory.builder(initialTabId)
            .addTabs(tabs)
            .addNavigator(TabBarNavigatorImpl(bottomNavigationView, tabs))
            .build()
}
