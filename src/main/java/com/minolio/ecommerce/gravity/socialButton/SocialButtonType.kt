/*
 * Names the social login providers. fromValue matches case-insensitively, so "GOOGLE" gives
 * Google, and an unknown value or null gives null.
 */
package com.minolio.ecommerce.gravity.socialButton

enum class SocialButtonType(val value: String) {
    Facebook("facebook"), Google("google");

    companion object {
        fun fromValue(value: String?): SocialButtonType? = values().firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}
