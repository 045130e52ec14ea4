/*
 * Forgot-password outcome: success, or an error carrying a message.
 */
package com.minolio.ecommerce.gemini.networking.forgotPassword

abstract class ForgotPasswordResponse {
    object Success : ForgotPasswordResponse()
    data class Error(val error: String) : ForgotPasswordResponse()
}
