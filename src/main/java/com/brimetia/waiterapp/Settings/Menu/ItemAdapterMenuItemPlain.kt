/*
 * Shows a list of MenuItem objects, filling one text view with each item's name and another with
 * its id. Rows are inflated once and reused through a ViewHolder kept in the view tag. getItem
 * returns the item name string rather than the MenuItem itself.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.brimetia.waiterapp.DTO.MenuItem
import com.brimetia.waiterapp.R

import java.util.ArrayList

class ItemAdapterMenuItemPlain(private val context: Context, private var titles:ArrayList<MenuItem>):BaseAdapter() {

    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): String {
        // A MenuItem whose item is null throws NullPointerException here. getView only passes that
        // null to setText, which leaves the view empty.
        return titles[position].item!!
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
            // id1 is the second text view in the same layout that ItemAdapterMenuString uses; this
            // adapter also fills it.
            viewHolder!!.itemViewId = convertView.findViewById(R.id.id1)

            convertView.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        viewHolder!!.itemView!!.text = titles[position].item
        // The id is shown as text next to the name at the same position.
        viewHolder!!.itemViewId!!.text = titles[position].id

        return convertView
    }

    private class ViewHolder{
        internal var itemView: TextView? = null
        internal var itemViewId: TextView? = null
    }

}
