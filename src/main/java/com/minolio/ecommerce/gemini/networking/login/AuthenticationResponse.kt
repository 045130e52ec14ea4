package com.minolio.ecommerce.gemini.networking.login

import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError

abstract class AuthenticationResponse {
    data class Success(val token: String, val hashedEmail: String?) : AuthenticationResponse()
    data class Error(val error: AuthenticationError, val errorMessage: String? = null) : AuthenticationResponse()
    /** A social login that lacks fields: the form to fill and the token to send it with. */
    data class MissingInformation(
        val form: RegisterFormResponse,
        val socialLoginToken: String?,
        val errorMessage: String?,
        val error: AuthenticationError = AuthenticationError.MISSING_INFORMATION
    ) : AuthenticationResponse()
}
