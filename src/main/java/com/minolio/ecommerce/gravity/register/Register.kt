/*
 * Builds the register screen and the clickable terms sentence that the missing information screen
 * also uses. RegisterView asks ApolloAuthenticator for the register form at construction, turns
 * each returned field into a FormFieldModel and builds the form into dynamicForm. The terms are
 * shown only then, from whatever spannablePair holds at that moment. showTerms turns each link's
 * text into a ClickableSpan that passes the link's URL to its onClick.
 */
package com.minolio.ecommerce.gravity.register

import android.app.Activity
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.minolio.ecommerce.R
import com.minolio.ecommerce.auth.ApolloAuthenticator
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gravity.common.GViewModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.dynamicForm.buildInto
import com.minolio.ecommerce.gravity.socialContainer.SocialContainer
import unnamed.MessageView

/** A link in the terms sentence: its text, its URL and what a click does with the URL. */
data class TermsAndConditionsSpannableData(val url: String, val text: String, val onClick: (String) -> String)

open class TermsViewModel : GViewModel<Unit>() {
    var spannablePair: Pair<String, List<TermsAndConditionsSpannableData>>? = null
}

/** The terms sentence with its links made clickable. */
fun TextView.showTerms(pair: Pair<String, List<TermsAndConditionsSpannableData>>) {
    val spannable = SpannableString(pair.first)
    pair.second.forEach { link ->
        val start = pair.first.indexOf(link.text)
        if (start >= 0 && link.text.isNotEmpty()) spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) { link.onClick(link.url) }
        }, start, start + link.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    text = spannable
    // Without LinkMovementMethod the TextView doesn't pass taps to a ClickableSpan.
    movementMethod = LinkMovementMethod.getInstance()
}

/** The native register screen: the API's register form, the terms, social buttons and sign up. */
open class RegisterView(activity: Activity) : ScrollView(activity) {
    val viewModel = object : TermsViewModel() {}
    val messageView = MessageView(activity)
    val dynamicForm = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    val terms = TextView(activity)
    val signUp = Button(activity).apply { setText(R.string.sign_up) }
    val socialContainer = SocialContainer(activity, null)

    init {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            listOf(messageView, socialContainer, dynamicForm, terms, signUp).forEach { addView(it) }
        })
        viewModel.remoteSitePropertiesLiveData.observeForever { socialContainer.viewModel.remoteSiteProperties = it }
        ApolloAuthenticator(activity).getRegisterForm { response ->
            if (response is RegisterFormResponse.Success) {
                FormModel(response.identifier, response.fields.map {
                    // The fourth argument is true for every field, whatever the API sends;
                    // required, options and confirmable come from the response.
                    FormFieldModel(it.name, it.type, it.validators.map { v -> FormFieldValidatorModel(v.name, v.argument) },
                        true, it.required, it.options, it.confirmable)
                }).buildInto(dynamicForm, activity)
                viewModel.spannablePair?.let { terms.showTerms(it) }
            }
        }
    }
}
