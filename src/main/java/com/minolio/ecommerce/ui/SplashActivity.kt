/*
 * Shows a splash screen tinted by brand, then hands off to the main bottom-navigation screen. In
 * onResume it starts site-properties and social-login-provider requests, whose results are not
 * waited for. It then fetches and activates Firebase Remote Config. When that task finishes, the
 * activity closes itself and opens BottomNavigationActivity with a fade.
 */
package com.minolio.ecommerce.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.auth.ApolloAuthenticator
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class SplashActivity : AppCompatActivity() {

    private lateinit var rlBackground: RelativeLayout
    private lateinit var imgAppLogo: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        // These lookups must come after setContentView, because the views exist only once the
        // layout is inflated.
        rlBackground = findViewById(R.id.rl_background)
        imgAppLogo = findViewById(R.id.app_logo)

        // Brand-specific system bar and background colours
        if ("myprotein" == "zavvi") {
            // The status bar, navigation bar and root background share one colour, so the splash
            // appears as a single solid screen.
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.BLACK
            rlBackground.setBackgroundColor(Color.BLACK)
        } else if ("myprotein" == "exante") {
            window.statusBarColor = ContextCompat.getColor(this, R.color.brand)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.brand)
            rlBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.brand))
        } else if ("myprotein" == "probikekit") {
            window.statusBarColor = ContextCompat.getColor(this, R.color.brand)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.brand)
            rlBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.brand))

        }

    }

    override fun onResume() {
        super.onResume()

        // The client can be null; run is then skipped and no site-properties request is made.
        val client: GeminiApolloClient? = HorizonAPI
            .getInstance(applicationContext).client
        client?.run {
            getSiteProperties { }
        }
        // Both callbacks are empty, so navigation never depends on these requests.
        ApolloAuthenticator(this)
            .getSocialLoginProviders { }

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // The complete listener fires on success and on failure alike, so a failed fetch still
        // leads into the app.
        firebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener { _ ->
                val intent = Intent(this@SplashActivity, BottomNavigationActivity::class.java)
                // Finishing the splash removes it from the back stack, so Back from the next
                // screen does not return here.
                finish()
                startActivity(intent)
                // This swaps the default transition for a fade, and it takes effect here because
                // it directly follows startActivity.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
    }

    companion object {
        private const val DELAY = 300L
    }
}
