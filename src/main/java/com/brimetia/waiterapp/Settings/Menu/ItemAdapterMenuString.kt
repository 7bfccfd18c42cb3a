/*
 * Shows a plain list of strings, one text view per row, reusing inflated rows through a ViewHolder
 * stored in the row's tag. It uses the same row layout as ItemAdapterMenuItemPlain but sets only
 * text1, so any other view in that layout keeps whatever the layout defines.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.brimetia.waiterapp.R

import java.util.ArrayList

class ItemAdapterMenuString(private val context: Context, private var titles:ArrayList<String>):BaseAdapter() {

    /**
     * Reassigned on each getView call and only describes the row currently being bound.
     */
    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return titles.size
    }


    override fun getItem(position: Int): String {
        return titles[position]
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        if (convertView == null) {

            convertView = (LayoutInflater.from(context)).inflate(R.layout.order____types_textview, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertView.findViewById(R.id.text1)

            // Storing the holder in the tag is what lets the else branch avoid repeating
            // findViewById on reused rows.
            convertView!!.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        viewHolder!!.itemView!!.text = titles[position]

        return convertView
    }

    private class ViewHolder{
        internal var itemView: TextView? = null
    }

}
