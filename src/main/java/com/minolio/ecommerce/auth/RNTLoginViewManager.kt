/*
 * Builds the native login screen for React Native and connects its email, forgot-password and
 * social buttons to authenticators. It reports outcomes to JavaScript through RNTEventEmitter and
 * to analytics through EventManager. createViewInstance must run first, because it creates the
 * view and the authenticators that every click handler and callback later reads from lateinit
 * fields. Email sign-in goes through loginWithApollo, and social sign-in through loginWithFacebook
 * or loginWithGoogle. All of them end in handleSuccessfulLogin, handleLoginError or
 * handleLoginMissingInformation. Site properties are fetched asynchronously and pushed into the
 * view model, and the frontend set also goes into the shared NetworkingSiteProperties used to turn
 * errors into text.
 */
package com.minolio.ecommerce.auth

import android.app.Activity
import android.os.Parcel
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.minolio.ecommerce.MainActivity
import com.minolio.ecommerce.R
import com.minolio.ecommerce.common.RNTEventEmitter
import com.minolio.ecommerce.common.getNetworkingSitePropertiesString
import com.minolio.ecommerce.common.remove
import com.minolio.ecommerce.common.showWebViewModal
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gemini.networking.common.getMessage
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordViewState
import com.minolio.ecommerce.gravity.formItem.FormItemViewState
import com.minolio.ecommerce.gravity.loginform.LoginView
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationViewType
import com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerListener
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerViewState
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.remoteConfig.RemoteConfigManager
import unnamed.MessageViewType

/**
 * The context may be typed as nullable, but it must have a current activity when this manager is
 * constructed, or the non-null assertion at the currentActivity field throws a
 * NullPointerException.
 */
class RNTLoginViewManager(reactApplicationContext: ReactApplicationContext?) :
    SimpleViewManager<LoginView>() {

    /**
     * Returned by getName, so the JavaScript side must render the native component under exactly
     * this name.
     */
    private val reactComponentName = "RNTLoginView"

    /**
     * These three authenticators are only assigned in createViewInstance, and each new view
     * instance replaces them. Any click or callback reaching them earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var apolloAuthenticator: ApolloAuthenticator
    private lateinit var facebookAuthenticator: FacebookAuthenticator
    private lateinit var googleAuthenticator: GoogleAuthenticator

    /**
     * Captured once at construction. All analytics, site-property and web-view calls use this
     * activity, not the one read inside createViewInstance.
     */
    private val currentActivity = reactApplicationContext?.currentActivity!!
    /**
     * Sends the loginCompletion, goToRegister and goToMissingInfo events to JavaScript.
     */
    private val eventEmitter = RNTEventEmitter(reactApplicationContext)

    /**
     * Holds only the most recently created view. Asynchronous callbacks read this field when they
     * complete, so they update whichever view is current at that moment.
     */
    private lateinit var loginView: LoginView
    /**
     * getMessage reads this to turn an AuthenticationError into display text.
     */
    private lateinit var networkingSiteProperties: NetworkingSiteProperties

    override fun createViewInstance(reactContext: ThemedReactContext): LoginView {
        // The cast is required because the social authenticators are stored on MainActivity fields
        // below. Any other host activity makes it throw ClassCastException.
        val activity = reactContext.currentActivity as MainActivity

        // Assigned before any setup method runs, because every setUp and set method dereferences
        // loginView.
        loginView = object : LoginView(activity) {}

        //set up new authenticator
        this.apolloAuthenticator = ApolloAuthenticator(activity)
        this.facebookAuthenticator = FacebookAuthenticator(activity)
        this.googleAuthenticator = GoogleAuthenticator(activity)

        networkingSiteProperties = NetworkingSiteProperties.getInstance(activity, HorizonAPI.getInstance(activity).client)

        // The activity gets the very instances this manager logs in with, so both sides share one
        // Facebook and one Google authenticator.
        activity.facebookAuthenticator = facebookAuthenticator
        activity.googleAuthenticator = googleAuthenticator

        // Must follow the assignments above, since the click listeners installed here call the
        // authenticators and the view.
        setUpLoginFunctionality()
        setUpForgotPasswordFunctionality()

        // String.toBoolean is true only for "true" in any letter case. A missing key or any other
        // value takes the else branch and removes the social section.
        if (RemoteConfigManager.getRemoteConfigValues()["social_login_enabled"]?.toBoolean() == true) {
            setLogInSocialProvidersContainer()
        } else {
            hideSocialContainers()
        }

        //get site properties and store them in the view model
        HorizonAPI.getInstance(activity).client.getSiteProperties { response ->
            when (response) {
                is SitePropertiesResponse.Success -> {
                    // Collects the response into a plain map, dropping any entry whose key or
                    // value is null so only non-null pairs are stored.
                    val siteProperties: MutableMap<String, String> = mutableMapOf()
                    response.siteProperties.forEach { property ->
                        property.key ?: return@forEach
                        property.value ?: return@forEach

                        siteProperties[property.key] = property.value
                    }

                    // Both this request and setSiteProperties write to the same view model, in
                    // whatever order their responses arrive.
                    loginView.viewModel.remoteSiteProperties = siteProperties
                }
                // On error the site properties are left unchanged.
            }
        }

        /**
         *  Request a new layout whenever the view tree is laid out, so the components display correctly.
         */
        loginView.viewTreeObserver.addOnGlobalLayoutListener {
            loginView.requestLayout()
        }

        return loginView
    }

    override fun getName(): String {
        // Must match the component name used from JavaScript.
        return reactComponentName
    }
    /**
     * Builds the payload for JavaScript from the token, the email, the password and the auth
     * method. For social logins the email and password arrive as the fixed string "socialLogin".
     * The analytics event is sent before the loginCompletion event.
     */
    private fun handleSuccessfulLogin(accessToken: String, userId: String?, email: String, password: String, method: String) {
        // send success event and redirect
        val loginDetails: WritableMap = Arguments.createMap()
        loginDetails.putString("token", accessToken)
        loginDetails.putString("email", email)
        loginDetails.putString("password", password)
        loginDetails.putString("authMethod", method)

        // Only the method "thg" is reported as "Email", and any other value is reported as
        // "social". For example, method "google" with userId null gives method "social" and
        // user_id "".
        val event = Event("login", mapOf("method" to (if (method != "thg") "social" else "Email"), "logged_in_state" to "loggedin", "user_id" to (userId ?: "")))
        EventManager.sendEvent(currentActivity, event)

        eventEmitter.sendEvent("loginCompletion", loginDetails)
    }

    /**
     * Sends an analytics event titled eventTitle carrying the message, then shows the same message
     * in the view's error banner. The error argument is not read here.
     */
    private fun handleLoginError(error: AuthenticationError, eventTitle: String, errorMessage: String) {
        val queryParams: Map<String, String> = mapOf("error" to errorMessage)
        val event = Event(eventTitle, queryParams)
        EventManager.sendEvent(currentActivity, event)

        // error to show in loginView
        loginView.messageError.viewModel.state = MessageViewType.Error(errorMessage)
    }

    /**
     * The sign-in button stays disabled from here until the authenticator calls back. It is
     * re-enabled before branching, so both success and error leave it clickable. The default
     * method "thg" marks an email login.
     */
    private fun loginWithApollo(username: String, password: String, loginMethod: String = "thg") {
        loginView.btnSignIn.isEnabled = false
        apolloAuthenticator
            .login(username, password, false, currentActivity) { response ->
                loginView.btnSignIn.isEnabled = true
                when (response) {
                    is AuthenticationResponse.Success -> {
                        // The hashed email is passed as the analytics user id.
                        handleSuccessfulLogin(response.token, response.hashedEmail, username, password, loginMethod)
                    }
                    is AuthenticationResponse.Error -> {
                        // The error text shown and logged is resolved from site properties, not
                        // taken from the server message.
                        val errorMessage = getMessage(response.error, networkingSiteProperties)
                        handleLoginError(response.error, "login_failed", errorMessage)
                    }
                }
            }
    }

    private fun setUpLoginFunctionality() {
        loginView.btnSignIn.setOnClickListener {
            // Disabled at once so a second tap cannot start a parallel request.
            it.isEnabled = false
            // The validateField calls refresh each field's displayed state, but their results are
            // not used. The request is sent whenever both inputs are non-blank.
            loginView.formItemEmail.viewModel.validateField()
            loginView.formItemPassword.viewModel.validateField()
            val emailValue = loginView.formItemEmail.viewModel.inputValue
            val passwordValue = loginView.formItemPassword.viewModel.inputValue
            if (emailValue.isNotBlank() && passwordValue.isNotBlank()) {
                loginWithApollo(emailValue, passwordValue)
            } else {
                // A blank field re-enables the button here. Otherwise it stays disabled until
                // loginWithApollo's callback.
                it.isEnabled = true
            }
        }

        loginView.btnSignUp.setOnClickListener { // send event in order to redirect to registration
            // Carries no payload. Navigation to registration is handled by the JavaScript
            // listener.
            eventEmitter.sendEvent("goToRegister", "")
        }
    }

    private fun setUpForgotPasswordFunctionality() {
        loginView.forgotPassword.btnResetPassword.setOnClickListener {
            // Disabled until validation fails or the request completes, so a second tap cannot
            // start a duplicate reset request.
            it.isEnabled = false
            // check if valid email input
            val isValidEmail = loginView.forgotPassword.formItemEmail.viewModel.validateField()
            // An invalid email re-enables the button and returns without sending any request.
            if (!isValidEmail) {
                it.isEnabled = true

                return@setOnClickListener
            }

            // get email value
            val emailValue = loginView.forgotPassword.formItemEmail.viewModel.inputValue

            // send request for forgot password
            apolloAuthenticator.forgotPassword(emailValue, currentActivity) { response ->
                it.isEnabled = true
                // The button was re-enabled through the captured view `it` before either branch
                // runs.
                when (response) {
                    is ForgotPasswordResponse.Success -> {
                        // The confirmation state shows the email input as read when the response
                        // arrives.
                        loginView.forgotPassword.viewModel.state =
                            ForgotPasswordViewState.ResetDetailsSent(loginView.forgotPassword.formItemEmail.viewModel.inputValue)
                    }
                    is ForgotPasswordResponse.Error -> {
                        // The server error is shown on the email field, and the field is marked
                        // invalid so it reads as failed.
                        loginView.forgotPassword.formItemEmail
                            .viewModel.state = FormItemViewState.Error(response.error)
                        loginView.forgotPassword.formItemEmail.viewModel.setValid(false)
                        loginView.forgotPassword.btnResetPassword.isEnabled = true
                    }
                }
            }
        }
    }

    private fun setLoginSocialProviders(socialButtonTypes: MutableList<SocialButtonType>?) {
        // A null list leaves the social container untouched.
        socialButtonTypes?.let {
            val viewState = SocialContainerViewState(
                socialButtonTypes,
                object : SocialContainerListener {
                    // Only Facebook and Google start a login. Any other button type does nothing
                    // when clicked.
                    override fun socialButtonClicked(type: SocialButtonType) {
                        if (type == SocialButtonType.Facebook) {
                            loginWithFacebook()
                        } else if (type == SocialButtonType.Google) {
                            loginWithGoogle()
                        }
                    }

                    // The listener sits inside the view state, so it implements the Parcelable
                    // members. It declares no special contents and writes no data.
                    override fun describeContents(): Int {
                        return 0
                    }

                    override fun writeToParcel(dest: Parcel, flags: Int) {
                        // nothing to write
                    }
                }
            )

            loginView.socialContainer.viewModel.state = viewState
        }
    }

    private fun hideSocialContainers() {
        // Removes both the button container and its "or sign in with" title, so no empty heading
        // is left behind.
        loginView.socialContainer.remove()
        loginView.orSignInWithTitle.remove()
    }

    private fun setLogInSocialProvidersContainer() {
        // Filled inside the callback, so it holds only providers from a successful response.
        val socialButtonTypeList: MutableList<SocialButtonType> =
            mutableListOf()

        apolloAuthenticator.getSocialLoginProviders { response ->
            when (response) {
                is SocialLoginProvidersResponse.Success -> {
                    response.providers.forEach { provider ->
                        SocialButtonType.fromValue(provider.code)?.let {
                            socialButtonTypeList.add(it)
                        }
                    }

                    setLoginSocialProviders(socialButtonTypeList)
                }
                is SocialLoginProvidersResponse.Error -> {
                    // Without a provider list, the whole social section is removed.
                    hideSocialContainers()
                }
            }
        }

        // Runs right after the provider request starts, without waiting for it. Because it is
        // called only from here, the frontend properties are fetched only when social login is
        // enabled.
        setSiteProperties()
    }

    private fun setSiteProperties() {
        // Requests only the "FRONTEND" group of site properties.
        HorizonAPI.getInstance(currentActivity).client.getSiteProperties(
            "FRONTEND"
        ) { response ->
            when (response) {
                is SitePropertiesResponse.Success -> {
                    val siteProperties: MutableMap<String, String> = mutableMapOf()
                    response.siteProperties.forEach { property ->
                        property.key ?: return@forEach
                        property.value ?: return@forEach

                        siteProperties[property.key] = property.value
                    }

                    // The case-insensitive sorted map makes key lookups ignore letter case. Keys
                    // that differ only in case merge into one entry that keeps the later value.
                    loginView.viewModel.remoteSiteProperties = siteProperties.toSortedMap(String.CASE_INSENSITIVE_ORDER)

                    // Also updates the shared NetworkingSiteProperties singleton, which
                    // error-message lookups in this class read.
                    NetworkingSiteProperties.getInstance(currentActivity, HorizonAPI.getInstance(currentActivity).client).setRemoteSiteProperties(siteProperties.toSortedMap(String.CASE_INSENSITIVE_ORDER))
                }
                is SitePropertiesResponse.Error -> {
                    // Do nothing.
                }
            }
        }
    }

    private fun loginWithFacebook() {
        // Disabling the social buttons blocks a second login while one is running. They are
        // re-enabled only on the error and missing-information paths.
        loginView.socialContainer.setAdapterClickable(false)

        facebookAuthenticator.login { response, facebookAccount ->
            when (response) {
                is AuthenticationResponse.Success -> {
                    // The fixed "socialLogin" strings stand in for email and password in the
                    // JavaScript payload, since a social login has neither.
                    handleSuccessfulLogin(response.token, response.hashedEmail, "socialLogin", "socialLogin", "facebook")
                }

                is AuthenticationResponse.Error -> {
                    // The displayed text is always the generic social-login message from site
                    // properties, whatever response.error holds.
                    val errorMessage = getNetworkingSitePropertiesString(currentActivity, "account.login.socialloginerror.unknown.message")
                    handleLoginError(response.error, "login_failed_facebook", errorMessage)
                    loginView.socialContainer.setAdapterClickable(true)
                }

                is AuthenticationResponse.MissingInformation -> {
                        val errorMessage = getNetworkingSitePropertiesString(currentActivity, "account.login.socialloginerror.unknown.message")
                        // Passes the Facebook account together with the platform name that becomes
                        // part of the stored provider and the analytics event names.
                        handleLoginMissingInformation(response, facebookAccount, "facebook", errorMessage)
                        loginView.socialContainer.setAdapterClickable(true)
                    }
                }
        }
    }

    private fun loginWithGoogle() {
        // Same flow as loginWithFacebook: the buttons stay disabled until an error or
        // missing-information result re-enables them.
        loginView.socialContainer.setAdapterClickable(false)

        googleAuthenticator.login { response, googleAccount ->
            when (response) {
                is AuthenticationResponse.Success -> {
                    // "google" as the method is reported to analytics as a social login.
                    handleSuccessfulLogin(response.token, response.hashedEmail, "socialLogin", "socialLogin", "google")
                }

                is AuthenticationResponse.Error -> {
                    val errorMessage = getNetworkingSitePropertiesString(currentActivity, "account.login.socialloginerror.unknown.message")
                    // Uses its own analytics title, so Google and Facebook failures can be told
                    // apart.
                    handleLoginError(response.error, "login_failed_google", errorMessage)
                    loginView.socialContainer.setAdapterClickable(true)
                }

                is AuthenticationResponse.MissingInformation -> {
                    val errorMessage = getNetworkingSitePropertiesString(currentActivity, "account.login.socialloginerror.unknown.message")
                    handleLoginMissingInformation(response, googleAccount, "google", errorMessage)
                    loginView.socialContainer.setAdapterClickable(true)

                }
            }
        }
    }

    // maps the response validators to form validator models
    private fun buildValidatorList(validators: MutableList<Validator>): MutableList<FormFieldValidatorModel> {
        // Converts each validator's name and argument in list order. An empty input gives an empty
        // list.
        val validatorModels = mutableListOf<FormFieldValidatorModel>()
        for (validator in validators) {
            validatorModels.add(FormFieldValidatorModel(validator.name, validator.argument))
        }

        return validatorModels
    }

    /**
     * Build terms and conditions string.
     */
    private fun buildTermsPair(): Pair<String, List<TermsAndConditionsSpannableData>> {
        // Reads the four text parts of the terms sentence from site properties: the intro, the
        // first link text, the joining text and the second link text.
        val tncIntro = GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt1")
        val tncLink1 = GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt2")
        val tncLink2AndJoin = GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt3")
        val tncLink2 = GravitySiteProperties.getInstance(currentActivity).getString("account.newaccount.createaccountform.termsandconditions.text.pt4")
        val tncData = listOf(
            TermsAndConditionsSpannableData(
                url = currentActivity.getString(R.string.base_url).let { baseUrl ->
                    "https://$baseUrl${currentActivity.getString(R.string.terms_url)}"
                },
                text = tncLink1,
                onClick = {
                    val title = tncLink1.capitalize()
                    startWebViewActivity(it, title)
                    it
                }
            ),
            TermsAndConditionsSpannableData(
                url = currentActivity.getString(R.string.base_url).let { baseUrl ->
                    "https://$baseUrl${currentActivity.getString(R.string.privacy_policy_url)}"
                },
                text = tncLink2,
                onClick = {
                    val title = tncLink2.capitalize()
                    startWebViewActivity(it, title)
                    it
                }
            )
        )
        val tNcText = "$tncIntro $tncLink1 $tncLink2AndJoin $tncLink2"

        return Pair(tNcText, tncData)
    }

    /**
     * Redirects user to 'Missing Information' screen if they have successfully logged in but have missing information that
     * prevents them from completing the login process.
     */
    private fun handleLoginMissingInformation(
        response: AuthenticationResponse.MissingInformation,
        account: GeminiAccount?,
        socialPlatform: String,
        genericErrorMessage: String
    ) {
        // Only a successful form response leads to the missing-information screen. A form error
        // shows a message on the login view instead.
        val formFieldModels: MutableList<FormFieldModel> = mutableListOf()
        val registerFormResponseModel = response.form
        when (registerFormResponseModel) {
            is RegisterFormResponse.Success -> {
                // Each server field becomes a FormFieldModel with its validators converted,
                // keeping the field order.
                registerFormResponseModel.fields.forEach {
                    val formFieldModel: FormFieldModel = FormFieldModel(
                        it.name, it.type, buildValidatorList(it.validators), it.confirmable, it.required, it.options
                    )

                    formFieldModels.add(formFieldModel)
                }

                val model = FormModel(registerFormResponseModel.identifier, formFieldModels)
                // The social token and platform are stored before the goToMissingInfo event is
                // sent, so the next screen can read them. A null token is stored as an empty
                // string.
                MissingInformationManager.socialAuthenticationsTokenString = response.socialLoginToken ?: ""
                MissingInformationManager.missingInfoSocialPlatformProvider = socialPlatform

                val missingInformationViewType =
                    MissingInformationViewType(
                        model,
                        null
                    )

                MissingInformationManager.missingInformationViewType = missingInformationViewType

                // Navigation is requested before the analytics event is sent.
                eventEmitter.sendEvent("goToMissingInfo", "")
                val analyticsEventName = "failed_missingInfo_$socialPlatform"
                // The server-supplied message is preferred, and the resolved AuthenticationError
                // text is the fallback.
                val errorMessage = response.errorMessage ?: getMessage(response.error, networkingSiteProperties)

                val queryParams: Map<String, String> = mapOf("error" to errorMessage)
                val event = Event(analyticsEventName, queryParams)
                EventManager.sendEvent(currentActivity, event)
            }
            is RegisterFormResponse.Error -> {
                // resolve the message for the authentication error
                val errorMessage = getMessage(response.error, networkingSiteProperties)
                // Analytics prefers the server message, but the banner always shows the resolved
                // text from getMessage.
                val analyticsErrorMessage = response.errorMessage ?: errorMessage

                val queryParams: Map<String, String> = mapOf("error" to analyticsErrorMessage)
                // The event title is built with the platform appended, for example
                // "failed_failed_google".
                val eventTitle = "failed_failed_$socialPlatform"
                val event = Event(eventTitle, queryParams)
                EventManager.sendEvent(currentActivity, event)

                // error to show in loginView
                loginView.messageError.viewModel.state = MessageViewType.Error(errorMessage)
            }
        }
    }

    /**
     * Opens the given url in a web view modal.
     */
    private fun startWebViewActivity(url: String, title: String) {
        // Opens the given URL in a modal titled with the given text over the captured activity.
        showWebViewModal(currentActivity, url, title, true)
    }
}
