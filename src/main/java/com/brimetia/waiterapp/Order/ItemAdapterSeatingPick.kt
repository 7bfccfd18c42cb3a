/*
 * Fills a grid of seat titles whose cells are square, sized to the GridView's requested column
 * width. Each newly inflated cell gets a CustomScrollOnTouchListener, and setScrolled and setUp
 * pass their flag to all listeners collected so far. On each bind, a cell's background first
 * follows the night-mode preference and is then set again from the order's current seat, which
 * marks the chosen seat or every seat.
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

import com.brimetia.waiterapp.Helper.CustomScrollOnTouchListener
import com.brimetia.waiterapp.R

class ItemAdapterSeatingPick(private val order: Order, private val context: Context, list: ArrayList<String>, private val currentSeat: Int): BaseAdapter() {
    private var viewHolder: ViewHolder? = null
    private var titles: ArrayList<String> = list
    /**
     * Holds one listener per inflated cell, so the list grows only when a new row is inflated, not
     * when a row is recycled.
     */
    private var otls = ArrayList<CustomScrollOnTouchListener>()

    /**
     * Sets the same flag on every listener collected so far, so cells that have not been inflated
     * yet are not affected.
     */
    fun setScrolled(scrolled: Boolean) {
        for (otl in otls) {
            otl.setScroll(scrolled)
        }
    }
    fun setUp(up: Boolean) {
        for (otl in otls) {
            otl.setUp(up)
        }
    }

    override fun getCount(): Int {
        return titles.size
    }
    override fun getItem(position: Int): String {
        return titles[position]
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View
        if(convertView == null) {
            row = LayoutInflater.from(context).inflate(R.layout.order____items_and_seating_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = row.findViewById(R.id.text1)
            if(parent != null) {
                // The parent must be a GridView or this cast throws; the cell width is used for
                // both sides to keep it square.
                val requestedColumnWidth = (parent as GridView).requestedColumnWidth
                viewHolder!!.itemView!!.layoutParams = LinearLayout.LayoutParams(requestedColumnWidth, requestedColumnWidth)
                val otl = CustomScrollOnTouchListener(context, R.color.lightgrey, R.color.darkgrey)
                // Listeners are only created when a parent is given, so cells inflated without one
                // are not reached by setScrolled or setUp.
                otls.add(otl)
                row.setOnTouchListener(otl)
            }

            row.tag = viewHolder
        } else {
            row = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // The night-mode flag is read from the default shared preferences on every bind, and the
        // text color is the same in both branches.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
            (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapedarkgrey)
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(context, R.color.hint_foreground_dark))
        } else {
            (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapelightgrey)
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(context, R.color.hint_foreground_dark))
        }

        // With order.currentSeat 3, only position 2 gets the dark shape; with currentSeat 0, every
        // cell gets it.
        if(position == order.currentSeat-1 || order.currentSeat == 0) {
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
                (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapedarkgrey)
            } else {
                (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapedarkgrey)
            }
        } else {
            (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapelightgrey)
        }

        // The title is set on every bind because a recycled cell still shows the title of its
        // previous position.
        viewHolder!!.itemView!!.text = titles[position]
        return row
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ViewHolder {
        internal var itemView: TextView? = null
    }
}
