/*
 * Builds the site addresses the app opens by joining WLApplication.defaultURL with fixed or
 * locale-chosen route strings. The companion object holds the route constants and the getters that
 * pick a route from the device's language_COUNTRY code. Url turns each route into a full address
 * through WLCommons, and first splits multi-segment routes on "/". Most Url members are getters,
 * so each read rebuilds the address from the current defaultURL and locale. Url also holds the two
 * checks that recognise social login return addresses.
 */
package com.minolio.ecommerce

import com.minolio.ecommerce.ui.common.WLCommons
import java.util.Locale

class Config {
    companion object {
        private var blogRouteValue: String = ""
        private var featureRouteValue: String = ""
        private var exploreRouteValue: String = ""

        const val brandName: String = "MyProtein"
        const val accountRoute: String = "accountHome.account"
        const val contactUsRoute: String = "info/contact-us.list"
        const val helpCenterRoute: String = "help-centre.list"
        const val wishListRoute: String = "wishlists.account"
        const val checkoutStartRoute: String = "checkoutStart.account"
        const val elysiumFontName = "oswaldregular"

        // Route is chosen by the device locale ("language_COUNTRY")
        fun getBlogRoute(): String {
            // The code is built from the default locale on every call, so a locale change while
            // the app runs alters the route on the next read.
            val langCode =  "${Locale.getDefault().language}_${Locale.getDefault().country}"

            // Locale.ENGLISH prints as "en", so the first branch matches en_AU, en_IN and ru_RU. A
            // device set to en_GB gets "thezone/recipe/", and an unlisted pair such as de_DE falls
            // through to "thezone".
            return when(langCode) {
                "${Locale.ENGLISH}_AU", "${Locale.ENGLISH}_IN", "ru_RU" -> "blog"

                "en_GB" -> "thezone/recipe/"

                "en_IE" -> "blog/recipe/"

                "pt_PT" -> "thezone/receitas-saudaveis/"

                else -> "thezone"
            }
        }

        private fun setBlogRoute(route: String){
            blogRouteValue = route
        }

        fun getFeatureRoute(): String {
            val langCode =  "${Locale.getDefault().language}_${Locale.getDefault().country}"
            // Only ko_KR and pt_PT get their own routes. The pt_PT value starts and ends with "/",
            // so splitting it later gives an empty first and last segment.
            return when(langCode) {
                "ko_KR" -> "voucher-codes.list"

                "pt_PT" -> "/thezone/treino/"

                else -> "nutrition-training-guides.list"
            }
        }

        private fun setFeatureRoute(route: String){
            featureRouteValue = route
        }

        private fun setExploreRoute(route: String){
            exploreRouteValue = route
        }

        /**
         * Unlike the blog and feature routes, this one does not depend on the locale.
         */
        fun getExploreRoute(): String {
            return "app-content.list"
        }
        /**
         * This is a public var that other code can replace. clothingFeatured reads it again on
         * each access.
         */
        var clothingFeatureRoute: String = "/clothing/new-in.list"
    }

    /**
     * Each address here is defaultURL plus a route, added by the WLCommons helpers.
     */
    object Url {

        private var accountValue: String = ""
        private var contactUsValue: String = ""
        private var helpValue: String = ""
        private var landingValue: String = ""
        private var landingWithSlashValue: String = ""
        private var blogValue: String = ""
        private var loginValue: String = ""
        private var signUpValue: String = ""
        private var featuredValue: String = ""
        private var exploreValue: String = ""
        private var clothingFeaturedValue: String = ""
        private var logoutValue: String = ""
        private var shopValue: String = ""

        val account: String
            get() = WLCommons.appendPath(WLApplication.defaultURL, accountRoute)

        /**
         * This is an initialised property, not a getter. It is computed once when Url is first
         * used and keeps the defaultURL of that moment, while its neighbours recompute on each
         * read.
         */
        val wishList: String = WLCommons.appendPath(WLApplication.defaultURL, wishListRoute)

        val contactUs: String
            get() = WLCommons.appendPath(WLApplication.defaultURL, contactUsRoute)

        val help: String
            get() = WLCommons.appendPath(WLApplication.defaultURL, helpCenterRoute)

        val landing: String
            get() = WLApplication.defaultURL

        val landingWithSlash : String
            get() = landing + "/"

        val blog: String
            get() {
                // For en_GB the route splits into ["thezone", "recipe", ""], and that list is
                // handed to appendMultipleUrlPaths.
                return WLCommons.appendMultipleUrlPaths(WLApplication.defaultURL, getBlogRoute().split("/"))
            }

        val login: String
            get() = WLCommons.appendPath(WLCommons.removeQueryParams(WLApplication.defaultURL), "login.jsp")

        val signUp: String
            get() = WLCommons.appendPath(WLApplication.defaultURL, "accountCreate.account")

        val featured: String
            get() = WLCommons.appendMultipleUrlPaths(WLApplication.defaultURL, getFeatureRoute().split("/"))

        val explore: String
            get() = WLCommons.appendMultipleUrlPaths(WLApplication.defaultURL, getExploreRoute().split("/"))

        val clothingFeatured: String
            get() = WLCommons.appendMultipleUrlPaths(WLApplication.defaultURL, clothingFeatureRoute.split("/"))

        val logout: String
            get() {
                // Logout is the authentication path with forget=true added as a query parameter by
                // appendParameter.
                val logoutPath = WLCommons.appendPath(WLApplication.defaultURL, "elysiumAuthentication.login")
                return WLCommons.appendParameter(logoutPath, "forget", "true")
            }

        val shop: String
            get() = WLApplication.defaultURL

        const val REDIRECT_URI_PARAM = "redirect_uri"

        const val RETURN_TO_PARAM = "returnTo"

        fun isFacebookSocialLoginReturnUrl(returnURL: String, requestedURL: String): Boolean {
            // A match is either the site root with "/#_=_" appended, or the exact requested
            // address with "#_=_" appended.
            return returnURL == WLApplication.defaultURL + "/#_=_" || returnURL == requestedURL + "#_=_"
        }

        fun isGoogleSocialLoginRedirectUrl(returnURL: String, requestedURL: String): Boolean {
            // This is the same two-way check as above, but with a bare "#" fragment.
            return returnURL == WLApplication.defaultURL + "/#" || returnURL == requestedURL + "#"
        }
    }
}
