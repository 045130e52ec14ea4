/*
 * Drives each native module of the app's package directly, as the JS bridge would, on a fresh
 * ReactHost built over a set-up MainActivity. Each promise is an Answer that call blocks on, so
 * resolved values and rejections (flattened to "rejected: code message" strings) are asserted
 * synchronously. The push calls depend on the API server started before each test.
 */
package com.minolio.ecommerce

import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.perf.FirebasePerformance
import com.minolio.ecommerce.attestationModule.AttestationModule
import com.minolio.ecommerce.experiments.ExperimentsModule
import com.minolio.ecommerce.intentHandler.IntentHandlerModule
import com.minolio.ecommerce.pushNotifications.PushNotificationsModule
import com.minolio.ecommerce.renderTimeTracker.RenderTimeTrackerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ApiServer

/** Each module of the app's package, called as JS calls it. */
@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private lateinit var host: ReactHost

    @Before
    fun start() {
        Host.startServer()
        host = ReactHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    /**
     * Creates an Answer, hands it to the module method and blocks until it settles, pumping the
     * main looper for up to ten seconds; a promise that never settles fails the test with Timed
     * out.
     */
    private fun call(method: (Answer) -> Unit): Any? = Answer().also(method).get()

    @Test
    fun experimentsGiveTheWeightedVariantOfTheDeterministicValue() {
        val experiments = host.module<ExperimentsModule>()
        // The expectations below follow the weight shares. With 1:1 the range splits at 0.5, so
        // 0.4 gives off and 0.6 gives on. With 1:3 control holds the first quarter, so 0.2 gives
        // control and 0.4 gives one-page.
        val even = """{"name":"banner","variants":[{"name":"off","weight":1},{"name":"on","weight":1}]}"""
        val skewed = """{"name":"checkout","variants":[{"name":"control","weight":1},{"name":"one-page","weight":3}]}"""
        fun variant(experiment: String, value: Double) = (call { experiments.assignVariationToExperiment(experiment, value, it) } as ReadableMap).getString("value")
        assertEquals(listOf("off", "one-page"), listOf(variant(even, 0.4), variant(skewed, 0.4)))
        assertEquals(listOf("on", "control"), listOf(variant(even, 0.6), variant(skewed, 0.2)))
        // A value above 1 matches no variant and is expected to resolve null rather than reject.
        assertNull(call { experiments.assignVariationToExperiment(even, 1.5, it) })

        assertTrue((call { experiments.parseExperimentsFromJson("[$even,$skewed]", it) } as String).contains("one-page"))
        // Malformed JSON rejects with code PARSE_EXPERIMENTS_ERROR, while a valid array resolves
        // to a string that still names its variants.
        assertTrue((call { experiments.parseExperimentsFromJson("{not json", it) } as String).startsWith("rejected: PARSE_EXPERIMENTS_ERROR"))

        // One value per experiment and salt, in order; the same salt always gives the same variant
        val list = JavaOnlyArray().apply {
            listOf("banner" to listOf("off", "on"), "checkout" to listOf("control", "one-page")).forEach { (name, variants) ->
                pushMap(JavaOnlyMap().apply {
                    putString("name", name)
                    putString("start_date", "2026-01-01T00:00:00Z")
                    putArray("variants", JavaOnlyArray().apply { variants.forEach { v -> pushMap(JavaOnlyMap().apply { putString("name", v); putDouble("weight", 1.0) }) } })
                })
            }
        }
        val salts = JavaOnlyArray().apply { pushString("user-1") }
        val first = call { experiments.calculateExperimentValues(list, salts, it) } as ReadableArray
        assertEquals(listOf("banner", "checkout"), (0 until first.size()).map { first.getMap(it).getString("name") })
        assertEquals(first.toString(), call { experiments.calculateExperimentValues(list, salts, it) }.toString())
    }

    @Test
    fun attestationResolvesFalseOrNullWithoutThePlayStore() {
        val attestation = host.module<AttestationModule>()
        // With the express integrity service declared unbindable by ReactHost, a non-numeric and a
        // numeric project number both resolve false rather than rejecting, and
        // generateStandardToken resolves null.
        assertEquals(false, call { attestation.prepareStandardIntegrityToken("12a", it) })
        assertEquals(false, call { attestation.prepareStandardIntegrityToken("98765", it) })
        assertNull(call { attestation.generateStandardToken("hash", it) })
        // With no current activity, generateToken is expected to resolve null instead of
        // rejecting.
        host.context.currentActivity = null
        assertNull(call { attestation.generateToken("site-key", it) })
    }

    @Test
    fun intentUrlsNoAppTakesFallBack() {
        val intents = host.module<IntentHandlerModule>()
        // Each call takes the next queued started activity off the shadow application, so it reads
        // the one started by the preceding openIntentUrl.
        val started = { shadowOf(host.activity.application).nextStartedActivity.data.toString() }
        // No installed app handles this recognised scheme, so the promise resolves true after the
        // store page of the package mapped to that scheme is started.
        assertEquals(true, call { intents.openIntentUrl("intent://pay#Intent;scheme=nl.ing.deeplink.ideal;end", it) })
        assertEquals("market://details?id=com.ing.mobile", started())
        // With no handler, an explicit package= leads to that package's store page. An
        // S.browser_fallback_url, URL-encoded inside the intent, is decoded and opened instead.
        assertEquals(true, call { intents.openIntentUrl("intent://pay#Intent;scheme=unknownbank;package=com.unknown.bank;end", it) })
        assertEquals("market://details?id=com.unknown.bank", started())
        assertEquals(true, call { intents.openIntentUrl("intent://pay#Intent;scheme=unknownbank;S.browser_fallback_url=https%3A%2F%2F127.0.0.1%3A8765%2Fpay;end", it) })
        assertEquals("https://127.0.0.1:8765/pay", started())
        // An unknown scheme with neither a package nor a fallback rejects, with a null message.
        assertEquals("rejected: UNABLE_TO_HANDLE_INTENT null", call { intents.openIntentUrl("intent://pay#Intent;scheme=unknownbank;end", it) })
        // A URL naming one of the app's own screens starts none of them
        assertEquals("rejected: UNABLE_TO_HANDLE_INTENT null", call { intents.openIntentUrl("intent:#Intent;component=com.minolio.ecommerce/.MainActivity;end", it) })
    }

    @Test
    fun pushStateRoundTripsThroughTheServer() {
        val push = host.module<PushNotificationsModule>()
        // Sign-up resolves the device id under which the server stores the device's subscription
        // token.
        val device = call { push.sendPushNotificationState("Bearer token", "fcm-token", "subscription-1", it) } as String
        assertEquals("fcm-token", ApiServer.devices.getValue(device).getString("subscriptionToken"))
        val state = call { push.getPushNotificationState("fcm-token", it) } as ReadableMap
        assertEquals(device, state.getString("deviceUuid"))
        // The stored device is signed up again under the same id
        assertEquals(device, call { push.sendPushNotificationState(null, "fcm-token-2", "subscription-1", it) })
        assertEquals("fcm-token-2", ApiServer.devices.getValue(device).getString("subscriptionToken"))
        // A null push token is refused with a rejection.
        assertTrue((call { push.sendPushNotificationState(null, null, "subscription-1", it) } as String).startsWith("rejected"))
    }

    @Test
    fun renderTimeIsTracedOnTheResolvedView() {
        val tracker = host.module<RenderTimeTrackerModule>()
        val view = View(host.activity).also { host.activity.setContentView(it) }
        // Registers the view under React tag 7, so the tracker can resolve that tag through the UI
        // manager.
        host.uiManager.addView(7, view)
        tracker.startTracking("home_render", "home")
        // Completion resolves null and stops the trace. The last home_render trace carries the
        // pageType given to startTracking, and it has a stop time.
        assertNull(call { tracker.recordRenderCompletion("home_render", 7, it) })
        val trace = FirebasePerformance.getInstance().traces.last { it.name == "home_render" }
        assertEquals("home", trace.getAttribute("pageType"))
        assertNotNull(trace.stopTimeMs)

        tracker.startTracking("list_render", "list")
        // An unregistered tag rejects with ViewNotFound. Retrying the same trace on registered tag
        // 7 is then expected to reject with StaleTrace.
        assertTrue((call { tracker.recordRenderCompletion("list_render", 8, it) } as String).startsWith("rejected: ViewNotFound"))
        assertTrue((call { tracker.recordRenderCompletion("list_render", 7, it) } as String).startsWith("rejected: StaleTrace"))
    }
}
