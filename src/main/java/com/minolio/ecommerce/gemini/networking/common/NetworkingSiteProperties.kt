/*
 * Looks up site texts by key. It first checks a map of remote properties set after loading, then
 * the app's string resources, and otherwise returns the key itself. One process-wide instance is
 * created on first request. getMessage maps each authentication error to a bundled string id and
 * reads that resource directly, skipping the remote map.
 */
package com.minolio.ecommerce.gemini.networking.common

import android.content.Context
import com.minolio.ecommerce.gemini.networking.R
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError

/**
 * The site's texts: a property from the API when it has been loaded, else the bundled string
 * whose name is the key with dots as underscores, else the key itself.
 */
class NetworkingSiteProperties private constructor(private val context: Context, private val client: GeminiApolloClient) {
    /**
     * Empty until setRemoteSiteProperties is called, so earlier lookups come from resources or the
     * key.
     */
    private var remoteSiteProperties: Map<String, String> = emptyMap()

    fun setRemoteSiteProperties(properties: Map<String, String>) { remoteSiteProperties = properties }

    fun getString(key: String): String {
        // Exact, case-sensitive key match.
        remoteSiteProperties[key]?.let { return it }
        // For example, the key "account.login.title" looks up R.string.account_login_title.
        // getIdentifier returns 0 when no such string exists, and the key is returned instead.
        val id = context.resources.getIdentifier(key.replace('.', '_'), "string", context.packageName)
        return if (id != 0) context.getString(id) else key
    }

    fun getString(id: Int): String = context.getString(id)

    companion object {
        private var instance: NetworkingSiteProperties? = null

        // The first caller's context and client are kept, and later arguments are ignored. Only
        // the application context is stored, so no activity is held.
        @Synchronized
        fun getInstance(context: Context, client: GeminiApolloClient): NetworkingSiteProperties =
            instance ?: NetworkingSiteProperties(context.applicationContext, client).also { instance = it }
    }
}

/** The text shown for an authentication error. */
fun getMessage(error: AuthenticationError, properties: NetworkingSiteProperties): String = properties.getString(
    when (error) {
        // The when is exhaustive over the enum, so a new AuthenticationError constant will not
        // compile here until it is mapped.
        AuthenticationError.FAILED_LOGIN -> R.string.account_login_error_failed_login
        AuthenticationError.ACCOUNT_LOCKED -> R.string.account_login_error_account_locked
        AuthenticationError.ACCOUNT_NOT_FOUND -> R.string.account_login_error_account_not_found
        AuthenticationError.INCORRECT_PASSWORD -> R.string.account_login_error_incorrect_password
        AuthenticationError.INVALID_DATA -> R.string.account_login_error_invalid_data
        AuthenticationError.OK_REQUIRES_RESET_PASSWORD -> R.string.account_login_error_ok_requires_reset_password
        AuthenticationError.PENDING_ACTION -> R.string.account_login_error_pending_action
        AuthenticationError.EMAIL_IN_USE -> R.string.errors_account_emailinuse
        AuthenticationError.MISSING_INFORMATION -> R.string.account_login_socialloginerror_unknown_message
        AuthenticationError.UNKNOWN__ -> R.string.errors_general_unknown
    }
)
