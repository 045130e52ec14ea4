package com.minolio.ecommerce.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.facebook.react.bridge.ReactApplicationContext
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.networking.HorizonAPI
import java.util.Locale

/** Where the app was started from; its name goes into the tracking of the start-up URL. */
enum class AppStartUpOrigin { PUSH_NOTIFICATION, DEEP_LINK, SHORTCUT }

/** The value of the cookie of this name on url, or null. */
fun String.getCookieValue(url: String): String? {
    val cookies = CookieManager.getInstance().getCookie(url) ?: return null
    return cookies.split(";").map { it.trim() }
        .firstOrNull { it.substringBefore("=") == this }?.substringAfter("=")
}

/** Runs block after this many milliseconds, on the main thread. */
fun Long.delay(block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, this)
}

fun Resources.currentLocale(): Locale = configuration.locales[0]

fun View.hide() { visibility = View.GONE }
fun View.show() { visibility = View.VISIBLE }
val View.isVisible: Boolean get() = visibility == View.VISIBLE
fun View.remove() { (parent as? ViewGroup)?.removeView(this) }

/** Sends events to the JS side through the bridge. */
class RNTEventEmitter(private val reactContext: ReactApplicationContext?) {
    fun sendEvent(eventName: String, params: Any?) {
        reactContext?.emitDeviceEvent(eventName, params)
    }
}

/** Shows url in a web view in a dialog titled title, with a close button when hasHideButton. */
fun Activity.showWebViewModal(url: String, title: String, hasHideButton: Boolean) {
    val webView = WebView(this).apply { loadUrl(url) }
    val builder = AlertDialog.Builder(this).setTitle(title).setView(webView)
    if (hasHideButton) builder.setNegativeButton(android.R.string.cancel, null)
    builder.show()
}

@JvmName("showWebViewModalOn")
fun showWebViewModal(activity: Activity, url: String, title: String, hasHideButton: Boolean) =
    activity.showWebViewModal(url, title, hasHideButton)

/** A site property's text by key, from the shop's networking site properties. */
fun getNetworkingSitePropertiesString(context: Context, key: String): String =
    NetworkingSiteProperties.getInstance(context, HorizonAPI.getInstance(context).client).getString(key)

/** Sharing links of the social networks, opened outside the app. */
object SocialSharer {
    private val shareHosts = listOf("facebook.com/sharer", "twitter.com/intent", "x.com/intent", "pinterest.com/pin", "api.whatsapp.com/send")

    fun isSocialUrl(uri: Uri): Boolean =
        uri.scheme == "whatsapp" || shareHosts.any { "${uri.host}${uri.path}".removePrefix("www.").startsWith(it) }

    fun shareFromUri(uri: Uri, activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
