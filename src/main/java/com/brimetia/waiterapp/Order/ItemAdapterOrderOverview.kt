/*
 * Binds a list of ordered menu items to rows that each show the item name, a bulleted list of its
 * sidenotes and a multiplier label. The multiplier is found by counting how many entries of the
 * full order list equal the displayed entry. Rows are recycled through a ViewHolder stored in each
 * row's tag, and no row is clickable.
 */
package com.brimetia.waiterapp.Order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.annimon.stream.Stream
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.Utils
import com.brimetia.waiterapp.R

/**
 * orders supplies the visible rows, while ordersFull is only scanned to count repeats of each
 * visible entry.
 */
class ItemAdapterOrderOverview(private val context: Context, private var orders: ArrayList<MenuSidenoteOrderItem>, private var ordersFull: ArrayList<MenuSidenoteOrderItem>): BaseAdapter() {
    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return orders.size
    }
    override fun getItem(position: Int): String {
        // Throws a NullPointerException if the entry's orderItem or its item is null.
        return orders[position].orderItem!!.item!!
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row: View
        if(convertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            row = layoutInflater.inflate(R.layout.general____order_overview, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = row.findViewById(R.id.text1)
            viewHolder!!.itemViewMulti = row.findViewById(R.id.multiplication)
            viewHolder!!.sidenotesView = row.findViewById(R.id.sideNotesLinearLayout)
            row.tag = viewHolder
        } else {
            row = convertView
            // A recycled row already holds its ViewHolder in its tag, so no views are looked up
            // again.
            viewHolder = convertView.tag as ViewHolder
        }

        val orderItem = orders[position];
        viewHolder!!.itemView!!.text = orderItem.orderItem!!.item!!
        // A recycled row still holds the sidenote views of the entry it showed before, so they are
        // cleared before the new ones are added.
        viewHolder!!.sidenotesView!!.removeAllViews()
        // Each sidenote gets its own inflated row, and a null sidenotes list throws here.
        Stream.of(orders[position].sidenotes!!).forEach {
            val sidenotelayoutInflater = LayoutInflater.from(context)
            val sidenoteview = sidenotelayoutInflater.inflate(R.layout.order____sidenotes_list_item, viewHolder!!.sidenotesView, false)
            val sidenoteTextView = sidenoteview.findViewById<TextView>(R.id.sidenoteTextView)
            sidenoteTextView.text = "•" + " " + it.sidenote
            val sidenoteTextViewId = sidenoteview.findViewById<TextView>(R.id.sidenoteTextViewId)
            // The sidenote id is written into a second text view as a string.
            sidenoteTextViewId.text = "" + it.id
            viewHolder!!.sidenotesView!!.addView(sidenoteview)
        }
        Utils.removeMargins(viewHolder!!.sidenotesView!!)

        // number of times this entry occurs in the full order list
        var count = 0
        // Matching uses equals on the whole entry, so every equal copy in ordersFull adds to the
        // count.
        for(orderFull in ordersFull) {
            if(orderFull == orders[position]) {
                // addExact throws ArithmeticException instead of wrapping past Int.MAX_VALUE.
                count = Math.addExact(count, 1)
            }
        }
        // If an entry appears 3 times in ordersFull, the label is "3" followed by the
        // multiplicationPrice string.
        val multiplyString = count.toString() + context.getString(R.string.multiplicationPrice)
        viewHolder!!.itemViewMulti!!.text = multiplyString
        return row
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun isEnabled(position: Int): Boolean {
        return false
    }

    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var itemViewMulti: TextView? = null
        internal var sidenotesView: LinearLayout? = null
    }
}
