/*
 * A grid adapter that shows each MenuItem as a square cell with its name and id, reusing cell
 * views through a ViewHolder kept in each view's tag. Each cell inflated with a non-null parent
 * gets its own CustomScrollOnTouchListener, which is recorded in otls so that setScrolled and
 * setUp can pass state to all of them at once. Cell background and text colour are chosen from the
 * enableNightMode preference every time a cell is bound.
 */
package com.brimetia.waiterapp.Order

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.DTO.MenuItem
import com.brimetia.waiterapp.Helper.CustomScrollOnTouchListener
import com.brimetia.waiterapp.R

class OrderItemAdapterMenuItems(private val context: Context, list: ArrayList<MenuItem>) : BaseAdapter() {
    private var titles: ArrayList<MenuItem> = ArrayList()
    /**
     * Grows by one entry for each inflated cell, and this code never removes entries.
     */
    private var otls: ArrayList<CustomScrollOnTouchListener> = ArrayList()

    /**
     * Shared by all calls, it holds the holder of whichever view getView bound most recently.
     */
    private var viewHolder: ViewHolder? = null

    init {
        // The caller's list is kept by reference and is not copied.
        this.titles = list
        this.otls = ArrayList()
    }

    /**
     * Reaches only listeners created so far, and cells inflated later do not receive the earlier
     * value.
     */
    fun setScrolled(scrolled: Boolean) {
        for (listener in otls) {
            listener.setScroll(scrolled)
        }
    }

    fun setUp(up: Boolean) {
        for (listener in otls) {
            listener.setUp(up)
        }
    }

    override fun getCount(): Int {
        return titles.size
    }

    /**
     * Throws if the name at that position is null.
     */
    override fun getItem(position: Int): String {
        return titles[position].item!!
    }

    /**
     * The position itself serves as the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.order____items_and_seating_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertView.findViewById<TextView>(R.id.text1)
            viewHolder!!.itemViewId = convertView.findViewById<TextView>(R.id.id1)
            if (parent != null) {
                //set size of row scaled
                val gridSize = (parent as GridView).requestedColumnWidth
                viewHolder!!.itemView!!.setLayoutParams(LinearLayout.LayoutParams(gridSize, gridSize))

                val listener = CustomScrollOnTouchListener(context, R.color.lightgrey, R.color.darkgrey)
                otls.add(listener)
                convertView.setOnTouchListener(listener)
            }
            convertView.setTag(viewHolder)
        } else {
            viewHolder = convertView.getTag() as ViewHolder
        }
        // The preference is read on every bind, so a change takes effect as cells are rebound.
        // Only the background drawable differs between the two branches.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
            // set background
            (viewHolder!!.itemView!!.getParent() as LinearLayout).setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshapedarkgrey))
            // set text
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(this.context, R.color.hint_foreground_dark))
        } else {
            // set background
            (viewHolder!!.itemView!!.getParent() as LinearLayout).setBackground(ContextCompat.getDrawable(context, R.drawable.buttonshapelightgrey))
            // set text
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(this.context, R.color.hint_foreground_dark))
        }

        // Both the name and the id must be non-null, or these calls throw.
        viewHolder!!.itemView!!.setText(titles[position].item!!)
        viewHolder!!.itemViewId!!.setText(titles[position].id!!)
        return convertView!!
    }

    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var itemViewId: TextView? = null

    }
}
