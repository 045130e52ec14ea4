/*
 * Gives React Native one promise-based method that opens an intent URL in another app, with
 * fallbacks when no activity can take it. The parsed intent is tried directly first. If that
 * fails, the fallbacks are tried in order: the store page for the package the intent names, its
 * browser fallback extra, the store page mapped from its scheme, and a store search by the name
 * mapped from the scheme. Each branch settles the promise and returns, and any exception rejects
 * it with INTENT_ERROR.
 */
package com.minolio.ecommerce.intentHandler

import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class IntentHandlerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val TAG = "IntentHandlerModule"

    /**
     * Scheme to store package id, used to build a market details link when no installed app
     * handles that scheme.
     */
    private val schemeToPackage = mapOf(
      "nl.abnamro.deeplink.ideal" to "com.abnamro.nl.mobile.payments",
      "nl.asnbank.deeplink.ideal" to "nl.devolksbank.asn.bankieren",
      "nl.snsbank.deeplink.ideal" to "nl.devolksbank.sns.bankieren",
      "nl.bunq.deeplink.ideal" to "com.bunq.android",
      "nl.buut.deeplink.ideal" to "com.abnamro.nl.buut",
      "nl.ing.deeplink.ideal" to "com.ing.mobile",
      "nl.knab.deeplink.ideal" to "bvm.bvmapp",
      "de.n26.deeplink.ideal" to "de.number26.android",
      "nl.nn.deeplink.ideal" to "nl.nn.nationalenederlanden",
      "nl.rabobank.deeplink.ideal" to "nl.rabomobiel",
      "nl.regiobank.deeplink.ideal" to "nl.devolksbank.regio.bankieren",
      "com.revolut.deeplink.ideal" to "com.revolut.revolut",
      "nl.triodos.deeplink.ideal" to "com.triodos.bankingnl",
      "nl.vanlanschot.deeplink.ideal" to "com.LoginApp",
      "nl.yoursafe.deeplink.ideal" to "com.bitsafe.app"
    )

    /**
     * The same schemes mapped to a search term for the last store-search fallback.
     */
    private val schemeToBrand = mapOf(
      "nl.abnamro.deeplink.ideal" to "ABN AMRO",
      "nl.asnbank.deeplink.ideal" to "ASN Bank",
      "nl.snsbank.deeplink.ideal" to "SNS Bank",
      "nl.bunq.deeplink.ideal" to "bunq",
      "nl.buut.deeplink.ideal" to "BUUT",
      "nl.ing.deeplink.ideal" to "ING",
      "nl.knab.deeplink.ideal" to "Knab",
      "de.n26.deeplink.ideal" to "N26",
      "nl.nn.deeplink.ideal" to "Nationale-Nederlanden",
      "nl.rabobank.deeplink.ideal" to "Rabobank",
      "nl.regiobank.deeplink.ideal" to "RegioBank",
      "com.revolut.deeplink.ideal" to "Revolut",
      "nl.triodos.deeplink.ideal" to "Triodos Bank",
      "nl.vanlanschot.deeplink.ideal" to "Van Lanschot Kempen",
      "nl.yoursafe.deeplink.ideal" to "Yoursafe"
    )
  }

  /**
   * Resolves true once some activity has been started; rejects with UNABLE_TO_HANDLE_INTENT,
   * INTENT_ERROR or PLAYSTORE_ERROR otherwise.
   */
  @ReactMethod
  fun openIntentUrl(dataUri: String, promise: Promise) {
    try {
      val pm = reactApplicationContext.packageManager
      // As a browser does: only browsable activities, never a component or selector the URL names
      val intent = Intent.parseUri(dataUri, Intent.URI_INTENT_SCHEME).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addCategory(Intent.CATEGORY_BROWSABLE)
        component = null
        selector = null
      }

      // Flags of 0 ask for the default match; a null result means no activity fits, and starting
      // the intent anyway would throw ActivityNotFoundException.
      if (pm.resolveActivity(intent, 0) != null) {
        reactApplicationContext.startActivity(intent)
        promise.resolve(true)
        return
      }

      // No app can handle the intent: fall back to the store page, the browser fallback URL,
      // or a store search for the bank named by the scheme
      if (!intent.`package`.isNullOrEmpty()) {
        // The non-null assertion holds because the check above excludes null; the helper settles
        // the promise itself.
        openPlayStoreForPackage(intent.`package`!!, promise)
        return
      }

      // In an intent: URI this is the string extra written as S.browser_fallback_url=...
      val fallback = intent.getStringExtra("browser_fallback_url")
      if (!fallback.isNullOrEmpty()) {
        // Unlike the parsed intent, this is not resolved first, so a URL that no app can view
        // throws and ends up as INTENT_ERROR.
        val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(fallbackIntent)
        promise.resolve(true)
        return
      }

      val scheme = intent.scheme
      if (!scheme.isNullOrEmpty()) {
        schemeToPackage[scheme]?.let { packageName ->
          openPlayStoreForPackage(packageName, promise)
          return
        }
      }

      if (!scheme.isNullOrEmpty()) {
        schemeToBrand[scheme]?.let { brand ->
          val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=$brand"))
          marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          reactApplicationContext.startActivity(marketIntent)
          promise.resolve(true)
          return
        }
      }

      // Reached only when no branch above applied; the rejection carries a code and no message.
      promise.reject("UNABLE_TO_HANDLE_INTENT")

    } catch (e: Exception) {
      promise.reject("INTENT_ERROR", "Failed to handle intent URL: ${e.message}", e)
    }
  }

  /**
   * Resolves true when the market link starts. A failure is caught here and rejected with its own
   * code, so the caller's INTENT_ERROR catch never sees it.
   */
  private fun openPlayStoreForPackage(packageName: String, promise: Promise) {
    try {
      val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
      marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(marketIntent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("PLAYSTORE_ERROR", "Failed to open Play Store for package: $packageName")
    }
  }

  /**
   * JavaScript reaches the module under this name.
   */
  override fun getName(): String {
    return TAG
  }
}
