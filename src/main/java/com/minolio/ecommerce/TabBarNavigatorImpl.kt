/*
 * Turns bottom-bar taps and web-view URL requests into tab loads, authentication flows, logout,
 * external PDF viewing or social sharing. Each tab's id is its index in the shared tabs list and
 * its menu item id. That is why onTabSelected, onTabReselected and the URL-matching branch of
 * navigate can all use an id and an index interchangeably. setupNavigationViewListeners must run
 * before taps reach onTabSelected and onTabReselected. The URL form of navigate returns true when
 * the app has handled the request and false when the web view should load it, as the PDF branch's
 * comment shows.
 */
package com.minolio.ecommerce

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.common.SocialSharer
import com.minolio.ecommerce.ui.auth.authenticateUserNatively
import com.minolio.ecommerce.ui.auth.authenticateUserViaWeb
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.OnScrollUpListener
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarNavigator
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.common.onLogoutPressed
import com.minolio.ecommerce.ui.common.webView.WebViewFragment

class TabBarNavigatorImpl(private val navigationView: BottomNavigationView, private val tabs: List<Tab>) : TabBarNavigator {

    override val bottomNavigationView: BottomNavigationView
        get() = navigationView

    /**
     * A menu item id outside the list's range throws here. The selection is always accepted.
     */
    override fun <T> onTabSelected(activity: T, menuItem: MenuItem): Boolean where T : AppCompatActivity, T : OnScrollUpListener {
        tabs[menuItem.itemId].navigator.load(activity)
        return true
    }

    override fun <T> onTabReselected(activity: T, menuItem: MenuItem) where T : AppCompatActivity, T : OnScrollUpListener {
        when {
            // Only tabs whose fragment key contains one of these markers are scrolled and reloaded
            // in place. The container fragment is found by its tag, and its first child is used
            // only if it is a WebViewFragment. Otherwise nothing happens.
            tabs[menuItem.itemId].fragmentKey.contains("ClothingTab") || tabs[menuItem.itemId].fragmentKey.contains("ExploreTab") || tabs[menuItem.itemId].fragmentKey.contains("AccountTab") -> {
                val tabFragment = activity.supportFragmentManager
                        .fragments
                        .firstOrNull { it.tag == tabs[menuItem.itemId].fragmentKey }
                        ?.childFragmentManager
                        ?.fragments
                        ?.firstOrNull() as? WebViewFragment
                tabFragment?.scrollUp()
                tabFragment?.reload()
            }
            else -> activity.scrollUp()
        }
    }

    override fun navigate(activity: AppCompatActivity, tabId: Int) {
        // Setting the selected item goes through the view's own selection handling, so the
        // listeners registered in setupNavigationViewListeners do the loading.
        bottomNavigationView.selectedItemId = tabId
    }

    override fun navigate(activity: AppCompatActivity, url: String, tabId: Int) {
        // This looks the tab up by its id rather than its list index, and does nothing if no tab
        // matches.
        tabs.find { it.id == tabId }?.fragmentKey?.let {
            // The request may arrive off the main thread, so the fragment work is posted to the UI
            // thread. The tagged fragment is expected to be a ContainerFragment.
            activity.runOnUiThread {
                val fragment = activity.supportFragmentManager.findFragmentByTag(it) as ContainerFragment
                fragment.loadFragment(url = url)
            }
        }
    }

    override fun authenticateViaWeb(activity: AppCompatActivity, url: String, returnUrl: String?) {
        authenticateUserViaWeb(activity, url, returnUrl)
    }

    override fun authenticateViaNative(activity: AppCompatActivity, url: String, returnUrl: String?) {
        authenticateUserNatively(activity, url, returnUrl)
    }

    override fun reset(activity: AppCompatActivity) {
        // Unloading detaches each tab's fragment but leaves it registered with its tag.
        tabs.forEach { it.navigator.unload(activity) }
    }

    override fun navigate(activity: AppCompatActivity, currentUrl: String?, requestedUrl: String?): Boolean {
        if (currentUrl == null || requestedUrl == null) return false

        // The remote config flag is read on every request, so a changed value applies to the next
        // login or sign-up URL.
        val nativeLoginEnabled = FirebaseRemoteConfig.getInstance()
                .getBoolean("native_login_enabled")

        val returnUrl = Uri.parse(requestedUrl).let {
            // Opaque URIs such as mailto: cannot be queried for parameters on Android, so they get
            // no return URL.
            if (it.isOpaque) {
                null
            } else {
                val returnToUrl = it.getQueryParameter(Config.Url.RETURN_TO_PARAM)
                // A return target that points at the account or blog route is dropped. For
                // example, a return_to value containing the account route gives null, so
                // authentication does not send the user back there.
                if (returnToUrl?.contains(Config.accountRoute) == true || returnToUrl?.contains(Config.getBlogRoute()) == true) null else returnToUrl
            }
        }

        when {
            // The branches are checked in order and the first match wins. A URL containing both
            // the login and logout strings therefore starts authentication.
            currentUrl == requestedUrl -> return false

            requestedUrl.contains(Config.Url.login, ignoreCase = true) -> {
                if (nativeLoginEnabled) authenticateViaNative(activity, requestedUrl, returnUrl = returnUrl)
                else authenticateViaWeb(activity, requestedUrl, returnUrl = returnUrl)
            }

            requestedUrl.contains(Config.Url.signUp, ignoreCase = true) -> {
                if (nativeLoginEnabled) authenticateViaNative(activity, requestedUrl, returnUrl = returnUrl)
                else authenticateViaWeb(activity, requestedUrl, returnUrl = returnUrl)
            }

            requestedUrl.contains(Config.Url.logout, ignoreCase = true) -> {
                onLogoutPressed(activity)
            }

            requestedUrl.endsWith(".pdf") -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(requestedUrl)
                try {
                    bottomNavigationView.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No PDF viewer: the web view loads it
                    return false
                }
            }

            Uri.parse(requestedUrl).let { SocialSharer.isSocialUrl(it) } -> {
                Uri.parse(requestedUrl).let { SocialSharer.shareFromUri(it, activity) }
            }

            else -> {
                // navigate returns Unit, which is not null, so the elvis branch runs only when no
                // tab's URL equals the requested one.
                tabs.firstOrNull { it.tabUrl == requestedUrl }?.let { tab ->
                    navigate(activity, tabs.indexOf(tab))
                } ?: when {
                    requestedUrl.equals(Config.Url.landing, ignoreCase = true) ||
                            requestedUrl.equals(Config.Url.landingWithSlash, ignoreCase = true) -> {
                        // By this point the two URLs differ because of the first branch, so
                        // staying on tab 0 returns false and the web view loads the landing page
                        // itself.
                        if (bottomNavigationView.selectedItemId == 0) {
                            return currentUrl == requestedUrl
                        }
                        else navigate(activity, 0)
                    }

                    else -> return false
                }
            }
        }
        return true
    }

    override fun <T> setupNavigationViewListeners(activity: T) where T : AppCompatActivity, T : OnScrollUpListener {
        bottomNavigationView.setOnNavigationItemSelectedListener { onTabSelected(activity, it) }
        bottomNavigationView.setOnNavigationItemReselectedListener { onTabReselected(activity, it) }
    }

    /**
     * Back presses are never consumed here.
     */
    override fun onBackPressed(activity: AppCompatActivity): Boolean = false
}
