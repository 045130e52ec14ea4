/*
 * Runs Google Sign-In and exchanges its result for a backend login. login stores the callback and
 * launches the sign-in activity. The host activity must forward its onActivityResult here, where
 * the account's server auth code is sent to the social-login call along with site values from
 * resources. The callback then receives the backend response with an account built from the Google
 * profile, or an error with a null account.
 */
package com.minolio.ecommerce.auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.minolio.ecommerce.R
import com.minolio.ecommerce.common.currentLocale
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.socialLoginService.Site
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError

class GoogleAuthenticator(
    private val activity: Activity
) {
    /**
     * Lazy, so the API client is built only when the first social login is sent, not when this
     * object is constructed.
     */
    private val geminiApolloClient by lazy {
        GeminiApolloClient(
            applicationContext = activity.applicationContext,
            url = activity.resources.getString(R.string.api_url),
        )
    }

    /**
     * Requesting a server auth code for the configured client id makes sign-in return a code the
     * backend can use. requestEmail makes the email available for the account passed to the
     * callback.
     */
    private val gso: GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(activity.resources.getString(R.string.google_sign_in_horizon_client_id))
            .requestEmail()
            .build()
    private val client: GoogleSignInClient = GoogleSignIn.getClient(activity, gso)

    /**
     * Assigned by login. Reading it before login has run throws
     * UninitializedPropertyAccessException, so login must come before any forwarded result.
     */
    private lateinit var loginCompletion: (AuthenticationResponse, GeminiAccount?) -> Unit

    private var account: GeminiAccount? = null

    fun login(completion: (AuthenticationResponse, GeminiAccount?) -> Unit) {
        loginCompletion = completion
        val signInIntent: Intent = client.signInIntent
        activity.startActivityForResult(signInIntent, Authenticator.Google.requestCode)
    }

    fun logout() {
        // Only the Google session is signed out; no backend call is made here.
        client.signOut()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored, so the host can forward every result to
        // this method.
        if (Authenticator.Google.requestCode == requestCode) {
            try {
                // getResult rethrows a failed sign-in, such as a cancelled one, as ApiException,
                // which is handled by the catch below.
                val result = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)


                result?.let {
                    val siteCode = activity.resources.getString(R.string.site_code)
                    val siteId = activity.resources.getString(R.string.site_id)

                    val site = Site(
                            siteCode = siteCode,
                            siteId = siteId.toInt(),
                            language = 3000,
                            loginType = "Google".toLowerCase(activity.resources.currentLocale()),
                            serverAuthCode = it.serverAuthCode
                    )

                    geminiApolloClient.socialLogin(site) { response ->
                        val googleAccount = GeminiAccount(it.email, "${it.givenName} ${it.familyName}")
                        loginCompletion(response, googleAccount)
                    }
                } ?: run {
                    // A null signed-in account is reported as FAILED_LOGIN with no account.
                    val error = AuthenticationError.FAILED_LOGIN
                    loginCompletion(AuthenticationResponse.Error(error), null)
                }
            } catch (ex: ApiException) {
                // Every ApiException maps to UNKNOWN__, so the callback cannot tell failure causes
                // apart.
                loginCompletion(
                    AuthenticationResponse.Error(AuthenticationError.UNKNOWN__),
                    null
                )
            }
        }
    }
}
