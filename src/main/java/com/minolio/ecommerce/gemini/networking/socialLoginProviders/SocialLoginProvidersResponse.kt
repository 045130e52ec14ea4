/*
 * The social login providers the API offers, identified by code, or else an error message.
 */
package com.minolio.ecommerce.gemini.networking.socialLoginProviders

data class SocialLoginProvider(val code: String)

abstract class SocialLoginProvidersResponse {
    data class Success(val providers: List<SocialLoginProvider>) : SocialLoginProvidersResponse()
    data class Error(val message: String) : SocialLoginProvidersResponse()
}
