/*
 * Offers a field's options as radio buttons, with "true" and "false" used when the model has none,
 * and stores the checked option's text as the field's inputValue. Until one is checked the value
 * stays "", so a required field fails its blank check.
 */
package com.minolio.ecommerce.gravity.marketingconsent

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.formItem.FormItemViewModel

/** The marketing choice: one option of the field; required fields need one chosen. */
class MarketingConsent(context: Context, model: FormFieldModel) : LinearLayout(context), FormField {
    override val viewModel = FormItemViewModel(model)
    val options = RadioGroup(context)

    init {
        (model.options ?: listOf("true", "false")).forEach { option ->
            options.addView(RadioButton(context).apply {
                text = option
                // Only a check writes the value; the unchecked button's event is ignored.
                setOnCheckedChangeListener { _, checked -> if (checked) viewModel.inputValue = option }
            })
        }
        addView(options)
    }
}
