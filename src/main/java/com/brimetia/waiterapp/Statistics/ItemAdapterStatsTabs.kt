package com.brimetia.waiterapp.Statistics

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.brimetia.waiterapp.R

/**
 * Shows a list of rows, each with a total and its count. Both lists are shown as the exact strings
 * given. The row count comes from totals, so counts must be at least as long as totals.
 */
class ItemAdapterStatsTabs(private val context: Context  // parent Activity.
                           , private var totals: ArrayList<String> //List of totals as shown on list (strings exactly).
                           , private var counts: ArrayList<String>//List of counts as shown on list (strings exactly).
) : BaseAdapter() {

    /**
     * This one holder is shared by all rows and is only valid during a single getView call.
     */
    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return totals.size
    }

    override fun getItem(position: Int): String {
        return totals[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Rows are for display only and cannot be selected.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var newView = convertView   // Is this a reference to the previous view, or uninitialized?

        if (newView == null) {
            /* No existing view, create a new view for the ViewHolder */
            newView = LayoutInflater.from(context).inflate(R.layout.statistics____header_list_item, parent, false)

            /* This is a new view, so create a new instance of ViewHolder */
            viewHolder = ViewHolder()
            viewHolder!!.itemView = newView!!.findViewById(R.id.tabs_total)
            viewHolder!!.itemViewCount = newView.findViewById(R.id.tabs_count)

            newView.tag = viewHolder
        } else {
            /* The view is reused, then we can retrieve the viewholder of the view */
            viewHolder = newView.tag as ViewHolder
        }
            /*
            Update UI elements here using the local copy of viewHolder.
            If your content is dynamic, make sure you have updated
            the ViewHolder fields and just re-update the view here.
        */
            viewHolder!!.itemView!!.text = totals[position]
            // This fails with an index error if counts is shorter than totals.
            viewHolder!!.itemViewCount!!.text = counts[position]
            return newView

    }

    /**
     * Holds references to the views of a row so they do not have to be looked up again.
     */
    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var itemViewCount: TextView? = null
    }
}
