/*
 * Binds one list row per order ID, showing the table, the summed item price, the order ID and,
 * when payments are enabled, an icon for bill status. Rows are inflated once and recycled through
 * a ViewHolder kept in the view tag. The click listeners read the order ID from the row's order_id
 * text when clicked, not from the bound position. The SQLite adapter is opened for reading at
 * construction, and hasBills and allItemsPaid query it each time a row binds or a paid icon is
 * tapped. Deleting an order goes through the fragment's removeFromDatabase and refresh.
 */
package com.brimetia.waiterapp.Main

import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.annimon.stream.Stream
import com.brimetia.waiterapp.Helper.AbstractFragment
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Order.OrderItem
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Adapter for the items in [AbstractFragment]
 */
class ItemAdapterFrag/* Constructor*/(private val frag: AbstractFragment, private val context: Context, private val orderIds: ArrayList<String>, private val items: HashMap<String, ArrayList<OrderItem>>) : BaseAdapter() {
    /**
     * Shared field reassigned at the start of each getView call, so it refers only to the row
     * currently being bound.
     */
    private var viewHolder: ViewHolder? = null
    private val mySQLiteAdapter: SQLiteAdapter = SQLiteAdapter(this.context)

    init {

        mySQLiteAdapter.openToRead()
    }

    private fun getDefaultEnablePayment(): Boolean {
        return context.resources.getBoolean(R.bool.defaultEnablePayment)
    }

    override fun getCount(): Int {
        // One row per order ID; getItem returns that ID string and getItemId the plain position.
        return this.orderIds.size
    }

    override fun getItem(position: Int): String {
        return this.orderIds[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View?

        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.general____order_overview_delete, parent, false)
            viewHolder = ViewHolder()

            viewHolder!!.itemView = view.findViewById(R.id.text1)
            viewHolder!!.itemView2 = view.findViewById(R.id.text2)
            viewHolder!!.itemViewOrderId = view.findViewById(R.id.order_id)
            viewHolder!!.itemViewPrice = view.findViewById(R.id.price)
            viewHolder!!.itemViewPaid = view.findViewById(R.id.paid)

            // Listeners are attached only when a row is first inflated, so they must not capture
            // position; a recycled row now shows a different order.
            view.findViewById<ImageView>(R.id.cancel).setOnClickListener {
                // ask if user wants to delete,
                // if click yes -> delete item
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // `it` is the cancel ImageView, and its parent LinearLayout also holds
                            // the order_id TextView written during binding.
                            val row = it.parent as LinearLayout

                            val orderId = row.findViewById<TextView>(R.id.order_id).text.toString()
                            // The fragment removes the order and then reloads, which rebuilds the
                            // rows.
                            frag.removeFromDatabase(orderId, it)
                            frag.refresh()
                            dialog.dismiss()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }

                val dialog = AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.deleteAreYouSure))
                        .setPositiveButton(context.resources.getString(R.string.deletecaps), dialogClickListener)
                        .setNegativeButton(context.resources.getString(R.string.cancelcaps), dialogClickListener).show()

                // Called after show(), so the dialog's window exists; the background follows the
                // night mode preference.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
                }


            }

            view.findViewById<ImageView>(R.id.paid).setOnClickListener {
                // get order id from the row's order_id view
                val row = it.parent as LinearLayout

                val orderId = row.findViewById<TextView>(R.id.order_id).text.toString()

                // No bills means there is nothing to check, so an info toast is shown and the
                // payment check is skipped.
                if (!hasBills(orderId)) {
                    val string = context.getString(R.string.billAlreadyDeleted)
                    showToast(string, Toast.LENGTH_SHORT, ShowToast.INFO, true)
                    return@setOnClickListener
                }

                if (allItemsPaid(orderId)) {
                    val string = context.getString(R.string.allOrderItemsPaid)
                    showToast(string, Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
                } else {
                    val string = context.getString(R.string.notAllOrderItemsPaid)
                    showToast(string, Toast.LENGTH_SHORT, ShowToast.WARNING, true)
                }
            }

            view.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }


        /* set data (new or recycled) */
        val orderId = this.orderIds[position]
        // The map must hold a non-empty list for every ID: a missing key fails the cast, and an
        // empty list fails on index 0 below.
        val orderItems = this.items[this.orderIds[position]] as ArrayList<OrderItem>

        // table from first item
        val table = orderItems[0].table

        // Item prices are parsed from strings: "4.5" and "11" sum to 15.5, which formats as
        // "15.50". A non-numeric price throws.
        val sum: Double = Stream.of(orderItems).mapToDouble { item -> java.lang.Double.valueOf(item.price) }.sum()

        // price has to look like **.**,e.g. 15.50
        val price = String.format(Locale.US, "%.2f", sum)

        // Both text views get the table; the visibility settings below decide which one shows.
        viewHolder!!.itemView!!.text = table
        viewHolder!!.itemView2!!.text = table
        viewHolder!!.itemViewPrice!!.text = price
        viewHolder!!.itemViewOrderId!!.text = orderId

        // Icon states: red when there are no bills, green when every item is paid and billed,
        // orange otherwise.
        if (paymentEnabled()) {
            // check if orderId has bills connected
            // if not: show the not-interested icon
            if (!hasBills(orderId)) {
                viewHolder!!.itemViewPaid!!.setImageResource(R.drawable.ic_not_interested_red_24dp)
            } else {
                if (allItemsPaid(orderId)) {
                    viewHolder!!.itemViewPaid!!.setImageResource(R.drawable.ic_check_circle_green_24dp)
                } else {
                    viewHolder!!.itemViewPaid!!.setImageResource(R.drawable.ic_watch_later_orange_24dp)
                }
            }

            // Visibility is set in both branches because a recycled row keeps whatever the last
            // bind left.
            viewHolder!!.itemViewPaid!!.visibility = View.VISIBLE
            viewHolder!!.itemView!!.visibility = View.VISIBLE
            viewHolder!!.itemView2!!.visibility = View.GONE
        } else {
            viewHolder!!.itemViewPaid!!.visibility = View.GONE
            viewHolder!!.itemView!!.visibility = View.GONE
            viewHolder!!.itemView2!!.visibility = View.VISIBLE
        }


        return view!!
    }

    /**
     * Check if an orderId has bills in the database
     * @param orderId orderId to get bills from database from
     */
    private fun hasBills(orderId: String): Boolean {
        val cursor = mySQLiteAdapter.get_bills_from_order_id(orderId)
        // True when the query returns at least one row.
        val hasBills = cursor.moveToFirst()
        cursor.close()
        return hasBills
    }

    /**
     * Gets the status of the Enable Payment in Settings
     * Uses default-value from resources
     *
     * @return true if the payment feature is turned on
     */
    private fun paymentEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enablePayment", getDefaultEnablePayment())
    }

    /**
     * Checks if all items related to this orderId have been paid
     * i.e. each item is marked as paid && each item has a bill_id != null
     *
     * @param orderId orderId related to item
     */
    private fun allItemsPaid(orderId: String): Boolean {
        // Column 11 holds the paid flag (1 means paid) and column 9 the bill ID. The first row
        // that is unpaid or has a null bill ID returns false. An order with no rows returns true,
        // which is why callers check hasBills first.
        val cursor = mySQLiteAdapter.get_order_items_by_orderId(orderId)
        if (cursor.moveToFirst()) {

            do {
                val paid = cursor.getInt(11) == 1

                val billId = cursor.getString(9)

                if (!paid || billId == null) {
                    cursor.close()
                    return false
                }
            } while (cursor.moveToNext())
        }
        cursor.close()

        return true
    }

    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        // The show flag is passed through to ShowToast unchanged.
        ShowToast.show(context, msg, shortOrLong, type, show)
    }

    /**
     * Caches the row's view lookups so recycled rows skip findViewById.
     */
    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var itemView2: TextView? = null
        internal var itemViewOrderId: TextView? = null
        internal var itemViewPrice: TextView? = null
        internal var itemViewPaid: ImageView? = null
    }
}
