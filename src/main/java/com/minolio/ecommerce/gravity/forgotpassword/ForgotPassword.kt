/*
 * A vertical layout holding an email field, a reset button and a confirmation line. The
 * confirmation text follows the view model's state.
 */
package com.minolio.ecommerce.gravity.forgotpassword

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.GViewModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.formItem.FormItem

/**
 * This is the only state defined, so until it is set the confirmation line stays empty.
 */
abstract class ForgotPasswordViewState {
    data class ResetDetailsSent(val email: String) : ForgotPasswordViewState()
}

class ForgotPasswordView(context: Context) : LinearLayout(context) {
    val viewModel = GViewModel<ForgotPasswordViewState>()
    /**
     * The arguments are positional: name and type "email", one email validator without an
     * argument, autoComplete and required both true, and no options.
     */
    val formItemEmail = FormItem(context, FormFieldModel("email", "email", listOf(FormFieldValidatorModel("email", null)), true, true, null))
    val btnResetPassword = Button(context).apply { setText(R.string.forgot_password) }
    val confirmation = TextView(context)

    init {
        orientation = VERTICAL
        addView(formItemEmail)
        addView(btnResetPassword)
        addView(confirmation)
        (context as? LifecycleOwner)?.let { owner ->
            viewModel.liveData.observe(owner) {
                // Observation starts only when the context is a LifecycleOwner; otherwise the text
                // never changes. A null or other state clears the text.
                confirmation.text = (it as? ForgotPasswordViewState.ResetDetailsSent)?.let { sent -> "Reset details sent to ${sent.email}" } ?: ""
            }
        }
    }
}
