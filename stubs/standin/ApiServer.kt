/*
 * Stand-in for the shop's Gemini/Horizon GraphQL API, which can't be had here: a small HTTP server
 * on this machine (R.string.api_url) that answers each operation the app posts. Accounts, tokens,
 * social identities and push sign-ups are kept in memory; site properties, social providers and
 * the forms come from api-data.json beside this file (or the file named by the system property
 * "api.data"). A social sign-in code stands for the provider's account: a code not yet linked to
 * an account is asked for the missing information, whose submit links it.
 */
package standin

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ApiServer {
    class Account(val email: String, val password: String?, val fullName: String)

    private var server: HttpServer? = null
    private lateinit var data: JSONObject
    /** Accounts by lower-case email; the email of each issued token; the account email of each social identity. */
    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, String>()
    private val socialIdentities = ConcurrentHashMap<String, String>()
    private val pendingSocialLogins = ConcurrentHashMap<String, String>()
    /** The name of each operation asked, in order. */
    val operations = java.util.concurrent.ConcurrentLinkedQueue<String>()
    /** Push sign-ups by device UUID. */
    val devices = ConcurrentHashMap<String, JSONObject>()

    /** Starts serving on 127.0.0.1 (port 8765 or the system property "api.port"); does nothing when already serving. */
    @Synchronized
    fun start() {
        if (server != null) return
        data = JSONObject(File(System.getProperty("api.data", "stubs/standin/api-data.json")).readText())
        server = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("api.port", 8765)), 0)
        } catch (e: BindException) {
            return // another copy of this class (another class loader) serves already
        }
        server!!.createContext("/graphql") { exchange ->
            val reply = try {
                val request = JSONObject(String(exchange.requestBody.readBytes()))
                val name = request.optString("operationName").ifEmpty {
                    Regex("""^\s*(?:query|mutation)\s+(\w+)""").find(request.getString("query"))?.groupValues?.get(1)
                }
                operations.add(name.toString())
                JSONObject().put("data", answer(name, request.optJSONObject("variables") ?: JSONObject()))
            } catch (e: Exception) {
                JSONObject().put("errors", JSONArray().put(JSONObject().put("message", e.message ?: e.toString())))
            }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server!!.start()
    }

    private fun answer(name: String?, v: JSONObject): JSONObject = when (name) {
        "Login" -> JSONObject().put("login", login(v.getString("email"), v.getString("password")))
        "Register" -> JSONObject().put("register", register(v))
        "ForgotPassword" -> JSONObject().put("forgottenPassword",
            if (accounts.containsKey(v.getString("email").lowercase())) JSONObject().put("sent", true)
            else JSONObject().put("sent", false).put("error", "No account was found for this email."))
        "SocialLogin" -> JSONObject().put("socialLogin", socialLogin(v))
        "SocialLoginMissingInformation" -> JSONObject().put("socialLoginWithMissingInformation",
            completeSocialLogin(v.getString("token"), v.getJSONObject("input")))
        "SocialLoginProviders" -> JSONObject().put("socialLoginProviders",
            JSONArray(data.getJSONArray("socialLoginProviders").let { list -> (0 until list.length()).map { JSONObject().put("code", list.getString(it)) } }))
        "RegisterForm" -> JSONObject().put("registrationForm", JSONObject().put("identifier", "registration").put("fields", data.getJSONArray("registerForm")))
        "SiteProperties" -> JSONObject().put("siteProperties", siteProperties(if (v.isNull("group")) null else v.getString("group")))
        "GeminiAndroidSignUpForPushNotifications" -> JSONObject().put("signUpForPushNotifications", signUpForPush(v))
        else -> throw IllegalArgumentException("Unknown operation $name")
    }

    private fun login(email: String, password: String): JSONObject {
        val account = accounts[email.lowercase()] ?: return error("ACCOUNT_NOT_FOUND", "No account was found for this email.")
        return if (account.password != null && account.password == password) session(account) else error("FAILED_LOGIN", "The email or password is not right.")
    }

    private fun register(v: JSONObject): JSONObject {
        invalidField(data.getJSONArray("registerForm")) { v.optString(it) }?.let { return error("INVALID_DATA", it) }
        val email = v.getString("email").lowercase()
        if (accounts.containsKey(email)) return error("EMAIL_IN_USE", "This email is already in use.")
        return session(Account(email, v.getString("password"), v.getString("fullName")).also { accounts[email] = it })
    }

    private fun socialLogin(v: JSONObject): JSONObject {
        val code = if (v.isNull("serverAuthCode")) "" else v.getString("serverAuthCode")
        if (code.isEmpty()) return error("FAILED_LOGIN", "The sign-in gave no code.")
        val identity = v.getString("loginType") + ":" + code
        socialIdentities[identity]?.let { return session(accounts.getValue(it)) }
        val token = UUID.randomUUID().toString()
        pendingSocialLogins[token] = identity
        return JSONObject().put("socialLoginToken", token).put("message", "Please complete your details.")
            .put("missingInformation", JSONObject().put("identifier", "socialLoginMissingInformation").put("fields", data.getJSONArray("missingInformationForm")))
    }

    /** The missing-information form names the full name "fullName"; its input sends it as "lastName". */
    private fun completeSocialLogin(token: String, input: JSONObject): JSONObject {
        val identity = pendingSocialLogins[token] ?: return error("FAILED_LOGIN", "This social sign-in has expired.")
        invalidField(data.getJSONArray("missingInformationForm")) { input.optString(if (it == "fullName") "lastName" else it) }
            ?.let { return error("INVALID_DATA", it) }
        pendingSocialLogins.remove(token)
        val email = input.getString("email").lowercase()
        val account = accounts.getOrPut(email) { Account(email, null, input.optString("lastName")) }
        socialIdentities[identity] = email
        return session(account)
    }

    private fun siteProperties(group: String?) = JSONArray(data.getJSONArray("siteProperties").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.filter { group == null || it.optString("group") == group }
            .map { JSONObject().put("key", it.getString("key")).put("value", it.getString("value")) }
    })

    private fun signUpForPush(v: JSONObject): JSONObject {
        val known = if (v.isNull("deviceUuid")) null else v.optString("deviceUuid").takeIf { devices.containsKey(it) }
        val uuid = known ?: UUID.randomUUID().toString()
        devices[uuid] = JSONObject().put("subscriptionToken", v.getString("subscriptionToken")).put("tokenType", v.getString("tokenType"))
            .put("subscribed", v.getBoolean("subscribed"))
        return JSONObject().put("__typename", "PushSubscriptionResponse").put("deviceUuid", uuid)
    }

    /** The first field of the form whose value breaks its validators, as a message; null when all hold. */
    private fun invalidField(form: JSONArray, value: (String) -> String): String? {
        for (i in 0 until form.length()) {
            val field = form.getJSONObject(i)
            val text = value(field.getString("name"))
            val validators = field.optJSONArray("validators") ?: JSONArray()
            for (j in 0 until validators.length()) {
                val argument = validators.getJSONObject(j).optString("argument")
                val broken = when (validators.getJSONObject(j).getString("name")) {
                    "required" -> text.isBlank()
                    "email" -> text.isNotEmpty() && !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(text)
                    "minLength" -> text.isNotEmpty() && text.length < argument.toInt()
                    else -> false
                }
                if (broken) return "${field.getString("name")} is not valid"
            }
        }
        return null
    }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        val hash = MessageDigest.getInstance("SHA-256").digest(account.email.toByteArray()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("token", token).put("hashedEmail", hash)
    }

    private fun error(code: String, message: String) = JSONObject().put("error", code).put("message", message)
}
