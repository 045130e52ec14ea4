/*
 * Push sign-up outcome: the device UUID the server returned, or an error description.
 */
package com.minolio.ecommerce.gemini.networking.pushNotifications

abstract class PushNotificationResponse {
    data class Success(val deviceUuid: String) : PushNotificationResponse()
    data class Error(val description: String) : PushNotificationResponse()
}
