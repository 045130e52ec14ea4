/*
 * Runs Facebook Login and exchanges its access token for a backend social login, like
 * GoogleAuthenticator. The host activity forwards its onActivityResult here.
 */
package com.minolio.ecommerce.auth

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.socialLoginService.Site
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError

class FacebookAuthenticator(private val activity: Activity) {
    /**
     * Lazy, so the client and its API URL are built only when a Facebook token is first exchanged
     * in onSuccess.
     */
    private val geminiApolloClient by lazy {
        GeminiApolloClient(activity.applicationContext, activity.resources.getString(R.string.api_url))
    }
    private val callbackManager = CallbackManager.Factory.create()
    /**
     * Overwritten by every login call and read only when a callback fires, so each result goes to
     * the most recent caller's completion.
     */
    private lateinit var loginCompletion: (AuthenticationResponse, GeminiAccount?) -> Unit

    fun login(completion: (AuthenticationResponse, GeminiAccount?) -> Unit) {
        loginCompletion = completion
        try {
            // The deprecated initialiser runs only while the SDK reports it is not yet
            // initialised.
            if (!FacebookSdk.isInitialized()) @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(activity.applicationContext)
            val loginManager = LoginManager.getInstance()
            loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // Runs later, from onActivityResult, outside the try below, so a site_id that
                    // does not parse as an Int throws from the callback instead of reaching the
                    // completion.
                    val site = Site(
                        siteCode = activity.resources.getString(R.string.site_code),
                        siteId = activity.resources.getString(R.string.site_id).toInt(),
                        language = 3000,
                        loginType = "facebook",
                        serverAuthCode = result.accessToken.token
                    )
                    // No GeminiAccount is passed on this path. The caller gets only the backend's
                    // AuthenticationResponse.
                    geminiApolloClient.socialLogin(site) { response -> loginCompletion(response, null) }
                }

                // A cancelled dialog is reported as FAILED_LOGIN, while an SDK error in onError
                // becomes UNKNOWN__.
                override fun onCancel() = loginCompletion(AuthenticationResponse.Error(AuthenticationError.FAILED_LOGIN), null)

                override fun onError(error: FacebookException) = loginCompletion(AuthenticationResponse.Error(AuthenticationError.UNKNOWN__), null)
            })
            // Only starts the flow. The result comes back through the host's activity result and
            // then onActivityResult below.
            loginManager.logInWithReadPermissions(activity, listOf("email", "public_profile"))
        } catch (e: RuntimeException) {
            // No Facebook app or SDK set-up on this device
            loginCompletion(AuthenticationResponse.Error(AuthenticationError.UNKNOWN__), null)
        }
    }

    /**
     * The callback manager dispatches the result to the callback registered in login. Without this
     * call, no completion ever runs.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
