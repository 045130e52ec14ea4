/*
 * GraphQL enum and input types used by the API client: authentication errors, push token kinds,
 * and the optional fields a social login sends as missing information.
 */
package com.minolio.ecommerce.gemini.networking.type

import com.apollographql.apollo.api.Input

enum class AuthenticationError {
    FAILED_LOGIN, ACCOUNT_LOCKED, ACCOUNT_NOT_FOUND, INCORRECT_PASSWORD, INVALID_DATA,
    OK_REQUIRES_RESET_PASSWORD, PENDING_ACTION, EMAIL_IN_USE, MISSING_INFORMATION, UNKNOWN__;

    companion object {
        /**
         * Matches the constant name exactly, case-sensitively. Null, empty or unknown text gives
         * UNKNOWN__; for example, "locked" gives UNKNOWN__ while "ACCOUNT_LOCKED" matches.
         */
        fun safeValueOf(rawValue: String?): AuthenticationError = values().firstOrNull { it.name == rawValue } ?: UNKNOWN__
    }
}

enum class PushTokenType(val rawValue: String) { FIREBASE("FIREBASE") }

/**
 * Every field defaults to absent, and the client leaves absent fields out of the request.
 */
data class SocialLoginMissingInformation(
    val email: Input<String> = Input.absent(),
    val lastName: Input<String> = Input.absent(),
    val loyaltyOptedIn: Input<Boolean> = Input.absent(),
    val marketingOptedIn: Input<String> = Input.absent(),
    val phoneNumber: Input<String> = Input.absent(),
    val referralCode: Input<String> = Input.absent()
)
