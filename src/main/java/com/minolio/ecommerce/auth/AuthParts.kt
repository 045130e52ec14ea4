package com.minolio.ecommerce.auth

import com.minolio.ecommerce.gravity.missinginformation.MissingInformationViewType

/** The account a social provider signed in. */
data class GeminiAccount(val email: String?, val name: String?)

/** Request codes of the social sign-in activities. */
sealed class Authenticator(val requestCode: Int) {
    object Google : Authenticator(9001)
    object Facebook : Authenticator(64206)
}

/** What the missing-information screen needs from the social login that asked for it. */
object MissingInformationManager {
    var socialAuthenticationsTokenString: String = ""
    var missingInfoSocialPlatformProvider: String = ""
    var missingInformationViewType: MissingInformationViewType? = null
}
