/*
 * Supplies the pieces of the social button list: the listener told of clicks, the state that pairs
 * provider types with that listener, and an adapter that draws one Button per type. setClickable
 * rebinds every row so each button's enabled flag follows it, and the click handler checks the
 * flag again at click time.
 */
package com.minolio.ecommerce.gravity.socialContainer

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.minolio.ecommerce.gravity.common.GViewModel
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType

interface SocialContainerListener : Parcelable {
    fun socialButtonClicked(type: SocialButtonType)
    override fun describeContents(): Int = 0
    /**
     * These default Parcelable members write nothing, so an implementor only supplies
     * socialButtonClicked, and nothing of the listener is parceled unless it overrides them.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}
}

data class SocialContainerViewState(val typeList: List<SocialButtonType>?, val listener: SocialContainerListener)

class SocialContainerViewModel : GViewModel<SocialContainerViewState>()

/** One button a social provider; a click reaches the listener while the buttons are clickable. */
class SocialContainerAdapter(
    private val context: Context,
    private val typeList: List<SocialButtonType>,
    private val listener: SocialContainerListener
) : RecyclerView.Adapter<SocialContainerAdapter.Holder>() {
    private var clickable = true

    class Holder(val button: Button) : RecyclerView.ViewHolder(button)

    fun setClickable(clickable: Boolean) {
        this.clickable = clickable
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(Button(context))

    override fun getItemCount() = typeList.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val type = typeList[position]
        // The label is the enum constant's name, such as "Facebook".
        holder.button.text = type.name
        holder.button.isEnabled = clickable
        holder.button.setOnClickListener { if (clickable) listener.socialButtonClicked(type) }
    }
}
