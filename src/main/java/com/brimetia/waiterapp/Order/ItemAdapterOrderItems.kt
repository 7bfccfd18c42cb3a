/*
 * An Android list adapter that draws one row for each element of `items`, showing the item name,
 * its price, how many matching entries `itemsAll` holds, and the entry's side notes. Row buttons
 * read the name and price back from the row's own text views and call into the `Order` screen to
 * add one entry, remove one, or remove all after a confirm dialog. Side notes for those calls are
 * collected by `Order.getSidenotes` from the row's layout. When `Order.isAllChecked` reports a
 * row's entries as fully checked, the row gets a green background, a darker green when the
 * night-mode preference is on.
 */
package com.brimetia.waiterapp.Order

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.annimon.stream.Stream
import com.brimetia.waiterapp.DTO.MenuSidenote
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.Utils
import com.brimetia.waiterapp.R

class ItemAdapterOrderItems(val order: Order,
                            private var items: ArrayList<MenuSidenoteOrderItem>,
                            private var itemsAll: ArrayList<MenuSidenoteOrderItem>): BaseAdapter() {
    /**
     * The `Order` screen doubles as the `Context` for inflating layouts, reading resources and
     * reading preferences.
     */
    private val context: Context = order
    /**
     * This single field is overwritten on every `getView` call, so it only holds the holder of the
     * row currently being bound and keeps no per-row state.
     */
    private var viewHolder: ViewHolder? = null

    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var sidenotesView: LinearLayout? = null
        internal var itemViewMulti: TextView? = null
        internal var itemViewPrice: TextView? = null
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Returning false for every position makes rows themselves inert, so interaction happens only
     * through the add and cancel image views.
     */
    override fun isEnabled(pos: Int): Boolean {
        return false
    }
    /**
     * Returns the item name rather than the whole entry, and throws if `orderItem` or `item` is
     * null.
     */
    override fun getItem(position: Int): String {
        return items[position].orderItem!!.item!!
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getView(position: Int, convertViewInit: View?, parent: ViewGroup): View {
        var convertView = convertViewInit
        // Listeners are attached only when a row is first inflated. They never capture `position`;
        // instead they read the name and price from sibling views at click time, so a recycled row
        // acts on whatever entry it currently shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.order____list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertView!!.findViewById(
                R.id.text1)
            viewHolder!!.itemViewPrice = convertView!!.findViewById(R.id.price)
            viewHolder!!.itemViewMulti = convertView!!.findViewById(R.id.multiplication)
            viewHolder!!.sidenotesView= convertView!!.findViewById(R.id.sideNotesLinearLayout)
            val cancelView: ImageView = convertView!!.findViewById(R.id.cancel)
            cancelView.setOnClickListener { v ->
                val item = (v.parent as LinearLayout).findViewById<TextView>(R.id.text1).text.toString()
                // The button's parent holds the name view, and its grandparent is handed to
                // `getSidenotes`. A click therefore depends on the cancel and add buttons sitting
                // exactly at this depth in the row layout.
                order.remove(item, order.getSidenotes(v.parent.parent as LinearLayout))
            }
            cancelView.setOnLongClickListener {v ->
                val dialogClickListener = { dialog: DialogInterface, which: Int ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            val item = (v.parent as LinearLayout).findViewById<TextView>(R.id.text1).text.toString()
                            // Runs only on the positive button; the negative button just closes
                            // the dialog.
                            order.removeAllOrderItems(item, order.getSidenotes(v.parent.parent as LinearLayout))
                            dialog.dismiss()
                        }

                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }

                val builder = AlertDialog.Builder(context)
                val dialog =  builder.setMessage(context.resources.getString(R.string.refreshOrderItems))
                    .setPositiveButton(context.resources.getString(R.string.deletecaps), dialogClickListener)
                    .setNegativeButton(context.resources.getString(R.string.cancelcaps), dialogClickListener)
                    .show()

                // The dialog background is set after `show()`, choosing the drawable from the same
                // night-mode preference used for row colours.
                val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val darkMode: Boolean = sharedPreferences.getBoolean("enableNightMode", false)
                if (darkMode) {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
                // Returning true consumes the long press, so the single-item removal in the click
                // listener does not also fire.
                return@setOnLongClickListener true
            }
            val addView: ImageView = convertView!!.findViewById(R.id.add)
            addView.setOnClickListener { v ->
                val item = (v.parent as LinearLayout).findViewById<TextView>(R.id.text1).text.toString()
                val price = (v.parent as LinearLayout).findViewById<TextView>(R.id.price).text.toString()
                // The new entry is built from the displayed text, so its price is exactly the
                // string the price view shows.
                val clickOrderItem = OrderItem(
                    item,
                    price
                )
                order.addOrderItem(clickOrderItem, order.getSidenotes(v.parent.parent as LinearLayout))
            }
            convertView!!.tag = viewHolder
        } else {
            viewHolder = convertView!!.tag as ViewHolder
        }
        viewHolder!!.itemView!!.text = items[position].orderItem!!.item
        viewHolder!!.itemViewPrice!!.text = items[position].orderItem!!.price
        // Recycled rows still hold the previous entry's side-note views, so these are cleared
        // before new ones are added.
        viewHolder!!.sidenotesView!!.removeAllViews()
        Stream.of(items[position].sidenotes!!).forEach { sidenote: MenuSidenote ->
            val layoutInflater = LayoutInflater.from(context)
            val listItem = layoutInflater.inflate(R.layout.order____sidenotes_list_item, viewHolder!!.sidenotesView, false)

            val sidenotesView: TextView = listItem.findViewById(R.id.sidenoteTextView)
            sidenotesView.text = "• " + sidenote.sidenote

            val sidenotesViewId: TextView = listItem.findViewById(R.id.sidenoteTextViewId)
            // The id is kept in its own text view next to the display text, so the side note can
            // be identified from the row's views alone.
            sidenotesViewId.text = sidenote.id.toString()
            viewHolder!!.sidenotesView!!.addView(listItem)

        }
        val sidenotes = items[position].sidenotes!!
        if (sidenotes.isEmpty()){
            Utils.removeMargins(viewHolder!!.sidenotesView!!)
        } else {
            Utils.addMargins(viewHolder!!.sidenotesView!!, context)
        }
        // Counts entries in `itemsAll` that are equal to this row's entry. For example, three
        // equal entries give "3" followed by the `multiplicationPrice` string.
        val multCount = ((itemsAll.count { it == items[position] }).toString()) + context.getString(R.string.multiplicationPrice)
        viewHolder!!.itemViewMulti!!.text = multCount


        val elementClicked = viewHolder!!.itemView!!.text.toString()
        if (order.isAllChecked(
                elementClicked,
                sidenotes
            )
        ) {
            val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val darkMode: Boolean = sharedPreferences.getBoolean("enableNightMode", false)
            if (darkMode) {
                convertView!!.setBackgroundResource(R.drawable.buttonshapelightdarkgreen)
            } else {
                convertView!!.setBackgroundResource(R.drawable.buttonshapelightgreen)
            }
        } else {
            // A resource of 0 clears the background, so a recycled row that was green does not
            // stay green for an unchecked entry.
            convertView!!.setBackgroundResource(0)
        }
        return convertView!!
    }
}
