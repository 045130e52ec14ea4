/*
 * Shows a field twice, the second named with "Confirmation" appended and set to match the first.
 * The outer view model validates both and takes the first one's value as its own.
 */
package com.minolio.ecommerce.gravity.formItem.confirmable

import android.content.Context
import android.widget.LinearLayout
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.FormItemViewModel

/** A field entered twice: child 0 holds the value, child 1 its confirmation. */
class ConfirmableFormItem(context: Context, model: FormFieldModel) : LinearLayout(context), FormField {
    private val first = FormItem(context, model)
    private val second = FormItem(context, model.copy(name = model.name + "Confirmation"))
    override val viewModel = object : FormItemViewModel(model) {
        override fun validateField(): Boolean {
            inputValue = first.viewModel.inputValue
            val firstValid = first.viewModel.validateField()
            // Both children are validated before the results are combined, so each shows its own
            // error. The second's mismatch check reads the first's value at this moment.
            return second.viewModel.validateField() && firstValid
        }
    }

    init {
        orientation = VERTICAL
        second.viewModel.mustMatch = first.viewModel
        addView(first)
        addView(second)
    }
}
