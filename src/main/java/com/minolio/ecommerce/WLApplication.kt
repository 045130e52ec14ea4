/*
 * Builds the site's root URL from a bundled string at start-up and keeps it in a shared field.
 */
package com.minolio.ecommerce

import android.app.Application

class WLApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        defaultURL = "https://" + getString(R.string.base_url)
    }

    companion object {
        /** The site's root URL, from R.string.base_url. */
        var defaultURL: String = ""
    }
}
