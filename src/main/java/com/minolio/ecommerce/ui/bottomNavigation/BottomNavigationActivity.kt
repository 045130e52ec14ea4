/*
 * Hosts the bottom tabs. onCreate stacks a fragment container over a BottomNavigationView, fills
 * the menu from the TabBar, wires the navigator's listeners and loads the initial tab. Tabs show
 * their content through swapFragments, which keeps one attached fragment per tag in the container
 * and detaches the rest. scrollUp reaches the web page of the attached tab.
 */
package com.minolio.ecommerce.ui.bottomNavigation

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.createTabBar
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.OnScrollUpListener
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBar
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarFactory
import com.minolio.ecommerce.ui.common.webView.WebViewFragment

class BottomNavigationActivity : AppCompatActivity(), OnScrollUpListener {

    lateinit var tabBar: TabBar
    lateinit var bottomNavigationView: BottomNavigationView
    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bottomNavigationView = BottomNavigationView(this)
        val container = FrameLayout(this).apply { id = containerId }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Height 0 with weight 1 makes the container take all the space the navigation bar
            // leaves.
            addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomNavigationView)
        })

        tabBar = TabBarFactory.createTabBar(0, bottomNavigationView)
        tabBar.tabs.forEach { tab ->
            bottomNavigationView.menu.add(Menu.NONE, tab.id, tab.id, tab.menu.title).setIcon(tab.menu.icon)
        }
        tabBar.navigator.setupNavigationViewListeners(this)
        bottomNavigationView.selectedItemId = tabBar.initialTabId
        // tabs is indexed by initialTabId, so the initial tab's id must equal its position in the
        // list.
        tabBar.tabs[tabBar.initialTabId].navigator.load(this)
    }

    /**
     * Shows the tab fragment under tag, creating it with args the first time, and detaches the
     * other tabs' fragments.
     */
    fun swapFragments(fragmentClass: Class<out Fragment>, id: Int, tag: String, args: Bundle) {
        val transaction = supportFragmentManager.beginTransaction()
        // Detaching keeps the other tabs' fragments in the manager, so returning to a tab
        // reattaches its fragment instead of building it again. args are used only when the
        // fragment is first created.
        supportFragmentManager.fragments.filter { it.tag != tag && !it.isDetached }.forEach { transaction.detach(it) }
        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing == null) {
            transaction.add(containerId, fragmentClass.newInstance().apply { arguments = args }, tag)
        } else {
            transaction.attach(existing)
        }
        // commitNow applies the change before returning, so the fragment can be found by its tag
        // right after.
        transaction.commitNow()
    }

    override fun scrollUp() {
        supportFragmentManager.fragments.firstOrNull { !it.isDetached }
            ?.childFragmentManager?.fragments?.filterIsInstance<WebViewFragment>()?.firstOrNull()?.scrollUp()
    }
}
