/*
 * Shows order items and their side notes as list rows, with a checkbox marking each item as paid.
 * getView inflates a row or reuses a recycled one, keeps the row's child views in a ViewHolder
 * stored as the row tag, and then fills the text, the checkbox and a nested list of side-note
 * rows.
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
import com.annimon.stream.function.Consumer
import com.brimetia.waiterapp.DTO.MenuSidenote
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.Utils
import com.brimetia.waiterapp.R

class
ItemAdapterOrderItemBillCheck(private val context: Context, private val menuSidenoteOrderItems: ArrayList<MenuSidenoteOrderItem>) :
    BaseAdapter() {
    // This one field is overwritten on every getView call, and the side-note loop later in that
    // same call reads it.
    private var viewHolder: ViewHolder? = null
    override fun getCount(): Int {
        return menuSidenoteOrderItems.size
    }

    // This returns the item's text, not the list element, and throws if orderItem is null.
    override fun getItem(position: Int): String? {
        return menuSidenoteOrderItems[position].orderItem!!.item
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        if (convertView == null) {
            convertView =
                LayoutInflater.from(context).inflate(R.layout.order____check_completed_parts_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertView.findViewById(R.id.text1);
            viewHolder!!.itemViewOrderId = convertView.findViewById(R.id.item_id)
            viewHolder!!.itemViewMulti = convertView.findViewById(R.id.multiplication)
            viewHolder!!.itemViewSeat = convertView.findViewById(R.id.seat)
            viewHolder!!.checkBox = convertView.findViewById(R.id.completedCheckbox)
            viewHolder!!.sidenotesView = convertView.findViewById(R.id.sideNotesLinearLayout)
            // The tag lets a recycled row get its holder back without calling findViewById again.
            convertView.setTag(viewHolder)
        } else viewHolder = convertView.tag as ViewHolder
        viewHolder!!.itemView!!.text = menuSidenoteOrderItems[position].orderItem!!.item
        // The quantity is always shown as 1 for each row, not read from the item.
        val standardMultiplication = "1" + context.getString(R.string.multiplicationPrice)
        viewHolder!!.itemViewMulti!!.text = standardMultiplication
        // For example, a seat value of 3 is shown as "S3".
        viewHolder!!.itemViewSeat!!.text = String.format("S%s", menuSidenoteOrderItems[position].orderItem!!.seat.toString())
        viewHolder!!.itemViewOrderId!!.text = menuSidenoteOrderItems[position].orderItem!!.id
        // The checkbox only shows isPaid; no listener is set here, so ticking it does not change
        // the item.
        viewHolder!!.checkBox!!.isChecked = menuSidenoteOrderItems[position].orderItem!!.isPaid

        // A recycled row still holds the previous position's side-note views, so without this they
        // would pile up.
        viewHolder!!.sidenotesView!!.removeAllViews()
        Stream.of(menuSidenoteOrderItems[position].sidenotes!!)
            .forEach(Consumer { sidenote: MenuSidenote ->
                val view =
                    LayoutInflater.from(context).inflate(R.layout.order____sidenotes_list_item_check_completed_parts, viewHolder!!.sidenotesView, false)
                val sidenoteTextView = view.findViewById<TextView>(R.id.sidenoteTextView)
                sidenoteTextView.text = "• " + sidenote.sidenote
                val sidenoteTextViewId = view.findViewById<TextView>(R.id.sidenoteTextViewId)
                sidenoteTextViewId.text = sidenote.id.toString()
                viewHolder!!.sidenotesView!!.addView(view)
            })
        // Throws if sidenotes is null; otherwise an empty list drops the container's margins and a
        // non-empty one adds them.
        if (menuSidenoteOrderItems[position].sidenotes!!.isEmpty()) {
            Utils.removeMargins(viewHolder!!.sidenotesView!!)
        } else {
            Utils.addMargins(viewHolder!!.sidenotesView!!, context)
        }
        return convertView
    }

    private class ViewHolder {
        internal var itemView: TextView? =null
        internal var checkBox: CheckBox? =null
        internal var itemViewOrderId: TextView? =null
        internal var itemViewMulti: TextView? =null
        internal var itemViewSeat: TextView? =null
        internal var sidenotesView: LinearLayout? =null
    }
}
