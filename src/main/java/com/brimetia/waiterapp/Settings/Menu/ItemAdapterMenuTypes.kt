/*
 * Shows a list of menu type titles in which each row has a drag icon and a cancel icon, and
 * reports cancel taps to the MenuAbstract callback with that row's title. getView inflates a row
 * only when no recycled view is given. It caches the row's views in a ViewHolder kept as the row's
 * tag, then rebinds the icon and text on every call. The adapter never edits titles itself, so any
 * removal has to happen on the callback side.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brimetia.waiterapp.R

class ItemAdapterMenuTypes(private val dialog: MenuAbstract, private val context: Context, private var titles: ArrayList<String>) : BaseAdapter() {

    override fun getCount(): Int { return titles.size }

    override fun getItem(position: Int): String { return titles[position] }

    override fun getItemId(position: Int): Long { return position.toLong() }

    /**
     * Shared across calls and overwritten by every getView, so it only refers to the row currently
     * being bound.
     */
    private var viewHolder: ViewHolder? = null
    private class ViewHolder () {
        internal var itemView: TextView? = null
        internal var imageView: ImageView? = null
    }

    override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
        var convertView = recycledView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_types____list_item, parent, false);
            viewHolder = ViewHolder();
            viewHolder!!.itemView = convertView!!.findViewById(R.id.text1)
            viewHolder!!.imageView = convertView.findViewById(R.id.drag)
            val cancel = convertView.findViewById<ImageView>(R.id.cancel)
            // Attached once per inflated row. The title is read from the row when it is clicked,
            // so a recycled row reports its current text, and rows with equal titles send the same
            // string.
            cancel.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    val row = v.parent as LinearLayout
                    val textView = row.findViewById<TextView>(R.id.text1)
                    val text = textView.text.toString()

                    dialog.remove(text)
                }

            })
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        // Checked on every bind, so after a night mode change the white drag icon appears as rows
        // are redrawn.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean("enableNightMode", false)) {
            viewHolder!!.imageView!!.setImageResource(R.drawable.drag_white)
        } else {
            viewHolder!!.imageView!!.setImageResource(R.drawable.hamburger)
        }

        viewHolder!!.itemView!!.text = titles[position]

        return convertView
    }
}
