/*
 * Hosts the React Native screens and forwards each activity result to whichever social
 * authenticators have been assigned to it.
 */
package com.minolio.ecommerce

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.auth.FacebookAuthenticator
import com.minolio.ecommerce.auth.GoogleAuthenticator

/** The React Native host: its screens' social sign-ins get their activity results here. */
class MainActivity : AppCompatActivity() {
    var facebookAuthenticator: FacebookAuthenticator? = null
    var googleAuthenticator: GoogleAuthenticator? = null

    @Deprecated("Forwarded to the social authenticators")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both providers get every result, whatever its request code, and a provider left null is
        // skipped.
        facebookAuthenticator?.onActivityResult(requestCode, resultCode, data)
        googleAuthenticator?.onActivityResult(requestCode, resultCode, data)
    }
}
