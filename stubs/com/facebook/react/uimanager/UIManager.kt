/* Stand-in for React Native's view managers and UI manager: views are created and found by tag. */
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(reactApplicationContext: ReactApplicationContext) :
    ReactContext(reactApplicationContext.currentActivity ?: reactApplicationContext) {
    init { currentActivity = reactApplicationContext.currentActivity }
}

abstract class SimpleViewManager<T : View> {
    abstract fun getName(): String
    protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

    /** What the host calls to create a view for JS. */
    fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)
}

class UIManagerModule : NativeModule {
    private val views = mutableMapOf<Int, View>()
    override fun getName() = "UIManager"
    fun addView(tag: Int, view: View) { views[tag] = view }
    fun resolveView(tag: Int): View? = views[tag]
}
