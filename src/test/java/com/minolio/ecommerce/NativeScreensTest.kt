/*
 * Drives the native login, register, forgot-password and missing-information views end to end.
 * Views come from their managers, forms are filled field by field and buttons are clicked.
 * Outcomes are read from view state, from JS events and from the API server's recorded operations,
 * accounts and tokens. Host.waitFor pumps the main looper until asynchronous server answers land.
 * Counting operations before and after a click shows whether validation stopped a request.
 */
package com.minolio.ecommerce

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordViewState
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.FormItemViewState
import com.minolio.ecommerce.gravity.loginform.LoginView
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationView
import com.minolio.ecommerce.gravity.register.RegisterView
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType
import com.minolio.ecommerce.remoteConfig.RemoteConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.ApiServer

/** The login, register and missing-information views, driven as JS would against the stand-in API server. */
@RunWith(RobolectricTestRunner::class)
class NativeScreensTest {
    private lateinit var host: ReactHost
    /**
     * JUnit makes a new instance per test, so nanoTime gives each test its own address.
     */
    private val email = "user${System.nanoTime()}@example.com"

    @Before
    fun start() {
        Host.startServer()
        host = ReactHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    /**
     * Sets every FormItem under the form by its view model's name. Names missing from values get
     * an empty string, so no field keeps earlier text.
     */
    private fun fill(form: android.view.View, values: Map<String, String>) =
        Host.find<FormItem>(form).forEach { it.inputField.setText(values[it.viewModel.name] ?: "") }

    /**
     * Builds a new register view on each call and waits until its dynamic form has fields, since
     * they arrive asynchronously. It then fills the form and submits, and returns without waiting
     * for the outcome, so callers wait on an event or a message.
     */
    private fun register(password: String): RegisterView {
        val view = host.view<RegisterView>("RNTRegisterView")
        Host.waitFor { view.dynamicForm.childCount > 0 }
        fill(view.dynamicForm, mapOf("email" to email, "password" to password, "fullName" to "Ada Lovelace"))
        view.signUp.performClick()
        return view
    }

    /**
     * Counts how often the server saw an operation; comparing the count before and after a click
     * shows whether the click reached the server.
     */
    private fun asked(operation: String) = ApiServer.operations.count { it == operation }

    @Test
    fun registeredAccountLogsInWithItsPasswordOnly() {
        register("correct-horse")
        assertEquals(email, (host.event("signUpCompletion") as ReadableMap).getString("email"))

        val login = host.view<LoginView>("RNTLoginView")
        login.formItemEmail.inputField.setText(email)
        login.formItemPassword.inputField.setText("wrong-horse")
        login.btnSignIn.performClick()
        // A re-enabled sign-in button marks the refused attempt as finished; only then are the
        // error text and the absence of loginCompletion checked.
        Host.waitFor { login.btnSignIn.isEnabled }
        assertEquals("The email or password is not right.", login.messageError.text.toString())
        assertTrue(host.context.emittedEvents.none { it.first == "loginCompletion" })

        login.formItemPassword.inputField.setText("correct-horse")
        login.btnSignIn.performClick()
        val details = host.event("loginCompletion") as ReadableMap
        // The returned token is one the server issued for this email, and thg is the authMethod a
        // password login reports.
        assertEquals(email, ApiServer.tokens[details.getString("token")])
        assertEquals("thg", details.getString("authMethod"))
    }

    @Test
    fun registerRefusesAShortPasswordBeforeAnyCallAndATakenEmailFromTheServer() {
        val before = asked("Register")
        val refused = register("short")
        // Running queued main-thread work before counting makes sure the short-password click
        // posted no Register request.
        ShadowLooper.idleMainLooper()
        assertEquals(before, asked("Register"))
        assertTrue(refused.signUp.isEnabled)
        // The terms read as text from the first open, and as the API's texts once a view loaded them
        assertTrue(refused.terms.text.startsWith("By creating an account you agree to our"))
        Host.waitFor { refused.viewModel.remoteSiteProperties != null }

        register("correct-horse")
        host.event("signUpCompletion")
        // A second registration with the same address reaches the server and is refused; the view
        // shows the in-use message once it arrives.
        val again = register("correct-horse")
        Host.waitFor { again.messageView.text.isNotEmpty() }
        assertEquals("This email is already in use.", again.messageView.text.toString())
        assertEquals("By creating an account you agree to our Terms and Conditions and Privacy Policy", again.terms.text.toString())

        // Facebook sign-in, which this machine lacks, ends in the social error
        Host.waitFor { again.socialContainer.viewModel.state != null }
        again.socialContainer.viewModel.state!!.listener.socialButtonClicked(SocialButtonType.Facebook)
        Host.waitFor { again.messageView.text.toString() == "The social sign in did not work. Please try again." }
    }

    @Test
    fun emptyOrMalformedEmailIsRefusedBeforeAnyCallAndForgotPasswordAnswers() {
        val login = host.view<LoginView>("RNTLoginView")
        val logins = asked("Login")
        // With both fields empty, the click sends no Login request and leaves the button enabled.
        login.btnSignIn.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(logins, asked("Login"))
        assertTrue(login.btnSignIn.isEnabled)

        val forgot = login.forgotPassword
        val resets = asked("ForgotPassword")
        forgot.formItemEmail.inputField.setText("not-an-email")
        forgot.btnResetPassword.performClick()
        ShadowLooper.idleMainLooper()
        // A malformed address is refused locally: no ForgotPassword call is made, and the field is
        // put in an Error state.
        assertEquals(resets, asked("ForgotPassword"))
        assertTrue(forgot.formItemEmail.viewModel.state is FormItemViewState.Error)

        forgot.formItemEmail.inputField.setText(email)
        forgot.btnResetPassword.performClick()
        // The field is still in Error from the malformed address, so the message assertion is what
        // shows the server's no-account answer arrived.
        Host.waitFor { forgot.btnResetPassword.isEnabled && forgot.formItemEmail.viewModel.state is FormItemViewState.Error }
        assertEquals("No account was found for this email.", (forgot.formItemEmail.viewModel.state as FormItemViewState.Error).message)

        register("correct-horse")
        host.event("signUpCompletion")
        forgot.btnResetPassword.performClick()
        Host.waitFor { forgot.viewModel.state != null }
        // Once the address is registered, the reset ends in ResetDetailsSent for it. This state is
        // held by the forgot-password view model, not by the field.
        assertEquals(ForgotPasswordViewState.ResetDetailsSent(email), forgot.viewModel.state)
    }

    @Test
    fun socialLoginThatLacksFieldsAsksForThemAndItsSubmitCompletesTheLogin() {
        // Each login view is built after its config value is set. With social_login_enabled false
        // the social container is not attached; with it true, the buttons are Google then
        // Facebook.
        RemoteConfigManager.setRemoteConfig(JavaOnlyMap().apply { putMap("social_login_enabled", JavaOnlyMap().apply { putString("_value", "false") }) })
        val plain = host.view<LoginView>("RNTLoginView")
        assertNull(plain.socialContainer.parent)

        RemoteConfigManager.setRemoteConfig(JavaOnlyMap().apply { putMap("social_login_enabled", JavaOnlyMap().apply { putString("_value", "true") }) })
        val login = host.view<LoginView>("RNTLoginView")
        Host.waitFor { login.socialContainer.viewModel.state != null }
        val state = login.socialContainer.viewModel.state!!
        assertEquals(listOf(SocialButtonType.Google, SocialButtonType.Facebook), state.typeList)

        // A fresh server auth code per run, placed in the signed-in account.
        val code = "google-code-${System.nanoTime()}"
        fun signInWithGoogle() {
            state.listener.socialButtonClicked(SocialButtonType.Google)
            val signIn = shadowOf(host.activity).nextStartedActivityForResult
            // expirationTime is the largest whole-second count whose millisecond form still fits
            // in a Long.
            val account = GoogleSignInAccount.zab("""{"id":"1","email":"$email","givenName":"Ada","familyName":"Lovelace",
                "serverAuthCode":"$code","expirationTime":"${Long.MAX_VALUE / 1000}","obfuscatedIdentifier":"1","grantedScopes":[]}""")
            // Answers the sign-in activity that the Google button started, with RESULT_OK, a
            // successful status and the account as extras.
            shadowOf(host.activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", account))
        }
        signInWithGoogle()
        // The first Google sign-in lacks required fields, so JS is sent to the missing-information
        // screen instead of a login.
        host.event("goToMissingInfo")

        val missing = host.view<MissingInformationView>("RNTMissingInfoView")
        Host.waitFor { missing.dynamicForm.childCount > 0 }
        // Filling email and full name and submitting completes the login, with a token the server
        // issued for this email.
        fill(missing.dynamicForm, mapOf("email" to email, "fullName" to "Ada Lovelace"))
        missing.btnContinue.performClick()
        val details = host.event("loginCompletion") as ReadableMap
        assertEquals(email, ApiServer.tokens[details.getString("token")])

        // The linked Google account now logs straight in
        host.context.emittedEvents.clear()
        signInWithGoogle()
        // emittedEvents was cleared just before, so event waits for this sign-in's own
        // loginCompletion instead of returning the earlier one.
        assertEquals("google", (host.event("loginCompletion") as ReadableMap).getString("authMethod"))
    }
}
