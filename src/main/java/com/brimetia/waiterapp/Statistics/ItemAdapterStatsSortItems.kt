package com.brimetia.waiterapp.Statistics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import com.brimetia.waiterapp.R

/*
    Adapter used in sort-alert-dialog for sorting items.
 */
class ItemAdapterStatsSortItems(private val context: Statistics, private val sortitems: ArrayList<String> // Labels of the sort options.
                     , private val checkedItems: ArrayList<Boolean>) : BaseAdapter() {   // Radio items as clicked

    /**
     * This one holder is shared by all rows and is only valid during a single getView call.
     */
    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return sortitems.size
    }

    override fun getItem(position: Int): String {
        return sortitems[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Rows do not react to list clicks; selection goes through the radio button's own click
     * listener.
     */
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
                // The position is looked up by label, so labels must be unique. indexOf returns
                // the first match, or -1 if the label is not found.
                context.setCurrentRadioButtonPosition(sortitems.indexOf(text))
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
        viewHolder!!.itemView!!.text = sortitems[position]
        // An empty checkedItems list means nothing is checked. Otherwise it needs an entry for
        // every position.
        viewHolder!!.itemView!!.isChecked = if (checkedItems.isNotEmpty()) checkedItems[position] else false

        return newView
    }

    /**
     * Holds a reference to the view of a row so it does not have to be looked up again.
     */
    private class ViewHolder {
        internal var itemView: RadioButton? = null
    }
}
