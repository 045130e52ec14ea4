package com.minolio.ecommerce.pushNotifications

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

/**
 * Resolves the device's push state: its stored device id, whether notifications are allowed and
 * the token asked about.
 */
internal fun fetchPushNotificationState(token: String?, module: PushNotificationsModule, promise: Promise) {
    promise.resolve(Arguments.createMap().apply {
        putString("deviceUuid", module.deviceUuid)
        putBoolean("subscribed", module.isSubscribed)
        putString("pushToken", token)
    })
}
