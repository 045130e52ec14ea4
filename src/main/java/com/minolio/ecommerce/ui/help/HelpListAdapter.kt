package com.minolio.ecommerce.ui.help

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.dpToPixel
import com.minolio.ecommerce.notifications.livePerson.LivePersonStorage
import com.minolio.ecommerce.ui.common.getNetworkingSitePropertiesString

class HelpListAdapter(private val context: Context,
                      private val dataSource: ArrayList<HelpTabFragment.HelpOption>) : BaseAdapter() {


    private lateinit var image: ImageView
    private lateinit var title: TextView
    private lateinit var arrow:ImageView
    private lateinit var badge:TextView

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    /**
     * The id is the row position, so ids are not stable when the data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get view for row item
        var converted = convertView
        if (converted == null) {
            // attachToRoot is false because the list adds the returned row to the parent itself.
            converted = LayoutInflater.from(context).inflate(
                R.layout.list_item_help_option, parent, false)
        }

        // The row may be a recycled view, so its child views are looked up again on every bind.
        // These fields only ever hold the views of the row bound last.
        image = converted!!.findViewById(R.id.list_item_help_option_image) as ImageView
        title = converted.findViewById(R.id.list_item_help_option_title) as TextView
        arrow = converted.findViewById(R.id.list_item_help_option_arrow) as ImageView
        badge = converted.findViewById(R.id.list_item_help_option_badge) as TextView

        val selection = getItem(position)

        if (selection == HelpTabFragment.HelpOption.LIVE_CHAT_ONLINE) {
            image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.livechat_icon))
            title.text = getNetworkingSitePropertiesString(context,"app.support.title")
            image.setPadding(0, 0, 0, 0)
            val pref = LivePersonStorage(context)
            // A count of zero or below hides the badge. INVISIBLE rather than GONE keeps its
            // space, so the row layout does not shift when the count changes.
            if (pref.badgeCount > 0) {
                // Counts above 99 are capped in the label: 100 shows "99+", while 99 shows "99".
                if (pref.badgeCount > 99) {
                    badge.text = "99+"
                } else {
                    badge.text = pref.badgeCount.toString()
                }
                badge.visibility = View.VISIBLE
            } else {
                badge.visibility = View.INVISIBLE
            }
        } else if (selection == HelpTabFragment.HelpOption.CONTACT_US) {
            if("myprotein" == "probikekit") {
                image.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.wordmark_black))
            } else {
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.wordmark))
            }
            // The 4 dp inset is converted to pixels for the current screen density and applied to
            // all four sides.
            image.setPadding(dpToPixel(4f,context.resources).toInt(),
                dpToPixel(4f,context.resources).toInt(),
                dpToPixel(4f,context.resources).toInt(),
                dpToPixel(4f,context.resources).toInt())
            title.text = context.resources.getString(R.string.contact_us)
            badge.visibility = View.INVISIBLE
        }

        return converted
    }


}
