package com.minolio.ecommerce

import android.content.Intent
import android.net.Uri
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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensTheTabBar() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(BottomNavigationActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun tabsFollowTheSiteCodeAndLinksAreRouted() {
        val activity = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get()
        val menu = activity.bottomNavigationView.menu
        assertEquals(5, menu.size())
        assertEquals("Explore", menu.getItem(2).title.toString())

        // Selecting a tab loads its container under the tab's key
        activity.bottomNavigationView.selectedItemId = 3
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(activity.tabBar.tabs[3].fragmentKey)!!.isAdded)

        // A link to a tab's URL switches tab; a PDF goes to a viewer; other pages stay in the web view
        val navigator = activity.tabBar.navigator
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

        // Login opens the web login while native login is off
        assertTrue(navigator.navigate(activity, Config.Url.landing, Config.Url.login))
        assertEquals("com.minolio.ecommerce.auth.WebViewAuthenticationActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }
}
