/*
 * Checks the start flow and the tab-bar activity under Robolectric. It covers the splash opening
 * the tab bar and calling the API, tab selection and reselection, and link routing by the tab
 * bar's navigator. It also covers the start-up URL with its tracking source, the
 * site-code-dependent third tab and web login's cookie-token broadcast. Results are read from
 * Robolectric shadows for started activities, broadcasts and web views, with the main looper idled
 * after each selection.
 */
package com.minolio.ecommerce

import android.content.Intent
import android.content.ContextWrapper
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import com.minolio.ecommerce.common.AppStartUpOrigin
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.auth.WebViewAuthenticationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarFactory
import androidx.fragment.app.FragmentActivity
import com.minolio.ecommerce.ui.SplashActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import standin.ApiServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashAsksTheApiAndOpensTheTabBar() {
        Host.startServer()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idling lets the splash's posted work run, so the BottomNavigationActivity start is
        // queued before it is read.
        ShadowLooper.idleMainLooper()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(BottomNavigationActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        // Both API operations are awaited in any order, since they arrive asynchronously.
        Host.waitFor { ApiServer.operations.containsAll(listOf("SiteProperties", "SocialLoginProviders")) }
    }

    @Test
    fun tabsFollowTheSiteCodeAndLinksAreRouted() {
        val activity = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get()
        val menu = activity.bottomNavigationView.menu
        // Default resources give five tabs, the third titled Explore.
        assertEquals(5, menu.size())
        assertEquals("Explore", menu.getItem(2).title.toString())

        // Selecting a tab loads its container under the tab's key
        activity.bottomNavigationView.selectedItemId = 3
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(activity.tabBar.tabs[3].fragmentKey)!!.isAdded)

        // A link to a tab's URL switches tab; a PDF goes to a viewer; other pages stay in the web view
        val navigator = activity.tabBar.navigator
        // navigate(activity, current, target) returns true when it handled the link itself; false
        // leaves loading to the web view. The help URL selects tab 4.
        assertTrue(navigator.navigate(activity, Config.Url.landing, Config.Url.help))
        assertEquals(4, activity.bottomNavigationView.selectedItemId)
        assertTrue(navigator.navigate(activity, Config.Url.landing, Config.Url.landing + "/guide.pdf"))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Uri.parse(Config.Url.landing + "/guide.pdf"), viewer.data)
        assertFalse(navigator.navigate(activity, Config.Url.landing, Config.Url.landing + "/some-product.html"))

        // Landing goes back to the first tab
        assertTrue(navigator.navigate(activity, Config.Url.help, Config.Url.landingWithSlash))
        assertEquals(0, activity.bottomNavigationView.selectedItemId)

        // A share link opens outside
        val share = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(Config.Url.landing)
        assertTrue(navigator.navigate(activity, Config.Url.landing, share))
        assertEquals(Uri.parse(share), shadowOf(activity).nextStartedActivity.data)

        // Reselecting the account tab scrolls its page up and reloads it
        activity.bottomNavigationView.selectedItemId = 3
        ShadowLooper.idleMainLooper()
        val page = Host.find<WebView>(activity.window.decorView).first { it.isShown }
        page.scrollTo(0, 500)
        // Navigation had left tab 0 selected, so the selection above was a switch and only this
        // one is a reselection.
        activity.bottomNavigationView.selectedItemId = 3
        assertEquals(0, page.scrollY)
        assertEquals(1, shadowOf(page).reloadInvocations)

        // Logout drops the cookies and goes back to the first tab
        CookieManager.getInstance().setCookie("https://" + activity.getString(R.string.base_url), "user_id_V6=1")
        assertTrue(navigator.navigate(activity, Config.Url.landing, Config.Url.logout))
        assertFalse(CookieManager.getInstance().hasCookies())
        assertEquals(0, activity.bottomNavigationView.selectedItemId)
    }

    @Test
    fun helpTabOpensTheStartUpUrlWithTrackingAndExploreItsPage() {
        // The start-up bundle carries a help URL and a push-notification source. Opening the help
        // tab loads that URL with utm_source=push_notification appended.
        val startUp = Intent().putExtra("START_UP_BUNDLE", Bundle().apply {
            putString("START_UP_BUNDLE_URL", Config.Url.help + "/orders")
            putSerializable("START_UP_BUNDLE_SOURCE", AppStartUpOrigin.PUSH_NOTIFICATION)
        })
        val activity = Robolectric.buildActivity(BottomNavigationActivity::class.java, startUp).setup().get()
        // Reads the last URL loaded by the one shown web view; single fails if zero or several are
        // shown.
        val shown = { Host.find<WebView>(activity.window.decorView).single { it.isShown }.let { shadowOf(it).lastLoadedUrl } }
        activity.bottomNavigationView.selectedItemId = 4
        ShadowLooper.idleMainLooper()
        assertEquals(Config.Url.help + "/orders?utm_source=push_notification", shown())
        activity.bottomNavigationView.selectedItemId = 2
        ShadowLooper.idleMainLooper()
        // The explore tab then shows its own page, not the start-up URL.
        assertEquals(Config.Url.explore, shown())
    }

    @Test
    fun theThirdTabFollowsTheSiteCode() {
        val activity = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get()
        val base = activity.resources
        // Resources that answer nl for site_code and defer everything else to the real ones; they
        // reach the bar through a ContextWrapper.
        val nl = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getString(id: Int) = if (id == R.string.site_code) "nl" else super.getString(id)
        }
        val view = BottomNavigationView(object : ContextWrapper(activity) { override fun getResources() = nl })
        // With site code nl, the third tab built by createTabBar points to the blog instead of the
        // explore page.
        assertEquals(Config.Url.blog, TabBarFactory.createTabBar(0, view).tabs[2].tabUrl)
    }

    @Test
    fun webLoginBroadcastsTheCookieTokenOnlyWhenSet() {
        val tabs = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get()
        val returnTo = Config.Url.landing + "/basket.jsp"
        // Each call opens a new web-login activity from the login link and resets cookies to just
        // the given token, or to none for null. It then plays the redirect to returnTo and its
        // page finish, as the web view would after a login.
        fun login(cookie: String?): WebViewAuthenticationActivity {
            // Login opens the web login while native login is off
            assertTrue(tabs.tabBar.navigator.navigate(tabs, Config.Url.landing, Config.Url.login + "?returnTo=" + Uri.encode(returnTo)))
            // The activity is built from the intent that navigate started, so it gets the login
            // URL with returnTo.
            val activity = Robolectric.buildActivity(WebViewAuthenticationActivity::class.java, shadowOf(tabs).nextStartedActivity).setup().get()
            val web = shadowOf(activity.webView)
            assertTrue(web.lastLoadedUrl.startsWith(Config.Url.login))
            CookieManager.getInstance().removeAllCookies(null)
            cookie?.let { CookieManager.getInstance().setCookie("https://" + activity.getString(R.string.base_url), "user_id_V6=$it") }
            web.webViewClient.shouldOverrideUrlLoading(activity.webView, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(returnTo)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            })
            web.webViewClient.onPageFinished(activity.webView, returnTo)
            return activity
        }
        // Reads every SET_LOGIN_TOKEN broadcast so far, so the list accumulates across logins.
        val tokens = { shadowOf(tabs.application).broadcastIntents.filter { it.action == "SET_LOGIN_TOKEN" }.map { it.getStringExtra("LOGIN_TOKEN") } }
        // Without the cookie the activity stays open and nothing is broadcast. With it, the token
        // is broadcast once and the activity finishes.
        assertFalse(login(null).isFinishing)
        assertEquals(emptyList<String>(), tokens())
        assertTrue(login("token-1").isFinishing)
        assertEquals(listOf("token-1"), tokens())

        // With native login on in remote config, a sign-up link opens the native screens
        System.setProperty("remote.config", File.createTempFile("remote", ".properties").apply { writeText("native_login_enabled=true") }.path)
        try {
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
            assertTrue(tabs.tabBar.navigator.navigate(tabs, Config.Url.landing, Config.Url.signUp))
            assertEquals(MainActivity::class.java.name, shadowOf(tabs).nextStartedActivity.component?.className)
        } finally {
            // Clearing the property and fetching again restores the default config, so native
            // login stays off for later tests in this JVM.
            System.clearProperty("remote.config")
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
        }
    }
}
