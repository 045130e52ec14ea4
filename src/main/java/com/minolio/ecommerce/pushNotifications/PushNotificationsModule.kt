/*
 * Connects push notification registration between React Native and the backend client.
 * sendPushNotificationState configures the shared HorizonAPI client and checks for a current
 * activity. It then sends the stored device UUID, token, subscription id and system notification
 * setting on a background coroutine, and saves the returned UUID in private preferences.
 * getPushNotificationState passes its token, this module and the promise to
 * fetchPushNotificationState on a background coroutine.
 */
package com.minolio.ecommerce.pushNotifications

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.minolio.ecommerce.gemini.networking.pushNotifications.PushNotificationResponse
import com.minolio.ecommerce.gemini.networking.type.PushTokenType
import com.minolio.ecommerce.networking.HorizonAPI

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@OptIn(DelicateCoroutinesApi::class)
class PushNotificationsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        const val DEVICE_UUID = "DeviceUuid"
        const val TOKEN_TYPE = "FIREBASE"
        /**
         * Shared by every instance; written only by setSubscriptionToken's callback and read
         * through subscriptionToken.
         */
        var pushToken: String? = null
    }

    /**
     * Private file holding the device UUID under DEVICE_UUID; it reads as null before the first
     * successful sign-up or saveDeviceUuid call.
     */
    val storage = reactApplicationContext.getSharedPreferences("pushPrefs", Context.MODE_PRIVATE)

    @ReactMethod
    fun sendPushNotificationState(
        auth: String?,
        oneSignalPushToken: String?,
        oneSignalSubscriptionId: String?,
        promise: Promise
    ) {
        val horizonAPI = HorizonAPI.getInstance(reactApplicationContext)
        // Client setup and authorization happen before the activity check, so they also run when
        // the call is then rejected.
        horizonAPI.setClient(context = reactApplicationContext)
        if (auth != null) horizonAPI.client.setAuthorization(auth)
        // Read once before launch, so the coroutine uses the same activity that passed the null
        // check.
        val activity = currentActivity
        if (activity == null) {
            promise.reject(Throwable("Activity is null"))
            return
        }

        GlobalScope.launch(Dispatchers.Default) {

            // Both the token and the subscription id are required, while deviceUuid may still be
            // null on a first registration and is sent as it is.
            if (oneSignalPushToken != null && oneSignalSubscriptionId != null) {
                horizonAPI.client.signUpForPushNotifications(
                    deviceUuid = deviceUuid,
                    pushToken = oneSignalPushToken,
                    subscriptionId = oneSignalSubscriptionId,
                    pushTokenType = PushTokenType.FIREBASE,
                    subscribed = isSubscribed,
                    activity = activity
                ) { result ->
                    when (result) {
                        is PushNotificationResponse.Success -> {
                            storage.edit().putString(DEVICE_UUID, result.deviceUuid).apply()
                            // The promise resolves with the server's UUID. An error result rejects
                            // with its description, and any other result rejects with an empty
                            // Throwable.
                            promise.resolve(result.deviceUuid)
                        }

                        is PushNotificationResponse.Error -> promise.reject(Throwable(result.description))
                        else -> promise.reject(Throwable())
                    }
                }
            } else promise.reject(Throwable("No push token or subscription id"))
        }
    }

    @ReactMethod
    fun getPushNotificationState(
        oneSignalPushToken: String?,
        promise: Promise
    ) {
        // This method does not settle the promise; it is handed on as it is.
        GlobalScope.launch(Dispatchers.Default) {
            fetchPushNotificationState(oneSignalPushToken, this@PushNotificationsModule, promise)
        }
    }

    /**
     * apply writes asynchronously, so deviceUuid sees the value at once from memory while the
     * write to disk may finish later.
     */
    fun saveDeviceUuid(deviceUuid: String) {
        val editor = storage.edit()
        editor.putString(DEVICE_UUID, deviceUuid)
        editor.apply()
    }

    internal val deviceUuid: String?
        get() {
            return storage.getString(DEVICE_UUID, null)
        }

    private fun setSubscriptionToken() {
        // The token arrives later through the listener, so pushToken stays as it was until the
        // task completes.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // On failure the previous pushToken is kept.
                Log.w(PushNotificationsModule::class.java.simpleName, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }
            pushToken = task.result
        })
    }
    /**
     * Read from the system at each access, so it follows the user's current notification setting
     * rather than a stored value.
     */
    internal val isSubscribed: Boolean
        get() = NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled()

    private val subscriptionToken: String?
        get() = pushToken
    override fun getName(): String {
        return "PushNotificationsModule"
    }
}
