/*
 * Shows the bills of one order, chosen by the "table" and "orderId" intent extras, in a list drawn
 * by ItemAdapterBillingLines. readDatabase empties the three lists and refills them in a fixed
 * order: first the bill records, which it then sorts, and then the order's items. Each item goes
 * into the full item list, into the unpaid list if it is unpaid, and onto the bill whose id it
 * carries. Bills must be loaded first, because items are matched only against bills already in the
 * list. removeBill and paidBill are the public entry points, and both end by reloading everything.
 */
package com.brimetia.waiterapp.Billing

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.annimon.stream.Stream
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Main.CustomActionBarActivity
import com.brimetia.waiterapp.Order.OrderItem
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter

class BillActivity : CustomActionBarActivity() {

    private lateinit var noBills: RelativeLayout

    private lateinit var menuSidenotesOrderItems: ArrayList<MenuSidenoteOrderItem>
    private lateinit var allMenuSidenotesOrderItems: ArrayList<MenuSidenoteOrderItem>

    private lateinit var listView: ListView
    private var currentTable: String? = null
    private var orderId: String? = null

    /**
     * The adapter holds this same list, so it is cleared and refilled in place, never replaced,
     * and the adapter always sees current data.
     */
    internal var bills: ArrayList<Bill>? = null
    private lateinit var mySQLiteAdapter: SQLiteAdapter
    private lateinit var context: Context

    private lateinit var adapter: ItemAdapterBillingLines

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation returns RESULT_OK to the caller, the same as the back button.
        return if (item.itemId == android.R.id.home) {
            setResult(Activity.RESULT_OK)
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bill____)

        context = this
        currentTable = intent.getStringExtra("table")
        orderId = intent.getStringExtra("orderId")
        mySQLiteAdapter = SQLiteAdapter(context)
        // Kept in write mode between reads; readDatabase switches to read mode for each query and
        // back to write mode afterwards.
        mySQLiteAdapter.openToWrite()

        listView = findViewById(R.id.billListView)
        noBills = findViewById(R.id.no_bills)

        bills = ArrayList()
        menuSidenotesOrderItems = ArrayList()
        allMenuSidenotesOrderItems = ArrayList()
        adapter = ItemAdapterBillingLines(context, this@BillActivity, bills!!)
        listView.adapter = adapter

        nightMode()

        setActionBarTitle(resources.getString(R.string.bills) + " " + currentTable)

        findViewById<RelativeLayout>(R.id.addBill).setOnClickListener {
            // Only unpaid items are offered for a new bill; when none are left, a success toast
            // reports that everything is paid.
            if (menuSidenotesOrderItems.size == 0) {
                showToast(getString(R.string.allOrderItemsPaid), Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
            } else {
                BillingDialog(
                    this@BillActivity,
                    context,
                    currentTable!!,
                    menuSidenotesOrderItems
                )
            }
        }

        listView.setOnItemClickListener { adapterView, view, i, l ->
            val billId = view.findViewById<TextView>(R.id.bill_id).text.toString()
            val list = Stream.of(allMenuSidenotesOrderItems).filter {
                it.orderItem!!.isPaid && it.orderItem!!.billId == billId
            }.toList() as ArrayList<MenuSidenoteOrderItem>
            BillingDialog(this@BillActivity, context, currentTable!!, list)
        }

        readDatabase()

    }

    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(context, msg, shortOrLong, type, show)
    }

    private fun nightMode() {}

    private fun clearLists() {
        bills!!.clear()
        menuSidenotesOrderItems.clear()
        allMenuSidenotesOrderItems.clear()
    }

    fun removeBill(billId: String) {
        // Deletes the bill row, then clears the bill id and the paid flag of each of its items in
        // both the order item and statistics tables, then reloads. billId must be present in
        // bills, otherwise toList()[0] throws.
        mySQLiteAdapter.remove_bill(billId)
        val orderItemIds =
            Stream.of(bills!!).filter { it.id == billId
            }.toList()[0].itemIds
        for (orderItemId in orderItemIds!!) {
            mySQLiteAdapter.update_bill_order_item(orderItemId, null)
            mySQLiteAdapter.update_bill_order_item_statistics(orderItemId, null)
            mySQLiteAdapter.update_paid_order_item_by_item_id(orderItemId, false)
            mySQLiteAdapter.update_paid_order_item_statistics_by_item_id(orderItemId, false)
        }
        readDatabase()
    }

    fun paidBill() {
        // Reloads everything so the list reflects changes made through the billing dialog.
        readDatabase()
    }

    private fun readDatabase() {
        clearLists()
        val c = mySQLiteAdapter.openToRead().get_bills_from_order_id(orderId!!)
        if (c.moveToFirst()) {
            do {
                // Columns are read by position as id, paid amount, billing type and name, which is
                // the parameter order of addToLists.
                addToLists(
                    c.getString(0),
                    c.getString(1),
                    c.getString(2),
                    c.getString(3)
                )
            } while (c.moveToNext())
        }
        c.close()
        mySQLiteAdapter.openToWrite()

        // order bills by name, case-insensitive, descending
        bills!!.sortWith { o1, o2 -> o1.name.compareTo(o2.name, ignoreCase = true) }
        // Reversing the case-insensitive ascending order turns ["a", "B", "c"] into ["c", "B",
        // "a"].
        bills!!.reverse()

        val c2 = mySQLiteAdapter.openToRead().get_order_items_by_orderId(orderId!!)
        if (c2.moveToFirst()) {
            do {
                addOrderItemsToLists(OrderItem.fromCursor(c2))
            } while (c2.moveToNext())
        }
        c2.close()
        mySQLiteAdapter.openToWrite()


        notifyDatasetChanged()

    }

    private fun notifyDatasetChanged() {
        // Hides the list and shows the empty placeholder when there are no bills.
        if (bills!!.size == 0) {
            listView.visibility = View.GONE
            noBills.visibility = View.VISIBLE
        } else {
            noBills.visibility = View.GONE
            listView.visibility = View.VISIBLE
        }
        adapter.notifyDataSetChanged()
    }

    private fun addToLists(id: String, paidAmount: String?, billingType: String?, name: String) {
        // A null paid amount becomes 0.0 and a null type becomes NO_BILL; a type string that names
        // no enum constant makes valueOf throw.
        bills!!.add(Bill(id, name, ArrayList(), if (paidAmount != null) java.lang.Double.parseDouble(paidAmount) else 0.0, if (billingType != null) BillingType.valueOf(billingType) else BillingType.NO_BILL))
    }

    private fun addOrderItemsToLists(orderItem: OrderItem) {
        val sidenotes = mySQLiteAdapter.get_sidenotes_order_item(orderItem.id!!)
        val menuSidenoteOrderItem = MenuSidenoteOrderItem(sidenotes, orderItem)
        // Every item goes into the full list, but only unpaid ones can be put on a new bill.
        if (!orderItem.isPaid) {
            menuSidenotesOrderItems.add(menuSidenoteOrderItem)
        }
        allMenuSidenotesOrderItems.add(menuSidenoteOrderItem)
        val list = Stream.of(bills!!).filter { it.id == orderItem.billId }.toList()
        // An item whose billId matches no loaded bill stays in the item lists but is attached to
        // no bill.
        if (list.size != 0) {
            list[0].addItemId(orderItem.id!!)
        }
    }
}
