package com.minolio.ecommerce.ui.common.webView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity

/**
 * Shows the page of "WEB_VIEW_URL". Each link tapped in it is handed to the tab bar's navigator,
 * which routes it natively or lets the web view load it.
 */
open class WebViewFragment : Fragment() {
    lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(inflater.context)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val activity = activity as? BottomNavigationActivity ?: return false
                return activity.tabBar.navigator.navigate(activity, view?.url, request?.url?.toString())
            }
        }
        return webView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.getString("WEB_VIEW_URL")?.let { loadUrl(it) }
    }

    fun loadUrl(url: String) = webView.loadUrl(url)

    fun scrollUp() = webView.scrollTo(0, 0)

    fun reload() = webView.reload()
}
