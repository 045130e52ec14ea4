/*
 * Keeps one process-wide API client. getInstance creates the holder on the first call, under a
 * lock, and returns that same holder afterwards, ignoring later contexts.
 */
package com.minolio.ecommerce.networking

import android.content.Context
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient

/** Holds the app's one API client, on R.string.api_url. */
class HorizonAPI private constructor(context: Context) {
    lateinit var client: GeminiApolloClient
        private set

    init { setClient(context) }

    fun setClient(context: Context) {
        // Only the first call sets client, so later calls keep it. The application context keeps
        // an activity from being held.
        if (!::client.isInitialized) client = GeminiApolloClient(context.applicationContext, context.getString(R.string.api_url))
    }

    companion object {
        private var instance: HorizonAPI? = null

        @Synchronized
        fun getInstance(context: Context): HorizonAPI = instance ?: HorizonAPI(context).also { instance = it }
    }
}
