/*
 * Declares the bottom bar's navigation contract and assembles a TabBar from an initial tab id, its
 * tabs and a navigator. The Builder collects tabs across addTabs calls. build hands its own list
 * to the TabBar, so tabs added later also appear there.
 */
package com.minolio.ecommerce.ui.bottomNavigation.tabBar

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab

interface OnScrollUpListener {
    fun scrollUp()
}

interface TabBarNavigator {
    val bottomNavigationView: BottomNavigationView
    fun <T> onTabSelected(activity: T, menuItem: MenuItem): Boolean where T : AppCompatActivity, T : OnScrollUpListener
    fun <T> onTabReselected(activity: T, menuItem: MenuItem) where T : AppCompatActivity, T : OnScrollUpListener
    fun navigate(activity: AppCompatActivity, tabId: Int)
    fun navigate(activity: AppCompatActivity, url: String, tabId: Int)
    /**
     * WebViewFragment returns this result from shouldOverrideUrlLoading, so true stops the web
     * view from loading requestedUrl.
     */
    fun navigate(activity: AppCompatActivity, currentUrl: String?, requestedUrl: String?): Boolean
    fun authenticateViaWeb(activity: AppCompatActivity, url: String, returnUrl: String?)
    fun authenticateViaNative(activity: AppCompatActivity, url: String, returnUrl: String?)
    fun reset(activity: AppCompatActivity)
    fun <T> setupNavigationViewListeners(activity: T) where T : AppCompatActivity, T : OnScrollUpListener
    fun onBackPressed(activity: AppCompatActivity): Boolean
}

class TabBar(val initialTabId: Int, val tabs: List<Tab>, val navigator: TabBarNavigator)

class TabBarFactory {
    class Builder(private val initialTabId: Int) {
        private val tabs = mutableListOf<Tab>()
        private var navigator: TabBarNavigator? = null

        fun addTabs(tabs: List<Tab>) = apply { this.tabs.addAll(tabs) }
        fun addNavigator(navigator: TabBarNavigator) = apply { this.navigator = navigator }
        /**
         * build throws if addNavigator was never called.
         */
        fun build() = TabBar(initialTabId, tabs, navigator!!)
    }

    companion object {
        fun builder(initialTabId: Int) = Builder(initialTabId)
    }
}
