/*
 * Launches SplashActivity against the API server and waits for the activity it starts. It builds
 * that activity from the same intent and selects each tab in turn. It prints the logo's
 * visibility, the API operations, the tab titles and each tab's loaded URLs.
 */
package com.minolio.ecommerce

import android.webkit.WebView
import com.minolio.ecommerce.ui.SplashActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ApiServer

/** The app's start (README): the stand-in API server runs, SplashActivity is launched, and what each screen shows is printed. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.startServer()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Splash shows the app logo: ${splash.findViewById<android.view.View>(R.id.app_logo).isShown}")
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent from the queue, so also keeps it for the later
        // build.
        Host.waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        Host.waitFor { ApiServer.operations.size >= 2 }
        println("Splash asked the API for ${ApiServer.operations} and opened ${next!!.component!!.className}")
        // Reusing the splash's intent passes its extras on to the tab activity.
        val activity = Robolectric.buildActivity(BottomNavigationActivity::class.java, next).setup().get()
        val menu = activity.bottomNavigationView.menu
        println("Tab bar: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title.toString() })
        for (i in 0 until menu.size()) {
            activity.bottomNavigationView.selectedItemId = menu.getItem(i).itemId
            // A tab's web view appears only after selection, so this waits for one; only the shown
            // ones are then read.
            Host.waitFor { Host.find<WebView>(activity.window.decorView).isNotEmpty() }
            val urls = Host.find<WebView>(activity.window.decorView).filter { it.isShown }.map { shadowOf(it).lastLoadedUrl }
            println("Tab ${menu.getItem(i).title} selected, showing ${urls}")
        }
    }
}
