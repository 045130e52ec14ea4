/*
 * Declares a state type with one Error case and a TextView banner that, when its context is a
 * LifecycleOwner, shows an Error's message from its view model's live data and clears the text for
 * any other value.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.minolio.ecommerce.gravity.common.GViewModel

abstract class MessageViewType {
    data class Error(val message: String) : MessageViewType()
}

/** A banner that shows the message of its state. */
class MessageView(context: Context) : TextView(context) {
    val viewModel = GViewModel<MessageViewType>()

    init {
        setTextColor(Color.rgb(0xB0, 0x00, 0x20))
        (context as? LifecycleOwner)?.let { owner ->
            viewModel.liveData.observe(owner) { text = (it as? MessageViewType.Error)?.message ?: "" }
        }
    }
}
