/*
 * Adds a native missing-information form to React Native as the view "RNTMissingInfoView". It is
 * used after a social login when the server asks for more details. createViewInstance builds the
 * view, seeds its state and terms text from MissingInformationManager, wires the Continue button
 * and loads remote site properties in the background. A Continue tap copies each field's value
 * into missingInfoMap and validates every field, then submitMissingInfo sends the values through
 * ApolloAuthenticator. The reply either swaps in a follow-up form with a new token, or reports
 * login completion to JavaScript and analytics. The lateinit fields are set only in
 * createViewInstance, so the other methods depend on it having run first.
 */
package com.minolio.ecommerce.auth

import android.app.Activity
import com.apollographql.apollo.api.Input
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.minolio.ecommerce.MainActivity
import com.minolio.ecommerce.R
import com.minolio.ecommerce.common.RNTEventEmitter
import com.minolio.ecommerce.common.showWebViewModal
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationView
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationViewType
import com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData
import com.minolio.ecommerce.networking.HorizonAPI

/**
 * Holds one MissingInformationView at a time; a later createViewInstance call replaces missingInfo
 * and apolloAuthenticator, so the button handlers act on the newest view.
 */
class RNTMissingInformationViewManager(reactApplicationContext: ReactApplicationContext) :
    SimpleViewManager<MissingInformationView>() {

    private lateinit var missingInfo: MissingInformationView
    private val reactComponentName = "RNTMissingInfoView"
    /**
     * Read once at construction with !!, so creating this manager throws if React has no current
     * activity. This activity is then used for site-property strings, web-view modals and
     * analytics.
     */
    private val currentActivity: Activity = reactApplicationContext.currentActivity!!
    private val eventEmitter = RNTEventEmitter(reactApplicationContext)
    /**
     * Maps a field name to its raw text input, filled on each Continue tap and read by
     * submitMissingInfo. It is cleared only when the server returns another form, so keys from an
     * earlier form can stay until then.
     */
    private val missingInfoMap: HashMap<String, String> = hashMapOf()
    private lateinit var apolloAuthenticator: ApolloAuthenticator
    private lateinit var networkingSiteProperties: NetworkingSiteProperties

    override fun getName() = reactComponentName

    override fun createViewInstance(reactContext: ThemedReactContext): MissingInformationView {
        // The cast throws ClassCastException if the host activity is not MainActivity.
        val activity = reactContext.currentActivity as MainActivity
        apolloAuthenticator = ApolloAuthenticator(activity)
        networkingSiteProperties = NetworkingSiteProperties.getInstance(
            activity,
            HorizonAPI.getInstance(activity).client
        )
        missingInfo = MissingInformationView(activity)
        // MissingInformationManager must already hold the view type before React mounts this view.
        missingInfo.viewModel.state = MissingInformationManager.missingInformationViewType
        missingInfo.viewModel.termsAndConditionsSpannablePair = buildTermsPair()

        setUpMissingInfoFunctionality()

        // The callback can arrive after the view is shown; it replaces remoteSiteProperties on the
        // current missingInfo.
        HorizonAPI.getInstance(activity).client.getSiteProperties { propertiesResponse ->
            if (propertiesResponse is SitePropertiesResponse.Success) {
                val propertiesMap =
                    propertiesResponse.siteProperties.mapNotNull { property ->
                        val key = property.key
                        val value = property.value
                        // Properties with a null key or value are dropped, e.g. [(a,1),(b,null)]
                        // gives {a=1}; toMap keeps the last value for a repeated key.
                        if (key == null || value == null) null
                        else Pair(key, value)
                    }.toMap()
                missingInfo.viewModel.remoteSiteProperties = propertiesMap
            }
        }

        missingInfo.viewTreeObserver.addOnGlobalLayoutListener {
            missingInfo.requestLayout()
        }

        return missingInfo
    }

    private fun setUpMissingInfoFunctionality() {
        missingInfo.btnContinue.setOnClickListener {
            // The button is disabled at once so repeated taps don't start parallel submissions. It
            // is re-enabled on a validation failure or when the server answers.
            it.isEnabled = false
            var valid = true

            // The range includes childCount, one past the last index; getChildAt returns null
            // there and the loop continues, so each real child is read once.
            for (i in 0..missingInfo.dynamicForm.childCount) {
                val child = missingInfo.dynamicForm.getChildAt(i) ?: continue
                if (child is FormField) {
                    // Values are stored before validation, so invalid inputs still reach the map,
                    // but they are only sent if every field passes.
                    missingInfoMap[child.viewModel.name] = child.viewModel.inputValue
                    // The loop does not stop at the first failure, so validateField runs on every
                    // field.
                    if (!child.viewModel.validateField()) {
                        valid = false
                    }
                } else {
                    // Any child that is not a form field makes the form invalid
                    valid = false
                }
            }

            if (!valid) {
                // On failure the form scrolls back to the top before the button accepts another
                // tap.
                missingInfo.scrollY = 0
                it.isEnabled = true
                return@setOnClickListener
            }

            submitMissingInfo()
        }
    }

    private fun handleSuccessfulLogin(
        token: String?,
        hashedEmail: String?,
        email: String?,
        password: String?,
        type: String?
    ) {
        // These keys form the payload of the loginCompletion event sent to JavaScript.
        val writableMap = Arguments.createMap()
        writableMap.putString("token", token)
        writableMap.putString("email", email)
        writableMap.putString("password", password)
        writableMap.putString("authMethod", type)

        // The analytics event is sent before the JS completion event; a null hashedEmail becomes
        // an empty user_id.
        EventManager.sendEvent(
            currentActivity,
            Event(
                "sign_up",
                mapOf(
                    "method" to "social",
                    "logged_in_state" to "loggedin",
                    "user_id" to (hashedEmail ?: "")
                )
            )
        )
        eventEmitter.sendEvent("loginCompletion", writableMap)
    }

    /**
     * Copies each server validator's name and argument, in order, into a form validator model; an
     * empty input gives an empty list.
     */
    private fun buildValidatorList(value: List<Validator>): List<FormFieldValidatorModel> {
        val formFieldValidator = mutableListOf<FormFieldValidatorModel>()
        for (validator in value) {
            formFieldValidator.add(FormFieldValidatorModel(validator.name, validator.argument))
        }
        return formFieldValidator
    }

    private fun startWebViewActivity(url: String, title: String) {
        showWebViewModal(currentActivity, url, title, true)
    }

    private fun buildTermsPair(): Pair<String, List<TermsAndConditionsSpannableData>> {
        val first =
            GravitySiteProperties.getInstance(currentActivity)
                .getString("account.newaccount.createaccountform.termsandconditions.text.pt1")
        val second =
            GravitySiteProperties.getInstance(currentActivity)
                .getString("account.newaccount.createaccountform.termsandconditions.text.pt2")
        val third =
            GravitySiteProperties.getInstance(currentActivity)
                .getString("account.newaccount.createaccountform.termsandconditions.text.pt3")
        val fourth =
            GravitySiteProperties.getInstance(currentActivity)
                .getString("account.newaccount.createaccountform.termsandconditions.text.pt4")

        val list: List<TermsAndConditionsSpannableData> = listOf(
            TermsAndConditionsSpannableData(
                "https://" + currentActivity.getString(R.string.base_url) + currentActivity.getString(
                    R.string.terms_url
                ),
                second
            ) {
                // A click opens the URL in a modal titled with the capitalized link text and hands
                // the URL back unchanged.
                startWebViewActivity(
                    it,
                    second.capitalize()
                )
                it
            },
            TermsAndConditionsSpannableData(
                "https://" + currentActivity.getString(R.string.base_url) + currentActivity.getString(
                    R.string.privacy_policy_url
                ),
                fourth
            ) {
                startWebViewActivity(
                    it,
                    fourth.capitalize()
                )
                it
            }
        )

        return Pair(
            "$first $second $third $fourth",
            list
        )
    }

    private fun submitMissingInfo() {
        // The button stays off while the request runs; the response callback turns it back on for
        // every outcome.
        missingInfo.btnContinue.isEnabled = false
        // The map keys must match the form field names, and a missing key gives
        // Input.optional(null). fullName is sent as lastName. loyaltyOptIn goes through toBoolean,
        // so any text other than "true" (ignoring case) becomes false.
        val missingInformationInputObject = SocialLoginMissingInformation(
            email = Input.optional(missingInfoMap["email"]),
            lastName = Input.optional(missingInfoMap["fullName"]),
            loyaltyOptedIn = Input.optional(missingInfoMap["loyaltyOptIn"]?.toBoolean()),
            marketingOptedIn = Input.optional(missingInfoMap["marketingConsent"]),
            phoneNumber = Input.optional(missingInfoMap["phoneNumber"]),
            referralCode = Input.optional(missingInfoMap["referralCode"])
        )

        // Sends the token saved by the previous step; the callback branches on the three response
        // kinds.
        apolloAuthenticator.submitMissingInformation(
            MissingInformationManager.socialAuthenticationsTokenString,
            missingInformationInputObject
        ) { response ->
            missingInfo.btnContinue.isEnabled = true
            when (response) {
                is AuthenticationResponse.Error -> {
                    EventManager.sendEvent(
                        currentActivity,
                        Event("failed_failed", mapOf("error" to (response.errorMessage ?: response.error.name)))
                    )
                }

                is AuthenticationResponse.MissingInformation -> {
                    // Earlier answers are dropped before the follow-up form replaces the view
                    // state.
                    missingInfoMap.clear()
                    val formFields: MutableList<FormFieldModel> = mutableListOf()
                    when (val form = response.form) {
                        is RegisterFormResponse.Success -> {
                            // Each server field becomes a FormFieldModel with its validators
                            // converted, in server order.
                            for (field in form.fields) {
                                formFields.add(
                                    FormFieldModel(
                                        field.name,
                                        field.type,
                                        buildValidatorList(field.validators),
                                        field.confirmable,
                                        field.required,
                                        field.options
                                    )
                                )
                            }
                            val formModel = FormModel(form.identifier, formFields)
                            // The new token is saved for the next submission; !! throws if a form
                            // arrives without a token.
                            MissingInformationManager.socialAuthenticationsTokenString =
                                response.socialLoginToken!!
                            // Setting a new state and rebuilding the terms text presents the
                            // follow-up form in the same view.
                            missingInfo.viewModel.state = MissingInformationViewType(formModel, null)
                            missingInfo.viewModel.termsAndConditionsSpannablePair =
                                buildTermsPair()
                        }

                        is RegisterFormResponse.Error -> {
                            //todo tracking event
                            EventManager.sendEvent(
                                currentActivity,
                                Event(
                                    "failed_failed",
                                    mapOf("error" to form.message)
                                )
                            )
                        }
                    }
                }

                is AuthenticationResponse.Success -> {
                    // The email and password slots both carry the marker "socialLogin", and the
                    // auth method is the social provider saved in MissingInformationManager.
                    handleSuccessfulLogin(
                        response.token,
                        response.hashedEmail,
                        "socialLogin",
                        "socialLogin",
                        MissingInformationManager.missingInfoSocialPlatformProvider
                    )
                }
            }
        }
    }
}
