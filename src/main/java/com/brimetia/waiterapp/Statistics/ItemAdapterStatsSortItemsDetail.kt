package com.brimetia.waiterapp.Statistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import com.brimetia.waiterapp.R

/*
    Adapter used in sort-alert-dialog for sorting items of detail.
 */
class ItemAdapterStatsSortItemsDetail(private val context: Statistics, private var sortitems: ArrayList<String> // Labels of the sort options.
                     , private var checkedItems: ArrayList<Boolean> // Radio items as clicked.
                     , private var showList: ArrayList<Boolean>) : BaseAdapter() {   // Boolean list of which items to show.

    private var viewHolder: ViewHolder? = null
    /**
     * Offset is the number of hidden items before the first shown one. It is refreshed only in
     * getCount.
     */
    private var offset: Int = 0

    // Counts the items to show and updates the offset.
    private fun getShowCount(): Int {
        offset = setOffset()
        return showList.count { it }
    }

    override fun getCount(): Int {
        return getShowCount()
    }

    // Calculates the offset: the number of hidden items before the first shown one.
    private fun setOffset(): Int {
        var count: Int = 0
        // If every entry is false, the offset equals the list size and the count is 0, so no rows
        // are shown.
        for (b in showList) {
            if (b) {
                break
            }
            count++
        }
        return count
    }

    override fun getItem(position: Int): String {
        return sortitems[shownIndex(position)]
    }

    // The index in sortitems of the shown row at position; hidden items are skipped.
    private fun shownIndex(position: Int): Int {
        return showList.indices.filter { showList[it] }[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var newView = convertView   // Is this a reference to the previous view, or uninitialized?

        if (newView == null) {
            /* No existing view, create a new view for the ViewHolder */

            newView = LayoutInflater.from(context).inflate(R.layout.statistics____sort_dialog_radio, parent, false)

            /* This is a new view, so create a new instance of ViewHolder */
            viewHolder = ViewHolder()
            viewHolder!!.itemView = newView!!.findViewById(R.id.sort_radio_button)

            viewHolder!!.itemView!!.setOnClickListener { view ->
                val text = (view as RadioButton).text.toString()
                // This passes the index in the full sortitems list, not the shown row position.
                context.setCurrentRadioButtonPosition2(sortitems.indexOf(text))
            }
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
        viewHolder!!.itemView!!.text = sortitems[shownIndex(position)]
        viewHolder!!.itemView!!.isChecked = if (checkedItems.isNotEmpty()) checkedItems[shownIndex(position)] else false

        return newView
    }

    /**
     * Holds a reference to the view of a row so it does not have to be looked up again.
     */
    private class ViewHolder {
        internal var itemView: RadioButton? = null
    }
}
