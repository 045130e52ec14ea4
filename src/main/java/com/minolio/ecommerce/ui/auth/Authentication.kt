package com.minolio.ecommerce.ui.auth

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.MainActivity
import com.minolio.ecommerce.auth.WebViewAuthenticationActivity

/** Opens the web login on url; the token comes back by the SET_LOGIN_TOKEN broadcast. */
fun authenticateUserViaWeb(activity: AppCompatActivity, url: String, returnUrl: String?) {
    activity.startActivity(Intent(activity, WebViewAuthenticationActivity::class.java).apply {
        putExtra("WEB_VIEW_URL", url)
        putExtra("COOKIE_NAME", "user_id_V6")
        returnUrl?.let { putExtra("RETURN_URL", it) }
    })
}

/** Opens the native login screens (React Native, in MainActivity). */
fun authenticateUserNatively(activity: AppCompatActivity, url: String, returnUrl: String?) {
    activity.startActivity(Intent(activity, MainActivity::class.java).apply {
        putExtra("WEB_VIEW_URL", url)
        returnUrl?.let { putExtra("RETURN_URL", it) }
    })
}
