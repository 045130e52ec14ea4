/*
 * Backs a React Native register screen with a native RegisterView. createViewInstance builds the
 * view and the email, Facebook and Google authenticators, hands the social ones to MainActivity,
 * loads remote site properties, then wires the social buttons and the sign-up form. Tapping sign
 * up walks the dynamic form's fields, validates them, and either scrolls to the first invalid
 * input or sends the collected values through ApolloAuthenticator.register. Every path ends in
 * handleSuccessfulSignUp, handleRegisterError or handleLoginMissingInformation, which log an
 * analytics Event and then show an error or emit an event to JavaScript. The lateinit fields are
 * set only in createViewInstance, so every other method depends on it having run, and a newer view
 * replaces the references held for an older one.
 */
package com.minolio.ecommerce.auth

import android.graphics.Point
import android.view.View

import com.apollographql.apollo.api.Input
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.minolio.ecommerce.MainActivity
import com.minolio.ecommerce.R
import com.minolio.ecommerce.common.RNTEventEmitter
import com.minolio.ecommerce.common.getNetworkingSitePropertiesString
import com.minolio.ecommerce.common.showWebViewModal
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gemini.networking.common.getMessage
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.confirmable.ConfirmableFormItem
import com.minolio.ecommerce.gravity.marketingconsent.MarketingConsent
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationViewType
import com.minolio.ecommerce.gravity.register.RegisterView
import com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerListener
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerViewState
import com.minolio.ecommerce.networking.HorizonAPI

import unnamed.MessageViewType

class RNTRegisterViewManager(reactApplicationContext: ReactApplicationContext) :
    SimpleViewManager<RegisterView>() {

    /**
     * Returned by getName, so the JavaScript side must use exactly this name to mount the view.
     */
    private val reactComponentName = "RNTRegisterView"

    /**
     * Assigned on each createViewInstance call, so listeners and callbacks always act on the most
     * recently created view.
     */
    private lateinit var registerView: RegisterView
    private lateinit var apolloAuthenticator: ApolloAuthenticator
    private lateinit var networkingSiteProperties: NetworkingSiteProperties
    private lateinit var facebookAuthenticator: FacebookAuthenticator
    private lateinit var googleAuthenticator: GoogleAuthenticator

    /**
     * Captured once when the manager is built; the `!!` throws if React has no current activity at
     * that moment. The site-property lookups, terms links and web view modal all use this
     * activity.
     */
    private val currentActivity = reactApplicationContext.currentActivity!!
    private val eventEmitter = RNTEventEmitter(reactApplicationContext)

    override fun createViewInstance(reactContext: ThemedReactContext): RegisterView {
        // The host activity must be a MainActivity, or the cast throws; the social authenticators
        // are registered on it below.
        val mainActivity = reactContext.currentActivity as MainActivity

        registerView = object : RegisterView(mainActivity) {}
        apolloAuthenticator = ApolloAuthenticator(mainActivity)
        facebookAuthenticator = FacebookAuthenticator(mainActivity)
        googleAuthenticator = GoogleAuthenticator(mainActivity)
        networkingSiteProperties =
            NetworkingSiteProperties.getInstance(mainActivity, HorizonAPI.getInstance(mainActivity).client)

        mainActivity.facebookAuthenticator = facebookAuthenticator
        mainActivity.googleAuthenticator = googleAuthenticator

        HorizonAPI.getInstance(mainActivity).client.getSiteProperties { response ->
            if (response is SitePropertiesResponse.Success) {
                // Keeps only properties whose key and value are both non-null; toMap keeps the
                // last value for a repeated key, so [(a,1),(null,2),(a,3)] becomes {a=3}. A
                // non-Success response leaves remoteSiteProperties as it was.
                registerView.viewModel.remoteSiteProperties = response.siteProperties
                    .mapNotNull { siteProperty ->
                        val key = siteProperty.key
                        val value = siteProperty.value
                        if (key != null && value != null) key to value else null
                    }
                    .toMap()

            }
        }

        // Both set-up calls read registerView and the authenticators, so they must run after the
        // assignments above.
        setUpSocialLoginProviders()
        setUpRegisterFunctionality()
        // Re-layout the view whenever the view tree is laid out
        registerView.viewTreeObserver.addOnGlobalLayoutListener {
            registerView.requestLayout()
        }
        return registerView
    }

    private fun setUpRegisterFunctionality() {
        registerView.signUp.setOnClickListener { signUp ->
            signUp.isEnabled = false
            // formIsValid records whether any field failed; scrollDistance holds the offset to the
            // first failing field that yielded a scroll target and stays null when none did.
            var formIsValid = true
            var scrollDistance: Int? = null
            // Build form map
            val map = hashMapOf<String?, Any?>()

            // The range is inclusive of childCount, and ViewGroup.getChildAt returns null past the
            // last index, so the null check below skips that extra step.
            for (index in 0..registerView.dynamicForm.childCount) {
                if (registerView.dynamicForm.getChildAt(index) != null) {
                    // Children that are not FormField are left out of both the map and the
                    // validation.
                    val child = registerView.dynamicForm.getChildAt(index) as? FormField
                    child?.let {
                        map[child.viewModel.name] = child.viewModel.inputValue
                        // validateField runs on every FormField, but only a failure seen while no
                        // scroll target exists yet picks a target; later failures are validated
                        // and their values collected, without changing the scroll.
                        if (!child.viewModel.validateField()
                            && scrollDistance == null
                        ) {
                            formIsValid = false

                            // determine which input to scroll to
                            (child as? ConfirmableFormItem)?.let { confirmableFormItem ->
                                // The cast throws if the first child is not a FormItem.
                                var scrollToChild = confirmableFormItem.getChildAt(0) as FormItem

                                // If the first input passes, the failure must lie in the second
                                // (confirmation) input, so focus moves there; for example, a valid
                                // password with a mismatching confirmation scrolls to child 1.
                                if (scrollToChild.viewModel.validateField()) {
                                    scrollToChild = confirmableFormItem.getChildAt(1) as FormItem
                                }

                                scrollToChild.inputField.requestFocus()
                                // Screen y minus the item's height gives the smoothScrollBy
                                // offset; with y = 900 and height = 100 the form scrolls down 800
                                // pixels.
                                scrollDistance =
                                    getLocationOnScreen(scrollToChild).y - scrollToChild.height
                            }

                            (child as? FormItem)?.let { formItem ->
                                // An optional field takes focus only when field?.first holds
                                // non-blank text; an empty optional field that still fails gives
                                // no scroll target, so a later failing field may supply one.
                                if (!formItem.viewModel.isRequired) {
                                    formItem.viewModel.field?.first?.let { fieldValue ->
                                        if (fieldValue.isNotBlank()) {
                                            formItem.inputField.requestFocus()
                                            scrollDistance =
                                                getLocationOnScreen(formItem).y - formItem.height
                                        }
                                    }
                                } else {
                                    formItem.inputField.requestFocus()
                                    scrollDistance = getLocationOnScreen(formItem).y - formItem.height
                                }
                            }

                            (child as? MarketingConsent)?.let { marketingConsent ->
                                if (!marketingConsent.viewModel.validateField()) {
                                    // Marketing consent is re-validated here and, when it fails,
                                    // scrolled to as a whole view rather than through an input
                                    // field.
                                    marketingConsent.requestFocus()
                                    scrollDistance =
                                        getLocationOnScreen(marketingConsent).y - marketingConsent.height
                                }
                            }
                        }
                    }
                }
            }

            // If validation has failed
            if (formIsValid.not()) {
                signUp.isEnabled = true

                // With no scroll target from any failing field, the whole view jumps to the bottom
                // instead.
                if (scrollDistance == null) {
                    registerView.fullScroll(View.FOCUS_DOWN)
                } else {
                    registerView.smoothScrollBy(0, scrollDistance!!)
                }
                return@setOnClickListener
            }

            // Validation has passed if we have got this far.
            val email = map["email"] as String? ?: ""
            val password = map["password"] as String? ?: ""
            val fullName = map["fullName"] as String? ?: ""
            val marketingConsent = map["marketingConsent"] as String? ?: ""
            val phoneNumber = map["phoneNumber"] as String? ?: ""
            val referrerCode = map["referrerCode"] as String? ?: ""
            // String.toBoolean gives true only for "true" in any letter case and false for any
            // other text; a missing key stays null, and Input.optional(null) leaves the field
            // undefined in the request.
            val loyaltyOptIn = (map["loyaltyOptIn"] as String?)?.toBoolean()
            registerWithApollo(
                email = email,
                password = password,
                fullName = fullName,
                marketingConsent = marketingConsent,
                phoneNumber = phoneNumber,
                referrerCode = referrerCode,
                loyaltyOptIn = Input.optional(loyaltyOptIn)
            )
        }

        // Supplies the view with the combined terms sentence and its two linked parts.
        registerView.viewModel.spannablePair = buildTermsPair()
    }

    /**
     * Wraps View.getLocationOnScreen, which fills a two-element array with x then y in screen
     * pixels.
     */
    private fun getLocationOnScreen(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    /**
     * Returns the four site-property parts joined with single spaces, so parts "A", "B", "C", "D"
     * give "A B C D". The list marks the second and fourth parts as links.
     */
    private fun buildTermsPair(): Pair<String, List<TermsAndConditionsSpannableData>> {
        val termsString =
            GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt1")
        val termsAndConditionsString =
            GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt2")
        val andString =
            GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt3")
        val privacyPolicyString =
            GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt4")

        return Pair(
            (termsString + " " + termsAndConditionsString + " " + andString + " " + privacyPolicyString),
            listOf(
                TermsAndConditionsSpannableData(
                    "https://" + currentActivity.getString(R.string.base_url) + currentActivity.getString(
                        R.string.terms_url
                    ), termsAndConditionsString, { startWebViewActivity(it, termsAndConditionsString.capitalize()); it }),
                TermsAndConditionsSpannableData(
                    "https://" + currentActivity.getString(R.string.base_url) + currentActivity.getString(
                        R.string.privacy_policy_url
                    ), privacyPolicyString, { startWebViewActivity(it, privacyPolicyString.capitalize()); it })
            )
        )
    }

    /**
     * Buttons are built only from a Success response; on any other response the social container's
     * state is never set.
     */
    private fun setUpSocialLoginProviders() {
        val socialButtonList = mutableListOf<SocialButtonType>()

        apolloAuthenticator.getSocialLoginProviders { response ->
            if (response is SocialLoginProvidersResponse.Success) {
                response.providers.forEach { provider ->
                    SocialButtonType.fromValue(provider.code)?.let { socialButtonList.add(it) }
                }

                registerView.socialContainer.viewModel.state = SocialContainerViewState(
                    socialButtonList,
                    object : SocialContainerListener {
                        override fun socialButtonClicked(type: SocialButtonType) {
                            // Only Facebook and Google clicks start a flow; any other button type
                            // does nothing.
                            when (type) {
                                SocialButtonType.Facebook -> registerWithFacebook()
                                SocialButtonType.Google -> registerWithGoogle()
                                else -> Unit
                            }
                        }
                    }
                )
            }
        }
    }

    internal fun registerWithFacebook() {
        // Blocks further social button taps until a result arrives. Error and MissingInformation
        // turn them back on; the Success branch leaves them disabled.
        registerView.socialContainer.setAdapterClickable(false)
        facebookAuthenticator.login { facebookAuthenticationResponse, account ->
            when (facebookAuthenticationResponse) {
                is AuthenticationResponse.Success -> handleSuccessfulSignUp(
                    token = facebookAuthenticationResponse.token,
                    hashedEmail = facebookAuthenticationResponse.hashedEmail,
                    isNewCustomer = false,
                    email = "socialLogin",
                    password = "socialLogin",
                    authMethod = "facebook"
                )
                is AuthenticationResponse.Error -> {
                    // The event name is "register_failed_facebook", and the view always shows the
                    // generic social-login error text from site properties.
                    handleRegisterError(
                        facebookAuthenticationResponse.error,
                        "register_failed_facebook",
                        getNetworkingSitePropertiesString(
                            currentActivity,
                            "account.login.socialloginerror.unknown.message"
                        )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
                is AuthenticationResponse.MissingInformation -> {
                    // The account and provider go on to the missing-information form; the error
                    // text passed here is not shown by this branch.
                    handleLoginMissingInformation(
                        facebookAuthenticationResponse,
                        account,
                        "facebook",
                        getNetworkingSitePropertiesString(
                            currentActivity,
                            "account.login.socialloginerror.unknown.message"
                        )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
            }
        }
    }

    internal fun registerWithGoogle() {
        // Same flow as registerWithFacebook, with "google" as the provider in event names and in
        // the authMethod sent to JavaScript.
        registerView.socialContainer.setAdapterClickable(false)
        googleAuthenticator.login { googleAuthenticationResponse, account ->
            when (googleAuthenticationResponse) {
                is AuthenticationResponse.Success -> handleSuccessfulSignUp(
                    token = googleAuthenticationResponse.token,
                    hashedEmail = googleAuthenticationResponse.hashedEmail,
                    isNewCustomer = false,
                    email = "socialLogin",
                    password = "socialLogin",
                    authMethod = "google"
                )
                is AuthenticationResponse.Error -> {
                    handleRegisterError(
                        googleAuthenticationResponse.error,
                        "register_failed_google",
                        getNetworkingSitePropertiesString(
                            currentActivity,
                            "account.login.socialloginerror.unknown.message"
                        )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
                is AuthenticationResponse.MissingInformation -> {
                    handleLoginMissingInformation(
                        googleAuthenticationResponse,
                        account,
                        "google",
                        getNetworkingSitePropertiesString(
                            currentActivity,
                            "account.login.socialloginerror.unknown.message"
                        )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
            }
        }
    }

    /**
     * Maps each server Validator to a FormFieldValidatorModel one-to-one, keeping name, argument
     * and order.
     */
    private fun buildValidatorList(validators: MutableList<Validator>): List<FormFieldValidatorModel> {
        val list = mutableListOf<FormFieldValidatorModel>()
        validators.forEach { validator ->
            list.add(FormFieldValidatorModel(validator.name, validator.argument))
        }

        return list
    }

    /**
     * On a Success form, converts the server fields into a FormModel with autocomplete off and
     * stores it in MissingInformationManager with the social token and provider. It then emits
     * "goToMissingInfo" to JavaScript and logs "register_missingInfo_<provider>".
     */
    private fun handleLoginMissingInformation(
        response: AuthenticationResponse.MissingInformation,
        account: GeminiAccount?,
        provider: String,
        error: String
    ) {
        val fieldsList = mutableListOf<FormFieldModel>()
        when (response.form) {
            is RegisterFormResponse.Success -> {
                response.form.fields.forEach { field ->
                    fieldsList.add(
                        FormFieldModel(
                            field.name, field.type, buildValidatorList(field.validators),
                            autoComplete = false, false, field.options
                        )
                    )
                }
                val formModel =
                    FormModel(identifier = response.form.identifier, fields = fieldsList)

                // A missing social login token is stored as an empty string, not null.
                MissingInformationManager.socialAuthenticationsTokenString = response.socialLoginToken ?: ""
                MissingInformationManager.missingInfoSocialPlatformProvider = provider
                MissingInformationManager.missingInformationViewType =
                    MissingInformationViewType(
                        formModel,
                        null
                    )

                // The stored form, token and provider must be in place before this event, since
                // the missing-info screen is opened from it.
                eventEmitter.sendEvent("goToMissingInfo", "")
                EventManager.sendEvent(
                    currentActivity,
                    Event(
                        name = "register_missingInfo_$provider",
                        params = mapOf("error" to (response.errorMessage ?: getMessage(response.error, networkingSiteProperties)))
                    )
                )
            }
            is RegisterFormResponse.Error -> {
                val message = getMessage(response.error, networkingSiteProperties)
                EventManager.sendEvent(
                    currentActivity,
                    Event(
                        name = "register_failed_$provider",
                        params = mapOf("error" to (response.errorMessage ?: message))
                    )
                )
                // When the form itself cannot be loaded, the user sees the networking-property
                // message, while analytics prefers the server's errorMessage.
                registerView.messageView.viewModel.state = MessageViewType.Error(message)
            }
        }
    }

    private fun registerWithApollo(
        email: String,
        password: String,
        fullName: String,
        marketingConsent: String,
        phoneNumber: String,
        referrerCode: String,
        loyaltyOptIn: Input<Boolean>
    ) {
        // Kept disabled for the whole network call, and re-enabled first thing in the callback
        // whatever the outcome.
        registerView.signUp.isEnabled = false
        apolloAuthenticator.register(
            email = email,
            password = password,
            fullName = fullName,
            marketingConsent = marketingConsent,
            phoneNumber = phoneNumber,
            referralCode = referrerCode,
            loyaltyOptIn = loyaltyOptIn,
            activity = currentActivity
        ) { response ->
            registerView.signUp.isEnabled = true

            if (response is AuthenticationResponse.Success) {
                // Only this email sign-up passes isNewCustomer true and authMethod "thg", which
                // logs "sign_up" with method "Email".
                handleSuccessfulSignUp(
                    token = response.token,
                    hashedEmail = response.hashedEmail,
                    isNewCustomer = true,
                    email = email,
                    password = password,
                    authMethod = "thg"
                )
            } else if (response is AuthenticationResponse.Error) {
                handleRegisterError(
                    response.error,
                    "register_failed",
                    getMessage(response.error, networkingSiteProperties)
                )
                // Scrolls back to the top of the form after the error message is set.
                registerView.smoothScrollTo(0, 0)
            }
        }
    }

    /**
     * Passes token, email, password and authMethod to JavaScript as "signUpCompletion", after
     * logging an analytics event.
     */
    private fun handleSuccessfulSignUp(
        token: String,
        hashedEmail: String?,
        isNewCustomer: Boolean,
        email: String,
        password: String,
        authMethod: String
    ) {
        val eventName = "signUpCompletion"

        val writableMap: WritableMap = Arguments.createMap()
        writableMap.putString(
            "token",
            token
        )

        writableMap.putString(
            "email",
            email
        )
        writableMap.putString(
            "password",
            password
        )
        writableMap.putString(
            "authMethod",
            authMethod
        )

        // Any authMethod other than "thg" is reported as "social", so "facebook" and "google" both
        // become "social".
        val firebaseMethod = if (authMethod == "thg") "Email" else "social"

        EventManager.sendEvent(
            currentActivity,
            Event(
                name = if (isNewCustomer) "sign_up" else "login",
                params = mapOf(
                    "method" to firebaseMethod,
                    "logged_in_state" to "loggedin",
                    "user_id" to (hashedEmail
                        ?: "")
                )
            )
        )
        // Sent after the analytics event.
        eventEmitter.sendEvent(eventName, writableMap)
    }

    /**
     * Logs eventName with the message as its "error" parameter, then shows the same message in the
     * message view.
     */
    private fun handleRegisterError(error: AuthenticationError, eventName: String, errorMessage: String) {
        EventManager.sendEvent(
            currentActivity,
            Event(
                name = eventName,
                params = mapOf("error" to errorMessage)
            )
        )
        registerView.messageView.viewModel.state = MessageViewType.Error(errorMessage)
    }

    private fun startWebViewActivity(url: String, title: String) {
        // Opens the page in a modal over currentActivity, with a hide button shown.
        currentActivity.showWebViewModal(url = url, title = title, hasHideButton = true)
    }

    /**
     * React Native calls this to match the JavaScript component name to this manager.
     */
    override fun getName(): String = reactComponentName
}
