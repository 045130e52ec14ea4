/*
 * Provides the bottom-navigation tab that shows the explore web page inside a ContainerFragment.
 * Its navigator builds nested argument bundles and asks BottomNavigationActivity to swap in the
 * container under fragmentKey. Later it finds that same fragment by the tag to reattach or detach
 * it. reload and unload rely on load having registered the fragment under fragmentKey, and reload
 * falls back to load when no fragment is found.
 */
package com.minolio.ecommerce

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.container.ContainerFragment

class ExploreTab : Tab{

    /**
     * The value starts at 0 and is passed to swapFragments in load.
     */
    override var id = 0

    override val menu: Tab.Menu
        get() = Tab.Menu(R.drawable.ic_featured_selected, R.string.explore_tab_title)

    override val navigator: TabNavigator
        get() = nav

    override val tabUrl: String
        get() = Config.Url.explore

    /**
     * This evaluates to "ContainerFragmentExploreTab". The one tag ties load, reload and unload to
     * the same fragment.
     */
    override val fragmentKey: String = ContainerFragment::class.java.simpleName + this.javaClass.simpleName

    /**
     * lazy creates a single navigator on first access and reuses it afterwards.
     */
    private val nav: TabNavigator by lazy {
        object : TabNavigator {

            override fun load(activity: AppCompatActivity) {
                // The cast throws if the tab is loaded from any other activity type.
                val mActivity =  activity as BottomNavigationActivity
                val fragmentArgs = Bundle()
                // tabUrl is read at load time, so it reflects the defaultURL current at that
                // moment.
                fragmentArgs.putString("WEB_VIEW_URL", tabUrl)
                fragmentArgs.putInt("titleArg", R.string.explore_tab_title)
                fragmentArgs.putBoolean("HAS_TOOLBAR", false)
                fragmentArgs.putString(
                    "fragmentClass",
                    ExploreTabFragment::class.java.name,
                )

                // The outer bundle names the child class again and nests the inner arguments under
                // "fragArgs" for ContainerFragment.
                val localBundle = Bundle()
                localBundle.putString(
                    "fragmentClass",
                    ExploreTabFragment::class.java.name,
                )
                localBundle.putBundle("fragArgs", fragmentArgs)
                mActivity.swapFragments(
                    ContainerFragment::class.java,
                    id, fragmentKey, localBundle
                )
            }
            override fun reload(activity: AppCompatActivity) {
                // Detaching and then attaching rebuilds the existing fragment's view in place.
                activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.let { fragment ->
                    activity.supportFragmentManager
                        .beginTransaction()
                        .detach(fragment)
                        .attach(fragment)
                        .commit()
                } ?: load(activity)
            }

            override fun unload(activity: AppCompatActivity) {
                // The fragment is only detached, so it stays registered under its tag and a later
                // reload can reattach it.
                activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.let { fragment ->
                    activity.supportFragmentManager
                        .beginTransaction()
                        .detach(fragment)
                        .commit()
                }
            }

            /**
             * Returning false means this tab never consumes the back press.
             */
            override fun onBackPressed(activity: AppCompatActivity): Boolean = false
        }
    }
}
