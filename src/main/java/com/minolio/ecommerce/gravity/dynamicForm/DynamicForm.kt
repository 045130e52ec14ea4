/*
 * Describes a form as plain models and turns it into views. buildInto clears a LinearLayout and
 * adds one view per field, in field order, choosing each view's kind from the field's type, name
 * and confirmable flag.
 */
package com.minolio.ecommerce.gravity.dynamicForm

import android.content.Context
import android.widget.LinearLayout
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.FormItemViewModel
import com.minolio.ecommerce.gravity.formItem.confirmable.ConfirmableFormItem
import com.minolio.ecommerce.gravity.marketingconsent.MarketingConsent

data class FormFieldValidatorModel(val name: String, val argument: String?)

/**
 * Because confirmable defaults to false, buildInto makes a plain FormItem unless the field is
 * marketing consent or sets confirmable.
 */
data class FormFieldModel(
    val name: String,
    val type: String,
    val validators: List<FormFieldValidatorModel>,
    val autoComplete: Boolean,
    val required: Boolean,
    val options: List<String>?,
    val confirmable: Boolean = false
)

data class FormModel(val identifier: String, val fields: List<FormFieldModel>)

/** A view of a form that holds a value under its field's name. */
interface FormField {
    val viewModel: FormItemViewModel
}

/** Replaces the container's views with one view a field of the form. */
fun FormModel.buildInto(container: LinearLayout, context: Context) {
    // Clearing first means building again replaces the old views instead of appending to them.
    container.removeAllViews()
    fields.forEach { field ->
        container.addView(
            when {
                // Marketing consent is matched by type ignoring case, or by exact name, and it
                // wins over confirmable. For example, type "MARKETINGCONSENT" with confirmable
                // true still gives MarketingConsent.
                field.type.equals("marketingConsent", true) || field.name == "marketingConsent" -> MarketingConsent(context, field)
                field.confirmable -> ConfirmableFormItem(context, field)
                else -> FormItem(context, field)
            }
        )
    }
}
