/*
 * Site properties from the API as key and value pairs, where either may be null, or else an error
 * message.
 */
package com.minolio.ecommerce.gemini.networking.siteProperties

data class SiteProperty(val key: String?, val value: String?)

abstract class SitePropertiesResponse {
    data class Success(val siteProperties: List<SiteProperty>) : SitePropertiesResponse()
    data class Error(val message: String) : SitePropertiesResponse()
}
