/*
 * Supplies React Native with the app's native modules and sign-in view managers. Each call builds
 * new instances from the given ReactApplicationContext.
 */
package com.minolio.ecommerce

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.minolio.ecommerce.attestationModule.AttestationModule
import com.minolio.ecommerce.auth.RNTLoginViewManager
import com.minolio.ecommerce.auth.RNTMissingInformationViewManager
import com.minolio.ecommerce.auth.RNTRegisterViewManager
import com.minolio.ecommerce.experiments.ExperimentsModule
import com.minolio.ecommerce.intentHandler.IntentHandlerModule
import com.minolio.ecommerce.pushNotifications.PushNotificationsModule
import com.minolio.ecommerce.renderTimeTracker.RenderTimeTrackerModule

/** The app's native modules and views for the React Native screens. */
class MinolioPackage : ReactPackage {
    /**
     * Only the modules listed here are registered by this package, so a new module must be added
     * to this list before JS can reach it.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        AttestationModule(reactContext), ExperimentsModule(reactContext), IntentHandlerModule(reactContext),
        PushNotificationsModule(reactContext), RenderTimeTrackerModule(reactContext)
    )

    /**
     * The three native sign-in views that the JS side can render as components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<*>> = listOf(
        RNTLoginViewManager(reactContext), RNTRegisterViewManager(reactContext), RNTMissingInformationViewManager(reactContext)
    )
}
