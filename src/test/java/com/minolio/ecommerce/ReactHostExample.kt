/*
 * Runs one scripted session against the API server. It registers a fresh account, fails and then
 * passes login, and asks for a password reset. It then calls the experiments, attestation, intent,
 * push and render-time modules and prints each outcome. Each step waits on a JS event, polls view
 * state through Host.waitFor or blocks on an Answer, so the printed values are final. It asserts
 * nothing of its own beyond the waits not timing out.
 */
package com.minolio.ecommerce

import android.widget.Button
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.minolio.ecommerce.attestationModule.AttestationModule
import com.minolio.ecommerce.experiments.ExperimentsModule
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.loginform.LoginView
import com.minolio.ecommerce.gravity.marketingconsent.MarketingConsent
import com.minolio.ecommerce.gravity.register.RegisterView
import com.minolio.ecommerce.intentHandler.IntentHandlerModule
import com.minolio.ecommerce.pushNotifications.PushNotificationsModule
import com.minolio.ecommerce.renderTimeTracker.RenderTimeTrackerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The React Native host example (README): MainActivity is the current activity; each view of the
 * app's package is created through its manager and used as JS would, and each module's methods
 * are called as JS calls them. What reaches JS is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ReactHostExample {
    @Test
    fun run() {
        Host.startServer()
        val host = ReactHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // The millisecond time makes the address new on each run.
        val email = "ada${System.currentTimeMillis()}@example.com"

        val register = host.view<RegisterView>("RNTRegisterView")
        Host.waitFor { register.dynamicForm.childCount > 0 }
        // Fields whose names are not in the map get setText(null), which a TextView shows as
        // empty.
        Host.views(register.dynamicForm).filterIsInstance<FormItem>().forEach {
            it.inputField.setText(mapOf("email" to email, "password" to "correct-horse", "fullName" to "Ada Lovelace")[it.viewModel.name])
        }
        // Clicks the first option button in every marketing-consent block of the register view.
        Host.find<MarketingConsent>(register).forEach { (it.options.getChildAt(0) as Button).performClick() }
        register.signUp.performClick()
        println("Register $email -> JS gets signUpCompletion ${host.event("signUpCompletion")}")

        val login = host.view<LoginView>("RNTLoginView")
        login.formItemEmail.inputField.setText(email)
        login.formItemPassword.inputField.setText("wrong password")
        login.btnSignIn.performClick()
        // Waits for both the re-enabled button and the error text, so the printed message belongs
        // to the refused attempt.
        Host.waitFor { login.btnSignIn.isEnabled && login.messageError.text.isNotEmpty() }
        println("Wrong password -> the login view shows \"${login.messageError.text}\"")
        login.formItemPassword.inputField.setText("correct-horse")
        login.btnSignIn.performClick()
        println("Right password -> JS gets loginCompletion ${host.event("loginCompletion")}")
        // The reset uses the forgot-password panel inside the same login view, with the
        // now-registered address.
        login.forgotPassword.formItemEmail.inputField.setText(email)
        login.forgotPassword.btnResetPassword.performClick()
        Host.waitFor { login.forgotPassword.viewModel.state != null }
        println("Forgot password -> ${login.forgotPassword.viewModel.state}")

        val experiments = """[{"name":"checkout","variants":[{"name":"control","weight":1},{"name":"one-page","weight":3}]}]"""
        println("parseExperimentsFromJson -> " + Answer().also { host.module<ExperimentsModule>().parseExperimentsFromJson(experiments, it) }.get())
        println("assignVariationToExperiment(0.2) -> " + Answer().also {
            // getString(0) hands over the first experiment's JSON text. With weights 1:3, 0.2 is
            // the value ModulesTest expects to give control.
            host.module<ExperimentsModule>().assignVariationToExperiment(org.json.JSONArray(experiments).getString(0), 0.2, it)
        }.get())
        // The same experiment as a bridge array, without the start_date that ModulesTest adds.
        val list = JavaOnlyArray().apply {
            pushMap(JavaOnlyMap().apply {
                putString("name", "checkout")
                putArray("variants", JavaOnlyArray().apply {
                    pushMap(JavaOnlyMap().apply { putString("name", "control"); putDouble("weight", 1.0) })
                    pushMap(JavaOnlyMap().apply { putString("name", "one-page"); putDouble("weight", 3.0) })
                })
            })
        }
        println("calculateExperimentValues(salt user-1) -> " + Answer().also {
            host.module<ExperimentsModule>().calculateExperimentValues(list, JavaOnlyArray().apply { pushString("user-1") }, it)
        }.get())
        // The integrity service cannot be bound here; ModulesTest expects false for both project
        // numbers.
        println("prepareStandardIntegrityToken(12a) -> " + Answer().also { host.module<AttestationModule>().prepareStandardIntegrityToken("12a", it) }.get())
        println("prepareStandardIntegrityToken(98765) -> " + Answer().also { host.module<AttestationModule>().prepareStandardIntegrityToken("98765", it) }.get())
        // No app handles the scheme, so the page started in its place is printed. The safe call
        // prints null if nothing was started.
        println("openIntentUrl(unknown bank app) -> " + Answer().also {
            host.module<IntentHandlerModule>().openIntentUrl("intent://pay#Intent;scheme=nl.ing.deeplink.ideal;end", it)
        }.get() + ", opened " + org.robolectric.Shadows.shadowOf(host.activity.application).nextStartedActivity?.data)
        val push = host.module<PushNotificationsModule>()
        println("sendPushNotificationState -> device " + Answer().also { push.sendPushNotificationState(null, "fcm-token", "subscription-1", it) }.get())
        println("getPushNotificationState -> " + Answer().also { push.getPushNotificationState("fcm-token", it) }.get())
        val tracker = host.module<RenderTimeTrackerModule>()
        // Sets a TextView as the content and registers it under React tag 7, so
        // recordRenderCompletion can find it.
        host.uiManager.addView(7, android.widget.TextView(host.activity).apply { text = "Welcome" }.also { host.activity.setContentView(it) })
        tracker.startTracking("login_render", "login")
        val render = Answer().also { tracker.recordRenderCompletion("login_render", 7, it) }
        // The last FirebasePerformance trace is the one recordRenderCompletion stopped; it is
        // shown with its attributes.
        println("recordRenderCompletion -> ${render.get()}, trace " + com.google.firebase.perf.FirebasePerformance.getInstance().traces.last().let { it.name + " " + it.attributes })
    }
}
