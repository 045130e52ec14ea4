/*
 * Bridges the Play Integrity API to React Native and hands tokens to JavaScript through promises.
 * Failures are reported by resolving false or null, never by rejecting. generateToken makes a
 * one-off classic request whose nonce is built from the site key. The standard flow has a required
 * order. First, prepareStandardIntegrityToken must succeed, which stores a token provider in a
 * field. After that, generateStandardToken reuses the stored provider for every request-hash
 * token.
 */
package com.minolio.ecommerce.attestationModule

import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager

class AttestationModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    
    // Store the StandardIntegrityTokenProvider for reuse
    private var standardIntegrityTokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null

    

    /**
     * JavaScript finds the module under this returned name, so renaming it breaks the calls on
     * that side.
     */
    override fun getName(): String {
        return "AttestationModule"
    }


    @ReactMethod
    fun generateToken(siteKey: String, promise: Promise) {
        if (reactApplicationContext.currentActivity == null || reactApplicationContext.currentActivity!!.resources == null) {
            promise.resolve(null)
            return
        }

        // The site key's bytes are Base64-encoded with the URL-safe alphabet, which uses - and _
        // in place of + and /, with no line break. The result is sent as the request nonce.
        val encodedSiteKey = Base64.encodeToString(siteKey.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)

        val integrityManager = IntegrityManagerFactory.create(reactApplicationContext.applicationContext)
        val integrityTokenResponseTask = integrityManager.requestIntegrityToken(
            IntegrityTokenRequest.builder()
                .setNonce(encodedSiteKey)
                .build()
        )

        // The listeners run asynchronously once the task completes, so the method returns before
        // the promise settles.
        integrityTokenResponseTask.addOnSuccessListener { response ->
            promise.resolve(response.token())

        }
        integrityTokenResponseTask.addOnFailureListener {
            // Resolving null rather than rejecting means the JavaScript caller must treat null as
            // "no token".
            promise.resolve(null)
        }
    }

    /**
     * Prepares the Standard Integrity token provider with the cloud project number.
     * Resolves true on success and false on failure.
     */
    @ReactMethod
    fun prepareStandardIntegrityToken(cloudProjectNumber: String, promise: Promise) {
        try {
            // toLongOrNull maps non-numeric or out-of-range text to null. For example, "12a"
            // resolves false without reaching the API.
            val projectNumber = cloudProjectNumber.toLongOrNull()
            if (projectNumber == null) {
                Log.e("AttestationModule", "Invalid cloud project number: $cloudProjectNumber")
                promise.resolve(false)
                return
            }

           val integrityManager =  IntegrityManagerFactory.createStandard(reactApplicationContext.applicationContext)

            val prepareIntegrityTokenRequest = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(projectNumber)
                .build()

            val integrityTokenProviderTask = integrityManager
                .prepareIntegrityToken(prepareIntegrityTokenRequest)

            integrityTokenProviderTask
                .addOnSuccessListener { tokenProvider ->
                    standardIntegrityTokenProvider = tokenProvider
                    promise.resolve(true)
                }
                .addOnFailureListener { e ->
                    Log.e("AttestationModule", "Failed to prepare Standard Integrity token: $e")
                    promise.resolve(false)
                }
        } catch (e: Exception) {
            Log.e("AttestationModule", "Exception preparing Standard Integrity token: $e")
            promise.resolve( false)
        }
    }

    @ReactMethod
    fun generateStandardToken(requestHash: String, promise: Promise) {
        try {
            // Copying the field into a local means the null check and the request both use the
            // same provider, even if a later prepare reassigns the field.
            val provider = standardIntegrityTokenProvider
            if (provider == null) {
                Log.e("AttestationModule", "Standard Integrity token provider not prepared - call prepareStandardIntegrityToken first")
                promise.resolve(null)
                return
            }

            // The hash is passed through unchanged, so the token is bound to exactly this string.
            val tokenRequest = StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                .setRequestHash(requestHash)
                .build()

            val request = provider.request(tokenRequest)

            request
                .addOnSuccessListener { response ->
                    promise.resolve(response.token())
                }
                .addOnFailureListener { e ->
                    Log.e("AttestationModule", "Failed to generate Standard Integrity token: $e")
                    promise.resolve(null)
                }
        } catch (e: Exception) {
            Log.e("AttestationModule", "Exception generating Standard Integrity token: $e")
            promise.resolve(null)
        }
    }
}
