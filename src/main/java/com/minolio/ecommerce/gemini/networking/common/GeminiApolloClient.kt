/*
 * The shop's GraphQL API client. Each call posts one GraphQL operation to url on a background
 * thread and hands its result to the completion on the main thread. The push sign-up goes through
 * its Apollo operation class; the rest send their documents with variables.
 */
package com.minolio.ecommerce.gemini.networking.common

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.apollographql.apollo.api.Input
import com.minolio.ecommerce.gemini.networking.GeminiAndroidSignUpForPushNotificationsMutation
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.pushNotifications.PushNotificationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.FormField
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gemini.networking.siteProperties.SiteProperty
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvider
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.socialLoginService.Site
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.gemini.networking.type.PushTokenType
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The Authorization value set on an instance applies to every later request of that instance until
 * signOut.
 */
class GeminiApolloClient(applicationContext: Context, private val url: String) {
    private val http = OkHttpClient()
    /**
     * There is a single worker thread, so requests from one client run one at a time, in the order
     * they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written on the caller's thread and read by post on the worker thread. While it is null,
     * requests carry no Authorization header.
     */
    private var authorization: String? = null

    fun setAuthorization(auth: String) { authorization = auth }

    /**
     * Requests still queued read the field when they run, so they also go out without the header.
     */
    fun signOut() { authorization = null }

    /**
     * The login field is mapped by authentication. Any transport or GraphQL error becomes
     * UNKNOWN__ carrying the error message.
     */
    fun login(email: String, password: String, alternateAuthEnabled: Boolean, activity: Activity, completion: (AuthenticationResponse) -> Unit) =
        call("mutation Login(\$email: String!, \$password: String!, \$alternateAuthEnabled: Boolean!) { login }",
            JSONObject().put("email", email).put("password", password).put("alternateAuthEnabled", alternateAuthEnabled),
            { authentication(it.getJSONObject("login")) }, { AuthenticationResponse.Error(AuthenticationError.UNKNOWN__, it) }, completion)

    fun register(email: String, password: String, fullName: String, marketingConsent: String, phoneNumber: String, referralCode: String,
                 loyaltyOptIn: Input<Boolean>, activity: Activity, completion: (AuthenticationResponse) -> Unit) {
        val variables = JSONObject().put("email", email).put("password", password).put("fullName", fullName)
            .put("marketingConsent", marketingConsent).put("phoneNumber", phoneNumber).put("referralCode", referralCode)
        // Loyalty opt-in is sent only when the Input is defined. The other values are always sent,
        // even when they are empty strings.
        if (loyaltyOptIn.defined) variables.put("loyaltyOptIn", loyaltyOptIn.value)
        // Uses the same authentication mapping as login, so registration can also come back as
        // Success, MissingInformation or Error.
        call("mutation Register(\$input: RegistrationInput!) { register }", variables,
            { authentication(it.getJSONObject("register")) }, { AuthenticationResponse.Error(AuthenticationError.UNKNOWN__, it) }, completion)
    }

    fun forgotPassword(email: String, activity: Activity, completion: (ForgotPasswordResponse) -> Unit) =
        call("mutation ForgotPassword(\$email: String!) { forgottenPassword }", JSONObject().put("email", email), {
            val result = it.getJSONObject("forgottenPassword")
            // A missing or false "sent" gives Error. Because optString turns an absent "error"
            // into an empty string, that Error can carry "".
            if (result.optBoolean("sent")) ForgotPasswordResponse.Success else ForgotPasswordResponse.Error(result.optString("error"))
        }, { ForgotPasswordResponse.Error(it) }, completion)

    fun sendSocialLoginMissingInformation(token: String, missingInformation: SocialLoginMissingInformation, completion: (AuthenticationResponse) -> Unit) {
        val input = JSONObject()
        // Keeps only Inputs that are defined and hold a value, so absent fields and explicit nulls
        // are both left out of input.
        fun put(name: String, value: Input<*>) { if (value.defined && value.value != null) input.put(name, value.value) }
        put("email", missingInformation.email)
        put("lastName", missingInformation.lastName)
        put("loyaltyOptedIn", missingInformation.loyaltyOptedIn)
        put("marketingOptedIn", missingInformation.marketingOptedIn)
        put("phoneNumber", missingInformation.phoneNumber)
        put("referralCode", missingInformation.referralCode)
        call("mutation SocialLoginMissingInformation(\$token: String!, \$input: SocialLoginMissingInformation!) { socialLoginWithMissingInformation }",
            JSONObject().put("token", token).put("input", input),
            { authentication(it.getJSONObject("socialLoginWithMissingInformation")) }, { AuthenticationResponse.Error(AuthenticationError.UNKNOWN__, it) }, completion)
    }

    /**
     * A null serverAuthCode is sent as JSON null rather than dropped, so the key is always
     * present.
     */
    fun socialLogin(site: Site, completion: (AuthenticationResponse) -> Unit) =
        call("mutation SocialLogin(\$input: SocialLoginInput!) { socialLogin }",
            JSONObject().put("siteCode", site.siteCode).put("siteId", site.siteId).put("language", site.language)
                .put("loginType", site.loginType).put("serverAuthCode", site.serverAuthCode ?: JSONObject.NULL),
            { authentication(it.getJSONObject("socialLogin")) }, { AuthenticationResponse.Error(AuthenticationError.UNKNOWN__, it) }, completion)

    fun getSocialLoginProviders(completion: (SocialLoginProvidersResponse) -> Unit) =
        call("query SocialLoginProviders { socialLoginProviders { code } }", JSONObject(), {
            val list = it.getJSONArray("socialLoginProviders")
            // An entry without "code" makes getString throw. The catch in call turns that into
            // SocialLoginProvidersResponse.Error.
            SocialLoginProvidersResponse.Success((0 until list.length()).map { i -> SocialLoginProvider(list.getJSONObject(i).getString("code")) })
        }, { SocialLoginProvidersResponse.Error(it) }, completion)

    fun getRegisterForm(completion: (RegisterFormResponse) -> Unit) =
        call("query RegisterForm { registrationForm }", JSONObject(), { registerForm(it.getJSONObject("registrationForm")) },
            { RegisterFormResponse.Error(it) }, completion)

    /**
     * A null group is sent as JSON null.
     */
    fun getSiteProperties(group: String? = null, completion: (SitePropertiesResponse) -> Unit) =
        call("query SiteProperties(\$group: String) { siteProperties { key value } }", JSONObject().put("group", group ?: JSONObject.NULL), {
            val list = it.getJSONArray("siteProperties")
            // An empty or missing key becomes null. The value is null when it is JSON null or
            // absent, since isNull is true in both cases.
            SitePropertiesResponse.Success((0 until list.length()).map { i ->
                list.getJSONObject(i).let { p -> SiteProperty(p.optString("key").ifEmpty { null }, if (p.isNull("value")) null else p.getString("value")) }
            })
        }, { SitePropertiesResponse.Error(it) }, completion)

    /**
     * Bypasses call and uses the Apollo operation's own body and parser. It still shares the
     * executor and post, so it queues behind other requests and sends the same Authorization.
     */
    fun signUpForPushNotifications(deviceUuid: String?, pushToken: String, subscriptionId: String, pushTokenType: PushTokenType,
                                   subscribed: Boolean, activity: Activity, completion: (PushNotificationResponse) -> Unit) {
        val mutation = GeminiAndroidSignUpForPushNotificationsMutation(
            deviceUuid = Input.optional(deviceUuid), subscriptionToken = pushToken,
            oneSignalSubscriptionId = subscriptionId, tokenType = pushTokenType, subscribed = subscribed
        )
        executor.execute {
            val result = try {
                // The operation parses from an okio ByteString, so post's bytes are wrapped before
                // parsing.
                val response = mutation.parse(ByteString.of(*post(mutation.composeRequestBody().toByteArray())))
                val uuid = response.data?.signUpForPushNotifications?.deviceUuid
                // Success needs a device UUID. Otherwise the result carries the first GraphQL
                // error's message, or "No device id" when there are no errors.
                if (uuid != null) PushNotificationResponse.Success(uuid)
                else PushNotificationResponse.Error(response.errors?.firstOrNull()?.message ?: "No device id")
            } catch (e: Exception) {
                // Network, HTTP-body and parse failures end here, described by the exception's
                // message or, when it has none, its toString.
                PushNotificationResponse.Error(e.message ?: e.toString())
            }
            // Posted to the main looper, so the completion always runs on the main thread.
            mainHandler.post { completion(result) }
        }
    }

    /**
     * Blocks, and is only called from the executor thread. The status code is not checked, so a
     * non-2xx reply is read like any other. A null body makes the !! throw, which the callers'
     * catch turns into an error result.
     */
    private fun post(body: ByteArray): ByteArray {
        val request = Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body))
        authorization?.let { request.header("Authorization", it) }
        // use closes the response once the bytes are read.
        http.newCall(request.build()).execute().use { return it.body()!!.bytes() }
    }

    /** Posts the document, then maps "data" with onData, or an error message with onError. */
    private fun <T> call(document: String, variables: JSONObject, onData: (JSONObject) -> T, onError: (String) -> T, completion: (T) -> Unit) {
        // Built on the caller's thread before queuing, as a JSON object holding "query" and
        // "variables".
        val body = JSONObject().put("query", document).put("variables", variables).toString().toByteArray()
        executor.execute {
            val result = try {
                val json = JSONObject(String(post(body)))
                val errors = json.optJSONArray("errors")
                // Only the first error's message is kept. An empty "errors" array counts as no
                // errors, so "data" is mapped.
                if (errors != null && errors.length() > 0) onError(errors.getJSONObject(0).getString("message"))
                else onData(json.getJSONObject("data"))
            } catch (e: Exception) {
                // Also catches a missing "data", an error entry without "message" and any
                // exception thrown inside onData, so every failure reaches the completion as
                // onError's result.
                onError(e.message ?: e.toString())
            }
            mainHandler.post { completion(result) }
        }
    }

    /**
     * Checked in order, so "token" wins even when "missingInformation" is also present. For
     * example, {"token":"t"} gives Success("t", null), because optString returns "" for the absent
     * hashedEmail and ifEmpty maps that to null.
     */
    private fun authentication(json: JSONObject): AuthenticationResponse = when {
        json.has("token") -> AuthenticationResponse.Success(json.getString("token"), json.optString("hashedEmail").ifEmpty { null })
        // The missing information is parsed as a registration form. A socialLoginToken or message
        // that is absent or empty becomes null. In the else branch, an unknown or missing error
        // name becomes UNKNOWN__ through safeValueOf.
        json.has("missingInformation") -> AuthenticationResponse.MissingInformation(
            registerForm(json.getJSONObject("missingInformation")),
            json.optString("socialLoginToken").ifEmpty { null },
            json.optString("message").ifEmpty { null }
        )
        else -> AuthenticationResponse.Error(AuthenticationError.safeValueOf(json.optString("error")), json.optString("message").ifEmpty { null })
    }

    /**
     * The identifier and each field's name and type are required, or getString throws. When
     * absent, confirmable and required default to false and options to null.
     */
    private fun registerForm(json: JSONObject): RegisterFormResponse {
        val fields = json.getJSONArray("fields")
        return RegisterFormResponse.Success(json.getString("identifier"), (0 until fields.length()).map { i ->
            val field = fields.getJSONObject(i)
            // Missing validators give an empty list. A validator's argument is null when it is
            // JSON null or absent.
            val validators = field.optJSONArray("validators") ?: JSONArray()
            FormField(
                field.getString("name"), field.getString("type"),
                (0 until validators.length()).map { j ->
                    validators.getJSONObject(j).let { Validator(it.getString("name"), if (it.isNull("argument")) null else it.optString("argument", null)) }
                }.toMutableList(),
                field.optBoolean("confirmable"), field.optBoolean("required"),
                field.optJSONArray("options")?.let { options -> (0 until options.length()).map { options.getString(it) } }
            )
        })
    }
}
