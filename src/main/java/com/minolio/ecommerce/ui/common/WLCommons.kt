package com.minolio.ecommerce.ui.common

import android.net.Uri
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.WebHelpTab
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity

object WLCommons {
    fun appendPath(url: String, path: String): String = url.trimEnd('/') + "/" + path.trimStart('/')

    fun appendMultipleUrlPaths(url: String, paths: List<String>): String =
        paths.filter { it.isNotBlank() }.fold(url) { result, path -> appendPath(result, path) }

    fun removeQueryParams(url: String): String = url.substringBefore('?')

    fun appendParameter(url: String, key: String, value: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString()

    /** Adds utm tracking: the source, and the campaign when there is one. */
    fun buildURLWithTracking(url: String, campaign: String?, source: String): String {
        val withSource = appendParameter(url, "utm_source", source)
        return if (campaign == null) withSource else appendParameter(withSource, "utm_campaign", campaign)
    }
}

/** The help tab of this app: the web help centre. */
val correctHelpTab: WebHelpTab
    get() = WebHelpTab()

/** Signs out: drops the site's cookies and the API session, then starts the tabs afresh. */
fun onLogoutPressed(activity: AppCompatActivity) {
    CookieManager.getInstance().removeAllCookies(null)
    HorizonAPI.getInstance(activity).client.signOut()
    (activity as? BottomNavigationActivity)?.let {
        it.tabBar.navigator.reset(it)
        it.tabBar.navigator.navigate(it, 0)
        it.tabBar.tabs[0].navigator.reload(it)
    }
}
