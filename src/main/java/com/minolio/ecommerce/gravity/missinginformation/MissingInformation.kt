/*
 * Shows the extra form a social login still needs, built from whatever FormModel the view model
 * emits, above a terms text and a Continue button. Terms arrive by setting
 * termsAndConditionsSpannablePair, whose setter hands the value to onTerms. The view replaces the
 * no-op onTerms in its init, so it renders each later value with showTerms.
 */
package com.minolio.ecommerce.gravity.missinginformation

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.GViewModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.dynamicForm.buildInto
import com.minolio.ecommerce.gravity.register.showTerms

/** The form a social login still needs, and a message to show with it. */
data class MissingInformationViewType(val formModel: FormModel, val message: String?)

class MissingInformationViewModel : GViewModel<MissingInformationViewType>() {
    var termsAndConditionsSpannablePair: Pair<String, List<com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData>>? = null
        set(value) { field = value; onTerms(value) }
    internal var onTerms: (Pair<String, List<com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData>>?) -> Unit = {}
}

class MissingInformationView(context: Context) : ScrollView(context) {
    val viewModel = MissingInformationViewModel()
    val dynamicForm = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val terms = TextView(context)
    val btnContinue = Button(context).apply { setText(R.string.continue_label) }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(dynamicForm, terms, btnContinue).forEach { addView(it) }
        })
        viewModel.onTerms = { pair -> pair?.let { terms.showTerms(it) } }
        // Each emitted view type builds its form model into dynamicForm; a null emission is
        // skipped.
        viewModel.liveData.observeForever { it?.formModel?.buildInto(dynamicForm, context) }
    }
}
