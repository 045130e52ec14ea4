/*
 * Loads, reloads and unloads the help tab as a ContainerFragment wrapping a WebHelpFragment,
 * registered under the tab's fragment key. On load, a one-time startup URL from the launching
 * intent replaces the tab's own URL and is tagged with its lower-cased origin name. unload only
 * detaches the fragment, so reload can later reattach it by tag instead of rebuilding it.
 */
package com.minolio.ecommerce

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.minolio.ecommerce.common.AppStartUpOrigin
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.help.WebHelpFragment

import java.util.Locale

class WebHelpTabNavigator(private val tab: WebHelpTab) : TabNavigator {
    override fun load(activity: AppCompatActivity) {
        activity as BottomNavigationActivity
        var tabUri = tab.tabUrl

        val intent = activity.intent
        val hasStartupBundle = intent.hasExtra("START_UP_BUNDLE")
        if (hasStartupBundle) {
            val bundle = intent.getBundleExtra("START_UP_BUNDLE")
            val urlFromBundle = bundle?.getString("START_UP_BUNDLE_URL")
            if (urlFromBundle != null) {
                val appStartUpOrigin = bundle?.getSerializable("START_UP_BUNDLE_SOURCE") as AppStartUpOrigin
                tabUri = WLCommons.buildURLWithTracking(
                        urlFromBundle,
                        null,
                        appStartUpOrigin.name.toLowerCase(Locale.getDefault())
                )
            }
            // Removing the extra makes later loads, for example after a reset, fall back to the
            // tab's own URL.
            intent.removeExtra("START_UP_BUNDLE")
        }

        // The inner bundle is the web fragment's arguments. The outer bundle tells the container
        // which fragment class to create and what to pass it.
        val fragArgs = Bundle().apply {
            putString("WEB_VIEW_URL", tabUri)
            putInt("titleArg", R.string.help_tab_title)
        }

        val fragmentArguments = Bundle().apply {
            putString("fragmentClass", WebHelpFragment::class.java.name)
            putBundle("fragArgs", fragArgs)
        }

        activity.swapFragments(ContainerFragment::class.java, tab.id, tab.fragmentKey, fragmentArguments)
    }

    override fun reload(activity: AppCompatActivity) {
        // A detached fragment is still found by its tag, so after an unload this branch reattaches
        // it instead of calling load.
        val fragment = activity.supportFragmentManager.findFragmentByTag(tab.fragmentKey)

        if (fragment != null) {
            activity.supportFragmentManager.beginTransaction()
                .detach(fragment)
                .attach(fragment)
                .commit()
        } else {
            load(activity)
        }
    }

    override fun unload(activity: AppCompatActivity) {
        val fragment = activity.supportFragmentManager.findFragmentByTag(tab.fragmentKey)
        if (fragment != null) {
            activity.supportFragmentManager.beginTransaction()
                    .detach(fragment)
                    .commit()
        }
    }

    override fun onBackPressed(activity: AppCompatActivity): Boolean = false
}
