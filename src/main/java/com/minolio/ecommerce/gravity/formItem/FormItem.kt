/*
 * Builds one text form field. FormItem shows an EditText and an error line, and keeps
 * FormItemViewModel.inputValue in step with each edit. Validation is pulled, not pushed: a caller
 * runs validateField, which sets state and isValid from the first error errorFor finds. The error
 * line shows the message of any Error that reaches liveData. A confirmation field points mustMatch
 * at the field it repeats.
 */
package com.minolio.ecommerce.gravity.formItem

import android.content.Context
import android.text.InputType
import android.util.Patterns
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.minolio.ecommerce.gravity.common.GViewModel
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel

abstract class FormItemViewState {
    data class Error(val message: String) : FormItemViewState()
    object Valid : FormItemViewState()
}

/**
 * A field's value and its checks: each validator of the field (required, email, minLength,
 * maxLength, pattern, matches) is applied by validateField, which sets the field's state.
 */
open class FormItemViewModel(val model: FormFieldModel) : GViewModel<FormItemViewState>() {
    val name: String get() = model.name
    val isRequired: Boolean get() = model.required
    var inputValue: String = ""
    var isValid = true
        private set
    /** The value entered and the field's name. */
    val field: Pair<String, String>? get() = inputValue to name
    /** Another field this one must equal, for a confirmation field. */
    var mustMatch: FormItemViewModel? = null

    /**
     * Sets isValid without touching state, so the error line stays as it was.
     */
    fun setValid(valid: Boolean) { isValid = valid }

    open fun validateField(): Boolean {
        val error = errorFor(inputValue)
        state = if (error == null) FormItemViewState.Valid else FormItemViewState.Error(error)
        isValid = error == null
        return isValid
    }

    /**
     * Checks run in a fixed order and the first failure wins: blank, then mustMatch, then
     * validators in list order. A blank value never reaches the later checks, so an optional empty
     * field passes even with email or minLength validators. For minLength "8" and value "abc", 3 <
     * 8 fails with "Please enter a valid " plus the field name. An argument that isn't a number
     * makes minLength 0 and maxLength Int.MAX_VALUE, so neither can fail. "pattern" must match the
     * whole value.
     */
    private fun errorFor(value: String): String? {
        if (value.isBlank()) return if (isRequired || model.validators.any { it.name == "required" }) "This field is required" else null
        mustMatch?.let { if (it.inputValue != value) return "The values don't match" }
        model.validators.forEach { v ->
            val failed = when (v.name) {
                "email" -> !Patterns.EMAIL_ADDRESS.matcher(value).matches()
                "minLength" -> value.length < (v.argument?.toIntOrNull() ?: 0)
                "maxLength" -> value.length > (v.argument?.toIntOrNull() ?: Int.MAX_VALUE)
                "pattern" -> v.argument != null && !Regex(v.argument).matches(value)
                else -> false
            }
            if (failed) return "Please enter a valid ${model.name}"
        }
        return null
    }
}

open class FormItem(context: Context, model: FormFieldModel) : LinearLayout(context), FormField {
    override val viewModel = FormItemViewModel(model)
    val inputField = EditText(context)
    private val errorText = TextView(context)

    init {
        orientation = VERTICAL
        inputField.hint = model.name
        if (model.type.equals("password", true)) inputField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        inputField.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { viewModel.inputValue = s?.toString() ?: "" }
        })
        addView(inputField)
        addView(errorText)
        (context as? LifecycleOwner)?.let { owner ->
            viewModel.liveData.observe(owner) { errorText.text = (it as? FormItemViewState.Error)?.message ?: "" }
        }
    }
}
