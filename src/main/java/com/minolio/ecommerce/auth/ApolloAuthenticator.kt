/*
 * Provides a thin layer over a shared GraphQL client fetched from HorizonAPI. Each method forwards
 * to the client's matching call and passes the completion callback through, so results always
 * arrive asynchronously through callbacks.
 */
package com.minolio.ecommerce.auth

import android.app.Activity
import com.apollographql.apollo.api.Input
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import com.minolio.ecommerce.networking.HorizonAPI

class ApolloAuthenticator(
    val activity: Activity
) {

    /**
     * Fetched once at construction and keyed by the application context rather than the activity.
     */
    private val client: GeminiApolloClient = HorizonAPI.getInstance(activity.applicationContext).client

    /**
     * The client receives this activity parameter, not the one passed to the constructor.
     */
    fun login(
        email: String,
        password: String,
        alternateAuthEnabled: Boolean,
        activity: Activity,
        completion: (AuthenticationResponse) -> Unit
    ) {
        client.login(email, password, alternateAuthEnabled, activity, completion)
    }

    fun register(
        email: String,
        password: String,
        fullName: String,
        marketingConsent: String?,
        phoneNumber: String,
        referralCode: String,
        loyaltyOptIn: Input<Boolean>,
        activity: Activity,
        completion: (AuthenticationResponse) -> Unit
    ) {
        client.register(
            email,
            password,
            fullName,
            marketingConsent.orEmpty(),
            phoneNumber,
            referralCode,
            loyaltyOptIn,
            activity,
            completion
        )
    }

    fun forgotPassword(email: String, activity: Activity, completion: (ForgotPasswordResponse) -> Unit) {
        client.forgotPassword(email, activity, completion)
    }

    fun submitMissingInformation(
        token: String,
        missingInformation: SocialLoginMissingInformation,
        completion: (AuthenticationResponse) -> Unit
    ) {
        client.sendSocialLoginMissingInformation(token, missingInformation, completion)
    }

    fun getSocialLoginProviders(completion: (SocialLoginProvidersResponse) -> Unit) {
        // The wrapping lambda only calls completion, so it behaves the same as passing completion
        // directly.
        client.getSocialLoginProviders { response ->
            completion(response)
        }
    }

    fun getRegisterForm(completion: (RegisterFormResponse) -> Unit) {
        client.getRegisterForm(completion)
    }
}
