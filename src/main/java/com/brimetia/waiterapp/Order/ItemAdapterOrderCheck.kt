/*
 * Binds order items to list rows that show the item name, its id, a quantity of one, its seat, a
 * served checkbox and a nested list of sidenotes. The child views of each new row are looked up
 * once and cached in a holder stored as the row's tag, so recycled rows skip the lookups. On every
 * bind the sidenote container is emptied and refilled from the item's sidenotes, and its margins
 * depend on whether any exist.
 */
package com.brimetia.waiterapp.Order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.annimon.stream.Stream
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.Utils
import com.brimetia.waiterapp.R

class ItemAdapterOrderCheck(private val context: Context, private val order: Order, private val orderItems: ArrayList<MenuSidenoteOrderItem>) : BaseAdapter() {
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it carries no
     * state from one row to the next.
     */
    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return this.orderItems.size
    }

    /**
     * Returns the item's name rather than the list entry, and a null order item or name throws.
     */
    override fun getItem(position: Int): String{
        val orderItem = this.orderItems[position].orderItem
        return orderItem!!.item!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        if (convertView == null) {
            val layoutInflater = LayoutInflater.from(this.context)
            rowView = layoutInflater.inflate(R.layout.order____check_completed_parts_list_item, parent, false)
            // For a new row, the child views are found once here and attached through the tag for
            // later reuse.
            this.viewHolder = ViewHolder()
            this.viewHolder!!.itemView = rowView.findViewById(R.id.text1)
            this.viewHolder!!.itemViewOrderId = rowView.findViewById(R.id.item_id)
            this.viewHolder!!.itemViewMulti = rowView.findViewById(R.id.multiplication)
            this.viewHolder!!.itemViewSeat = rowView.findViewById(R.id.seat)
            this.viewHolder!!.checkBox = rowView.findViewById(R.id.completedCheckbox)
            this.viewHolder!!.sidenotesView = rowView.findViewById(R.id.sideNotesLinearLayout)
            rowView.tag = this.viewHolder
        } else {
            rowView = convertView
            // For a recycled row, the views cached when it was first inflated are reused.
            this.viewHolder = convertView.tag as ViewHolder
        }
        

        this.viewHolder!!.itemView!!.text = this.orderItems[position].orderItem!!.item
        // Quantity is always shown as 1 followed by the multiplication string resource.
        val standardMultiplication = "1" + this.context.getString(R.string.multiplicationPrice)
        this.viewHolder!!.itemViewMulti!!.text = standardMultiplication
        // A seat value of 3 is shown as "S3".
        this.viewHolder!!.itemViewSeat!!.text = String.format("S%s", this.orderItems[position].orderItem!!.seat)
        this.viewHolder!!.itemViewOrderId!!.text = this.orderItems[position].orderItem!!.id
        this.viewHolder!!.checkBox!!.isChecked = this.orderItems[position].orderItem!!.isServed




        val layout:LinearLayout = this.viewHolder!!.sidenotesView!!;

        // A recycled row still holds the previous item's sidenote views, so they are cleared
        // before the new ones are added.
        layout.removeAllViews();

        Stream.of(this.orderItems[position].sidenotes!!).forEach { sidenote ->

            val sideRowView = LayoutInflater.from(context).inflate(R.layout.order____sidenotes_list_item_check_completed_parts, viewHolder!!.sidenotesView, false)
           val textView = sideRowView.findViewById<TextView>(R.id.sidenoteTextView)
            textView.text = "• "+sidenote.sidenote


            val idTextView = sideRowView.findViewById<TextView>(R.id.sidenoteTextViewId)
            idTextView.text = sidenote.id.toString()

            // Each sidenote row is inflated without being attached and is added here, in list
            // order.
            viewHolder!!.sidenotesView!!.addView(sideRowView)
        };

        //Remove margins if no sidenotes
        if(this.orderItems[position].sidenotes!!.isEmpty()){
            // An item with no sidenotes gets its container's margins removed, and any other count
            // restores them through addMargins.
            Utils.removeMargins(this.viewHolder!!.sidenotesView!!)
        } else {
            Utils.addMargins(this.viewHolder!!.sidenotesView!!, context)
        }

        return rowView
    }

    /**
     * Holds the child views of one row, found once when the row is first inflated.
     */
    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var itemViewOrderId: TextView? = null
        internal var itemViewMulti: TextView? = null
        internal var itemViewSeat: TextView? = null
        internal var checkBox: CheckBox? = null

        internal var sidenotesView: LinearLayout? = null
    }

}
