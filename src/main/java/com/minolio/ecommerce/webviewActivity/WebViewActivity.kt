package com.minolio.ecommerce.webviewActivity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.R
import com.minolio.ecommerce.common.hide

/**
 * Shows the page of the "WEB_VIEW_URL" extra, with pull to refresh, a shimmer while it loads and
 * a warning when it can't be reached. Subclasses give the WebViewClient.
 */
open class WebViewActivity : AppCompatActivity() {
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var shimmerBackground: FrameLayout
    lateinit var shimmerFrameLayout: ShimmerFrameLayout
    lateinit var noInternetWarning: TextView
    lateinit var webView: WebView
    val webViewJSInjector = WebViewJSInjector()
    var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        shimmerBackground = findViewById(R.id.shimmer_background)
        shimmerFrameLayout = findViewById(R.id.shimmer_frame_layout)
        noInternetWarning = findViewById(R.id.no_internet_warning)
        webView = findViewById(R.id.web_view)
        noInternetWarning.hide()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = getWebViewClient()
        setupRefreshListeners()
        url = intent.getStringExtra("WEB_VIEW_URL")
        url?.let { webView.loadUrl(it) }
    }

    open fun setupRefreshListeners() {
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
    }

    open fun getWebViewClient(): WebViewClient = WebViewClient()
}

/** Runs the app's script in a page once it has loaded, then calls back. */
class WebViewJSInjector(private val script: String = "document.documentElement.classList.add('in-app');") {
    fun onInjectJSIntoView(view: WebView, completion: () -> Unit) {
        view.evaluateJavascript(script) { completion() }
    }
}
