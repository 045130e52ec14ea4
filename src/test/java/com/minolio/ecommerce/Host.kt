package com.minolio.ecommerce

import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import org.robolectric.shadows.ShadowLooper
import standin.ApiServer

/** What the tests and the examples share: the stand-in API server, and waiting for its answers on the main thread. */
object Host {
    fun startServer() = ApiServer.start()

    /** Runs the main looper, a frame at a time, until done holds; for up to ten seconds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> find(root: View): List<T> = views(root).filterIsInstance<T>()
}

/** The React Native host's part: the app's package on a context whose current activity is MainActivity. */
class ReactHost(val activity: MainActivity) {
    init { org.robolectric.Shadows.shadowOf(activity.application).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE") }
    val context = ReactApplicationContext(activity.application).also { it.currentActivity = activity }
    val uiManager = UIManagerModule().also { context.addNativeModule(it) }
    val modules = MinolioPackage().createNativeModules(context).onEach { context.addNativeModule(it) }
    val managers = MinolioPackage().createViewManagers(context)

    /** Creates the view JS names. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> view(name: String): T = managers.first { it.getName() == name }.createView(ThemedReactContext(context)) as T

    inline fun <reified T> module(): T = modules.filterIsInstance<T>().first()

    /** Waits until an event named name reaches JS, and gives its payload. */
    fun event(name: String): Any? {
        Host.waitFor { context.emittedEvents.any { it.first == name } }
        return context.emittedEvents.last { it.first == name }.second
    }
}

/** A promise as JS holds it: what it resolved to, or "rejected: code message". */
class Answer : Promise {
    var settled = false
    var value: Any? = null
    override fun resolve(value: Any?) { this.value = value; settled = true }
    override fun reject(code: String?, message: String?) = resolve("rejected: $code $message")
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(code: String?) = reject(code, null)
    override fun reject(throwable: Throwable) = reject(null, throwable.message)

    /** Waits for the answer. */
    fun get(): Any? { Host.waitFor { settled }; return value }
}
