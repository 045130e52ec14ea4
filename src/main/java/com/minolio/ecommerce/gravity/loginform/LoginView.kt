/*
 * Lays out the login screen as one vertical column inside a scroll view, in the order listed in
 * init. The form items validate themselves when asked. This view only holds and exposes them, so
 * callers wire the buttons and read formItemEmail and formItemPassword. Remote site properties
 * reach the social container through the view model.
 */
package com.minolio.ecommerce.gravity.loginform

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.GViewModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordView
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.socialContainer.SocialContainer
import unnamed.MessageView

/** The native login screen: email and password, forgot password, social buttons, sign up. */
open class LoginView(context: Context) : ScrollView(context) {
    val viewModel = GViewModel<Unit>()
    val messageError = MessageView(context)
    /**
     * The email item carries an "email" validator, so a value that isn't blank must match the
     * platform's email address pattern.
     */
    val formItemEmail = FormItem(context, FormFieldModel("email", "email", listOf(FormFieldValidatorModel("email", null)), true, true, null))
    val formItemPassword = FormItem(context, FormFieldModel("password", "password", emptyList(), false, true, null))
    val btnSignIn = Button(context).apply { setText(R.string.sign_in) }
    val btnSignUp = Button(context).apply { setText(R.string.sign_up) }
    val forgotPassword = ForgotPasswordView(context)
    val orSignInWithTitle = TextView(context).apply { setText(R.string.or_sign_in_with) }
    val socialContainer = SocialContainer(context, null)

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(messageError, formItemEmail, formItemPassword, btnSignIn, forgotPassword, orSignInWithTitle, socialContainer, btnSignUp)
                .forEach { addView(it) }
        })
        // observeForever is tied to no lifecycle; each value the view model emits is copied onto
        // the social container's view model.
        viewModel.remoteSitePropertiesLiveData.observeForever { socialContainer.viewModel.remoteSiteProperties = it }
    }
}
