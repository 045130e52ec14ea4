/*
 * Runs a login or registration flow in a WebView and reports the resulting token back to the app
 * by broadcast. The WebViewClient sends each navigation to handleUrlRequest. It decides success by
 * comparing the requested URL with the page's returnTo or redirect_uri parameter, the two
 * social-login return URLs, or the registration page. Success sets isLoginSuccessful, and the next
 * onPageFinished reads it before fetching the cookie named by cookieName and passing it to
 * setToken. The social-login checks can switch cookieName first, so which cookie is read depends
 * on the check that matched.
 */
package com.minolio.ecommerce.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.minolio.ecommerce.Config
import com.minolio.ecommerce.R
import com.minolio.ecommerce.common.delay
import com.minolio.ecommerce.common.getCookieValue
import com.minolio.ecommerce.common.hide
import com.minolio.ecommerce.common.isVisible
import com.minolio.ecommerce.common.show
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.webviewActivity.WebViewActivity

class WebViewAuthenticationActivity: WebViewActivity() {
    /**
     * Set only by handleUrlRequest; once true, every later page finish tries to read and broadcast
     * the token.
     */
    private var isLoginSuccessful = false

    /**
     * Taken from the COOKIE_NAME extra in onCreate and possibly replaced by the social-login
     * checks. Being lateinit, it must be set before any page finishes.
     */
    private lateinit var cookieName: String

    override fun setupRefreshListeners() {
        swipeRefreshLayout.isEnabled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        cookieName = intent.getStringExtra("COOKIE_NAME").toString()
    }

    override fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // While the offline warning is showing, the page stays hidden, so a late commit
                // cannot undo the state set by onReceivedError.
                if (noInternetWarning.isVisible) return
                view?.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (noInternetWarning.isVisible) return
                view?.show() ?: return


                // The token is read only after handleUrlRequest has flagged success. If the cookie
                // is absent, nothing is broadcast and the next page finish tries again.
                if (isLoginSuccessful){
                    if (intent.hasExtra("RETURN_URL")) {
                        val returnIntent = Intent().apply {
                            putExtra("RETURN_URL", intent.extras?.getString("RETURN_URL"))
                        }
                    }

                    val token =
                        cookieName.getCookieValue(
                            applicationContext.resources.getString(R.string.base_url)
                        )
                    if(token != null) {
                        // setToken finishes the activity, so a token that is found ends the flow.
                        setToken(applicationContext,token)
                    }
                }
                // After the script is injected, the callback waits on the 300L delay helper, then
                // hides the shimmer and the refresh spinner on the UI thread.
                webViewJSInjector.onInjectJSIntoView(view) {
                    300L.delay {
                        runOnUiThread {
                            shimmerBackground.hide()
                            shimmerFrameLayout.stopShimmer()
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                handleUrlRequest(request?.url.toString(), view?.url)
                // Returning false lets the WebView load every URL itself; this override only
                // watches navigations.
                return false
            }

            override fun onReceivedError(
              view: WebView?,
              request: WebResourceRequest?,
              error: WebResourceError?
            ) {
              // Only main-frame failures switch to the offline warning; failed subresources leave
              // the page as it is.
              if (request?.isForMainFrame == true) {
                shimmerBackground.hide()
                shimmerFrameLayout.stopShimmer()
                swipeRefreshLayout.isRefreshing = false
                noInternetWarning.show()
                view?.hide()
              }
            }


        }
    }

    private fun handleUrlRequest(returnURL: String, viewUrl: String?) {
        // returnTo is checked first, and redirect_uri only when returnTo is absent. For example, a
        // page at login?returnTo=X marks success when the WebView next requests exactly X.
        var queryParamName = Config.Url.RETURN_TO_PARAM
        var queryParamValue = Uri.parse(viewUrl).getQueryParameter(queryParamName)
        if (queryParamValue == null) {
            queryParamName = Config.Url.REDIRECT_URI_PARAM
            queryParamValue = Uri.parse(viewUrl).getQueryParameter(queryParamName)
        }

        // The || chain short-circuits, so the social-login checks, which may change cookieName,
        // run only when the return-parameter match fails.
        if (returnURL == queryParamValue || isFacebookSocialLoginReturnUrl(returnURL, url.toString()) || isGoogleSocialLoginRedirectUrl(
                returnURL, url.toString()) || isSuccessfulRegistration(viewUrl)
        ) {
            sendLoginEvent(true)
            isLoginSuccessful = true
            // The shimmer covers the redirect until onPageFinished reads the token.
            shimmerBackground.show()
            shimmerFrameLayout.startShimmer()
        } else if (returnURL.contains("error")) {
            sendLoginEvent(false)
        }
    }

    private fun isSuccessfulRegistration(viewUrl: String?): Boolean {
        // Registration counts as done only on this exact URL, with the cookie present and not
        // equal to -1.
        val registerCompleteUrl = "https://" + applicationContext.resources.getString(R.string.base_url) + "/accountCreate.account"
        val baseUrl = applicationContext.resources.getString(R.string.base_url)

        return viewUrl == registerCompleteUrl && cookieName.getCookieValue(baseUrl) != null && cookieName.getCookieValue(baseUrl) != "-1"
    }

    override fun onBackPressed() {
        // Back walks the WebView history first; only leaving the activity broadcasts an empty
        // token.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
            setToken(applicationContext,"")
            finish()
        }
    }

    fun isFacebookSocialLoginReturnUrl(returnURL : String, requestedURL: String) : Boolean {
        // A match on the base_url root or the requested URL plus #_=_ also switches cookieName to
        // user_id_V6.
        val socialLoginReturnURL = "https://" + applicationContext.resources.getString(R.string.base_url) + "/#_=_"

        if(returnURL == socialLoginReturnURL || returnURL == "$requestedURL#_=_"){
            cookieName = "user_id_V6"
            return true
        }
        return false
    }

    fun isGoogleSocialLoginRedirectUrl(returnURL : String, requestedURL: String) : Boolean {
        val socialLoginReturnURL = "https://" + applicationContext.resources.getString(R.string.base_url) + "/#"

        // Compares against a bare # suffix, so a URL ending in #_=_ never matches here and the two
        // checks cannot both match one URL.
        if(returnURL == socialLoginReturnURL || returnURL == "$requestedURL#"){
            cookieName = "user_id_V6"
            return true
        }
        return false
    }

    private fun sendLoginEvent(success: Boolean) {
        if(success){
            EventManager.sendEvent(this, Event("login_success_web", null))
        } else {
            EventManager.sendEvent(this, Event("login_failed_web", null))
        }
    }

    private fun setToken(context: Context, token: String) {
        val loginTokenBroadcast = Intent()
        loginTokenBroadcast.action = "SET_LOGIN_TOKEN"
        // setPackage limits delivery to receivers in this app's own package.
        loginTokenBroadcast.setPackage(context.packageName)
        loginTokenBroadcast.putExtra("LOGIN_TOKEN", token)
        context.sendBroadcast(loginTokenBroadcast)
        // Every call ends the activity, including the empty-token call from onBackPressed.
        finish()
    }



}
