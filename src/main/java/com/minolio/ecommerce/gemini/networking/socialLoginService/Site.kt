package com.minolio.ecommerce.gemini.networking.socialLoginService

/** What a social login sends: the site and the provider's auth code. */
data class Site(
    val siteCode: String,
    val siteId: Int,
    val language: Int,
    val loginType: String,
    val serverAuthCode: String?
)
