/*
 * Measures, with a Firebase Performance trace, the time from a JavaScript start call until a React
 * view draws a frame, and reports the outcome to JavaScript through a promise. startTracking must
 * run first: it settles any earlier run as stale and starts a new trace. recordRenderCompletion
 * then resolves the view by its tag on the main thread and waits either for the next frame or for
 * a pre-draw followed by a frame. handleFrameCallbackLogic stops the trace and resolves the
 * promise only if the trace name still matches the one it was scheduled for. All runs share one
 * set of fields, so only one trace is live at a time, and cleanupCurrentTrace resets them.
 */
package com.minolio.ecommerce.renderTimeTracker

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewTreeObserver

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.UIManagerModule
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

class RenderTimeTrackerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return MODULE_NAME
    }

    // EventEmitter methods (required by RN)
    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN event listener
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN event listener
    }

    /**
     * Per-run state: startTracking replaces it and cleanup clears it, so at most one trace and one
     * pending promise exist at a time.
     */
    private var currentTrace: Trace? = null
    private var currentPromise: Promise? = null

    /**
     * Deferred callbacks compare their captured name against this field to learn whether a newer
     * run or a cleanup has superseded them.
     */
    internal var currentTraceName: String? = null
    private var currentNativeStartTimeMs: Long? = null
    private var currentTrackedView: View? = null
    /**
     * Compared by reference, so a listener only acts, or clears the field, when it is still the
     * registered one.
     */
    internal var currentListener: ViewTreeObserver.OnPreDrawListener? = null

    @ReactMethod
    fun startTracking(traceName: String, screenName: String) {
        // Rejects any pending promise from the previous run with StaleTrace and posts removal of
        // its listener before the fields are overwritten.
        cleanupCurrentTrace(removeListener = true, errorCode = "StaleTrace", errorMessage = "New trace started: $traceName")

        currentTraceName = traceName
        // Duration is later taken as completion time minus this value, both in wall-clock
        // milliseconds.
        currentNativeStartTimeMs = System.currentTimeMillis() // Native start time

        currentTrace = FirebasePerformance.getInstance().newTrace(traceName)
        currentTrace?.putAttribute("pageType", screenName)
        currentTrace?.start()

        println("[RenderTracker Native KOTLIN] Started tracking for: $traceName")
    }

    @ReactMethod
    fun recordRenderCompletion(traceName: String, reactTag: Int, promise: Promise) {
        // No shared state is touched on this path; for example, after startTracking("b") replaces
        // "a", a call for "a" is rejected here.
        if (currentTrace == null || traceName != currentTraceName) {
            println("[RenderTracker Native KOTLIN] Received record completion for stale/inactive trace: $traceName")
            promise.reject("StaleTrace", "This trace ($traceName) is no longer active")
            return
        }

        // Stored so the later main-thread and frame callbacks can settle it; a later call for the
        // same trace replaces it.
        currentPromise = promise // Store the native promise

        val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
        if (uiManager == null) {
            resolvePromise(false, "UIManagerError", "UIManager is not available")
            // resolvePromise has already cleared the promise, so this cleanup only stops the trace
            // and clears the fields.
            cleanupCurrentTrace(removeListener = false, errorCode = null, errorMessage = null) // Cleanup resources, promise already rejected
            return
        }

        // View lookup and observer access run on the main thread, so the trace is checked again
        // here because a new startTracking may have run in between.
        Handler(Looper.getMainLooper()).post {
            try {
                if (currentTrace == null || traceName != currentTraceName) {
                    promise.reject("StaleTrace", "Trace became stale before view resolution: $traceName")
                    return@post
                }

                val view: View? = uiManager.resolveView(reactTag)

                if (view == null) {
                    resolvePromise(false, "ViewNotFound", "Could not resolve view for tag: $reactTag")
                    cleanupCurrentTrace(removeListener = false, errorCode = null, errorMessage = null) // promise was rejected
                    return@post
                }

                currentTrackedView = view

                println("[RenderTracker Native KOTLIN] View resolved for: $traceName, attaching listener.")

                val viewTreeObserver = view.viewTreeObserver
                if (!viewTreeObserver.isAlive) {
                    resolvePromise(false, "ObserverNotAlive", "ViewTreeObserver is not alive for: $traceName")
                    cleanupCurrentTrace(removeListener = false, errorCode = null, errorMessage = null) // promise was rejected
                    return@post
                }

                // Captured so the frame callback or listener can later tell whether the run it
                // serves is still current.
                val listenerTraceName = currentTraceName
                if (listenerTraceName == null) {
                    // No active trace left to attach to
                    return@post
                }

                // An attached view with a nonzero size has already been laid out, so the next
                // frame is taken as the draw instead of waiting for a pre-draw.
                if (view.isAttachedToWindow && view.width > 0 && view.height > 0) {
                    println("[RenderTracker Native KOTLIN] View likely already drawn, posting frame callback for: $listenerTraceName")
                    Choreographer.getInstance().postFrameCallback { frameTimeNanos ->
                        handleFrameCallbackLogic(frameTimeNanos, listenerTraceName, promise)
                    }
                } else {
                    // On its first valid pass it removes itself and posts a frame callback, so
                    // timing ends on the frame after the draw pass; returning true never cancels
                    // the draw.
                    val listener = object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {

                            println("[RenderTracker Native KOTLIN] View Tree observer is alive: ${view.viewTreeObserver.isAlive}")
                            // Ensure this is the listener we added
                            if (view.viewTreeObserver.isAlive && currentListener === this && listenerTraceName == currentTraceName) {
                                view.viewTreeObserver.removeOnPreDrawListener(this)
                                currentListener = null
                                println("[RenderTracker Native KOTLIN] onPreDraw fired for: $listenerTraceName. Posting frame callback.")
                                Choreographer.getInstance().postFrameCallback { frameTimeNanos ->
                                    handleFrameCallbackLogic(frameTimeNanos, listenerTraceName, promise)
                                }
                            } else if (currentListener === this) {
                                currentListener = null
                            }
                            return true
                        }
                    }
                    // Set before the listener is added, so the first onPreDraw finds itself as the
                    // current listener.
                    currentListener = listener
                    viewTreeObserver.addOnPreDrawListener(listener)
                }
            } catch (e: Exception) {
                // Any exception rejects the promise with ListenerError; cleanup then stops the
                // trace and posts removal of the listener.
                resolvePromise(false, "ListenerError", "Error processing recordRenderCompletion: ${e.message}")
                // Cleanup resources, promise already rejected.
                cleanupCurrentTrace(removeListener = true, errorCode = null, errorMessage = null)
            }
        }
    }
    /**
     * Ends a run successfully. For example, a start at 1000 ms and a completion at 1350 ms log
     * 350. The method stops the trace and resolves the promise, and cleanup then finds the promise
     * already settled and clears the fields.
     */
    private fun handleDrawCompletion(frameTimeNanos: Long) {
        val completionTimeMs = System.currentTimeMillis() // Native end time (can use frameTimeNanos for hardware time)
        val startTimeMs = currentNativeStartTimeMs
        val traceToStop = currentTrace
        val traceNameToLog = currentTraceName

        if (startTimeMs != null && traceToStop != null && traceNameToLog != null) {
            val durationMs = completionTimeMs - startTimeMs
            println("[RenderTracker Native KOTLIN] Frame Callback triggered completion for $traceNameToLog")
            println("  -> Native Duration (ms): $durationMs")
            traceToStop.stop()
        }
        resolvePromise(success = true, code = null, message = null)
        // Reset state; the promise is already settled
        cleanupCurrentTrace(removeListener = false, errorCode = null, errorMessage = null)
    }
    /**
     * Runs inside frame callbacks. A mismatch means a newer run or a cleanup came in between; the
     * scheduled run's own promise is then rejected with StaleTrace and the current trace is left
     * running.
     */
    internal fun handleFrameCallbackLogic(frameTimeNanos: Long, scheduledTraceName: String, promise: Promise) {
        if (scheduledTraceName == currentTraceName) { // Double check trace hasn't become stale
            handleDrawCompletion(frameTimeNanos) // This will call cleanup and resolve promise
        } else {
            println("[RenderTracker Native KOTLIN] Trace ($scheduledTraceName) became stale before frame callback executed (Current: $currentTraceName).")
            promise.reject("StaleTrace", "Trace ($scheduledTraceName) stale before frame callback")
        }
    }

    /**
     * Central reset: it stops the trace, can post listener removal to the main thread, and rejects
     * any unsettled promise with the given code, or UnknownError when the code is null. Callers
     * that have already settled the promise pass nulls, which then have no effect.
     */
    private fun cleanupCurrentTrace(
        removeListener: Boolean,
        errorCode: String?,
        errorMessage: String?
    ) {
        currentTrace?.stop() // Ensure trace is stopped
        currentTrace = null // Clear current trace object

        // The posted removal uses these locals, so it still targets this run's listener and view
        // after the fields are cleared below.
        val listenerToRemove = currentListener
        val viewToRemoveListenerFrom = currentTrackedView

        if (removeListener && listenerToRemove != null && viewToRemoveListenerFrom != null) {
            Handler(Looper.getMainLooper()).post {
                // The observer may have died before the posted block runs.
                if (viewToRemoveListenerFrom.viewTreeObserver.isAlive) {
                    viewToRemoveListenerFrom.viewTreeObserver.removeOnPreDrawListener(listenerToRemove)
                }
            }
        }

        // Nullify the instance's copy of the listener if it was the one being handled
        if (listenerToRemove === currentListener) { // Check reference equality
            currentListener = null
        }

        resolvePromise(success = false, code = errorCode, message = errorMessage) // Will reject if not success
        currentTraceName = null
        currentNativeStartTimeMs = null
        currentTrackedView = null
    }

    /**
     * Settles each stored promise at most once: the field is nulled afterwards, so later calls do
     * nothing, and a missing code or message falls back to a default.
     */
    private fun resolvePromise(success: Boolean, code: String?, message: String?) {
        currentPromise?.let {
            if (success) {
                it.resolve(null)
            } else {
                it.reject(code ?: "UnknownError", message ?: "An unknown error occurred")
            }
        }
        currentPromise = null // Clear promise after settling
    }

    companion object {
        /**
         * Name under which JavaScript looks up this module.
         */
        const val MODULE_NAME = "RenderTimeTracker"
    }
}
