/*
 * Shows the printed orders stored in the local database as a list of order ids. For the selected
 * order it shows its items with total, paid amount, tax and bill type, and it shows grand totals
 * across every order. onCreateView binds the views, opens three SQLiteAdapter instances and
 * installs the listeners. readDatabase refills the shared mListOrderIds, orderItems and bills,
 * which ItemAdapterFrag renders, and itemClick rebuilds the overview for one position.
 * selectedItem, which is -1 for none, links these steps: the bill screen, the bill reset and
 * onResume all read it. The adapters are opened in onCreateView and onResume and closed in
 * onPause, so database calls belong between those.
 */
package com.brimetia.waiterapp.Main.Fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.annimon.stream.Stream
import com.brimetia.waiterapp.Billing.Bill
import com.brimetia.waiterapp.Billing.BillActivity
import com.brimetia.waiterapp.Billing.BillingType
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.AbstractFragment
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Main.ItemAdapterFrag
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.Order.ItemAdapterOrderOverview
import com.brimetia.waiterapp.Order.OrderItem
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter

import java.util.HashSet
import java.util.Locale

/**
 * Overrides refresh and removeFromDatabase from AbstractFragment, and passes itself to
 * ItemAdapterFrag together with the shared order id list and order item map.
 */
class ThirdFragment : AbstractFragment() {

    // ============== Variable names ===============
    private var currency: String? = null
    /**
     * Both are assigned only in onCreateView, so the many !! reads of them in other methods throw
     * if they run before the view exists.
     */
    private var _view: View? = null
    private var _context: Context? = null


    // ============== Listview adapters ===============
    private var adapter: ItemAdapterFrag? = null
    /**
     * onCreateView builds this twice, and the second instance is the one attached to
     * overzichtListView.
     */
    private var overviewAdapter: ItemAdapterOrderOverview? = null

    // ============== Listviews, TextViews, ... ===============
    private var listView: ListView? = null
    /**
     * Holds the table of the selected order, or the placeholder text after refresh; openPaidDialog
     * sends its current text as the "table" extra.
     */
    private var textView: TextView? = null
    private var overzichtTextViewPrice: TextView? = null
    private var overzichtTextViewPaid: TextView? = null
    private var overzichtTextViewTax: TextView? = null
    private var overzichtTextViewBillType: TextView? = null
    private var grandTotal: TextView? = null
    private var grandTotalPaid: TextView? = null
    private var grandTotalTax: TextView? = null

    private var overzichtListView: ListView? = null
    private var overzichtTextView: TextView? = null
    private var printButton: Button? = null

    // ============== Layouts ===============
    private var paidLayout: LinearLayoutCompat? = null
    /**
     * Shown in place of listView whenever mListOrderIds is empty, see notifyDatasetChanged.
     */
    private var no_orders_layout: RelativeLayout? = null

    // ============== Database ===============
    var mySQLiteAdapterOrderItems: SQLiteAdapter? = null
    /**
     * Three separate adapters on the same context; all three are opened and closed together in
     * onCreateView, onResume and onPause.
     */
    var mySQLiteAdapterStatistics: SQLiteAdapter? = null
    var mySQLiteAdapterBills: SQLiteAdapter? = null

    // ============== Long press variables ===============
    var long_bill_click_active: Boolean = false
    /**
     * long_bill_click_active is set when the bill reset dialog appears, so the ACTION_UP that ends
     * the long press does not also open the bill screen; longPressColor is chosen by nightMode.
     */
    private var longPressColor = 0

    // ============== Misc ===============
    private var selectedItem: Int = 0
    /**
     * selectedItem is a position in mListOrderIds, or -1 when nothing is selected; prefs is the
     * app's private file and is read only for the currency, while the other settings come from the
     * default shared preferences.
     */
    private var prefs: SharedPreferences? = null

    // ============== Bills ===============
    var bills: HashMap<String, ArrayList<Bill>>? = null // Hashmap (orderId, List(Bill))

    // ============== Orders ===============
    private val orderItems: HashMap<String, ArrayList<OrderItem>> = HashMap() // Hashmap (orderId, List(OrderItem))
    /**
     * Holds order ids in the order their first item appears in the cursor; its positions are the
     * list view positions, and each id has an entry in orderItems, though not always in bills.
     */
    val mListOrderIds = ArrayList<String>()

    /**
     * The list passed first to the overview adapter gets one entry per distinct item and sidenote
     * combination, while the Full list keeps every item of the selected order.
     */
    private val mListOrdersCurrentTable = ArrayList<MenuSidenoteOrderItem>()
    private val mListOrdersCurrentTableFull = ArrayList<MenuSidenoteOrderItem>()

    /**
     * Fallback used when the "enablePayment" preference has never been written.
     */
    private val defaultEnablePayment: Boolean
        get() = _context!!.resources.getBoolean(R.bool.defaultEnablePayment)

    /**
     * The currency alone, used as a prefix for price labels; it throws until set_currency has run.
     */
    private val pricesString: String
        get() = currency!!

    /**
     * Each label is built from string resources joined by spaces, so translations decide the
     * wording.
     */
    private val totalPaidString: String
        get() = _context!!.resources.getString(R.string.total) + " " +
                _context!!.resources.getString(R.string.paid) + " " +
                pricesString

    private val taxString: String
        get() = _context!!.resources.getString(R.string.paid) + " " +
                _context!!.resources.getString(R.string.tax)

    private val totalTaxString: String
        get() = _context!!.resources.getString(R.string.total) + " " +
                _context!!.resources.getString(R.string.paid) + " " +
                _context!!.resources.getString(R.string.tax)

    private val totalString: String
        get() = _context!!.resources.getString(R.string.total) + " " + pricesString

    private val paidString: String
        get() = _context!!.resources.getString(R.string.paid) + " " + pricesString


    private val defaultAmount: String
        get() = _context!!.resources.getString(R.string.defaultAmount)

    private val defaultTax: String
        get() = _context!!.resources.getString(R.string.defaultTax)

    /**
     * The "tax_amount" Int falls back to the defaultTax resource. It becomes a decimal string from
     * tax / 1000 (integer division) and its last two digits padded to two, and that value is then
     * divided by 100. For 2150 this gives "2.50", so the factor is 0.025, and an amount of 100.0
     * returns "2.50". Locale.US keeps a dot as the separator on any device locale.
     */
    private fun getTaxAmount(amount: Double): String {
        val tax: Int = PreferenceManager.getDefaultSharedPreferences(context).getInt("tax_amount", resources.getInteger(R.integer.defaultTax))
        val calcTax = "${tax / 1000}.${tax.toString().takeLast(2).padStart(2, '0')}".toFloat() / 100
        return "%.2f".format(Locale.US, amount * calcTax)
    }

    /**
     * The same key is read back in onCreateView and passed to itemClick; a saved -1 makes
     * itemClick fall through to refresh.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("com.example.waiterapp.current_selected_item_2", selectedItem)
    }


    /**
     * Needs _view and _context to be set, so onCreateView calls it right after inflating.
     */
    private fun nightMode() {
        val divider: View = _view!!.findViewById(R.id.divider)
        if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
            divider.setBackgroundColor(ContextCompat.getColor(_context!!, R.color.white))
            longPressColor = ContextCompat.getColor(_context!!, R.color.dragDarkColor)
        } else {
            divider.setBackgroundColor(ContextCompat.getColor(_context!!, R.color.blue))
            longPressColor = ContextCompat.getColor(_context!!, R.color.darkgrey)
        }
    }

    /**
     * Only makes the help item visible; onOptionsItemSelected handles the click.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Show help menu
        menu.findItem(R.id.action_info).isVisible = true
    }

    /**
     * Shows a single-button tips dialog for action_info and returns true to consume it; the
     * negative button view is hidden and the window background is picked after show() by the night
     * mode setting. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_info) {
            val dialog: AlertDialog = AlertDialog.Builder(_context!!)
                    .setTitle(getString(R.string.tipsAndTricks))
                    .setMessage(getString(R.string.longPressBill))
                    .setPositiveButton(resources.getString(R.string.okcaps)) { dialog, _ -> dialog.dismiss() }
                    .show()
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
            if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        _view = inflater.inflate(R.layout.main____third_tab, container, false)
        _context = context

        // show the options menu
        setHasOptionsMenu(true)

        //Night mode set
        nightMode()

        listView = _view!!.findViewById(R.id.listview)
        textView = _view!!.findViewById(R.id.orderTextView)
        // Cleared on every new view, so a flag left over from a previous view cannot suppress the
        // next tap.
        long_bill_click_active = false

        // Must come before set_currency, which reads prefs, and that must come before
        // setDefaultPrices, which reads pricesString.
        prefs = _context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)

        // Initialize bills hash map
        bills = HashMap()

        // grandtotal text views
        grandTotal = _view!!.findViewById(R.id.grand_total)
        grandTotalPaid = _view!!.findViewById(R.id.grand_total_paid)
        grandTotalTax = _view!!.findViewById(R.id.grand_total_tax)

        // overview items
        overzichtTextViewPrice = _view!!.findViewById(R.id.overzichtOrderTextViewPrice)
        overzichtTextViewPaid = _view!!.findViewById(R.id.overzichtOrderTextViewPricePaid)
        overzichtTextViewTax = _view!!.findViewById(R.id.overzichtOrderTextViewTax)
        overzichtTextViewBillType = _view!!.findViewById(R.id.overzichtOrderTextViewBillType)
        no_orders_layout = _view!!.findViewById(R.id.no_orders)

        //prices
        set_currency()
        // bills must already exist here, because updateGrandTotal dereferences it. On a fresh
        // fragment both maps are still empty, so both grand totals read 0.00 until readDatabase
        // runs.
        setDefaultPrices()

        // order items
        updateGrandTotal()

        overzichtListView = _view!!.findViewById(R.id.overzichtOrderListview)
        overzichtTextView = _view!!.findViewById(R.id.overzichtOrderTextView)
        printButton = _view!!.findViewById(R.id.printButton)

        // initialize new adapter
        mySQLiteAdapterOrderItems = SQLiteAdapter(_context!!)
        mySQLiteAdapterStatistics = SQLiteAdapter(_context!!)
        mySQLiteAdapterBills = SQLiteAdapter(_context!!)
        // Opened for writing up front; readDatabase switches the order item adapter to read mode
        // and back to write mode around each cursor.
        mySQLiteAdapterOrderItems!!.openToWrite()
        mySQLiteAdapterStatistics!!.openToWrite()
        mySQLiteAdapterBills!!.openToWrite()

        //Adapters
        adapter = ItemAdapterFrag(this, _context!!, mListOrderIds, orderItems)
        overviewAdapter = ItemAdapterOrderOverview(_context!!, mListOrdersCurrentTable, mListOrdersCurrentTableFull)
        listView!!.adapter = adapter

        //Listener
        selectedItem = -1
        // A tap selects an order and fills the overview through itemClick.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ -> itemClick(i) }

        //On press print button
        printButton!!.setOnTouchListener(CustomOnTouchListener(_context!!, R.color.dimred, R.color.dimredlight))

        //On click print button
        printButton!!.setOnClickListener {
            // The adapter count is checked so the confirmation dialog only appears when there is
            // something to clear; otherwise an info toast is shown.
            if (listView!!.adapter.count != 0) {
                val dialogClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {

                            // Delete all finished order items
                            removeFromDatabaseAll()
                            // After the delete, refresh resets the overview to the placeholder
                            // state and sets selectedItem to -1.
                            refresh()
                            dialog.dismiss()
                        }

                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }
                val dialog: AlertDialog = AlertDialog.Builder(_context!!)
                        .setMessage(getString(R.string.refreshAreYouSureCompleted))
                        .setPositiveButton(_context!!.resources.getString(R.string.deletecaps), dialogClickListener)
                        .setNegativeButton(_context!!.resources.getString(R.string.cancelcaps), dialogClickListener)
                        .show()
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
            } else {
                val txt: String = _context!!.resources.getString(R.string.noPrintItems)
                showToast(txt, Toast.LENGTH_SHORT, ShowToast.INFO, true)
            }
        }

        overviewAdapter = ItemAdapterOrderOverview(_context!!, mListOrdersCurrentTable, mListOrdersCurrentTableFull)
        overzichtListView!!.adapter = overviewAdapter
        // A null divider removes the line between overview rows.
        overzichtListView!!.divider = null

        paidLayout = _view!!.findViewById(R.id.overzichtOrderGroup)

        //Listener for opening payment/bill dialog
        paidLayout!!.setOnTouchListener { _, event ->
            if (paymentEnabled()) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> paidLayout!!.setBackgroundColor(longPressColor)
                    MotionEvent.ACTION_UP -> {
                        paidLayout!!.setBackgroundColor(Color.TRANSPARENT)
                        // If a long press has already shown the reset dialog, the release only
                        // clears the flag.
                        if (!long_bill_click_active) {
                            openPaidDialog()
                        }
                        long_bill_click_active = false
                    }
                }
            }
            false
        }

        paidLayout!!.setOnLongClickListener {
            // Both branches return true, so the long click is always consumed, even when payment
            // is disabled.
            if (paymentEnabled()) {

                // Check if table is selected
                if (selectedItem == -1) {
                    val txt: String = _context!!.resources.getString(R.string.noTableNbSelected)
                    showToast(txt, Toast.LENGTH_SHORT, ShowToast.INFO, true)
                } else {
                    val dialogClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {

                                // get all the bills and remove them
                                val orderBills: ArrayList<Bill>? = bills!![mListOrderIds[selectedItem]]
                                if (orderBills != null) {
                                    val refreshBills: List<Bill?> = orderBills
                                    Stream.of(refreshBills).forEach { bill ->
                                        for (item_id in bill!!.itemIds!!) {
                                            mySQLiteAdapterOrderItems!!.update_bill_order_item(item_id, null)
                                            mySQLiteAdapterStatistics!!.update_bill_order_item_statistics(item_id, null)
                                            mySQLiteAdapterOrderItems!!.update_paid_order_item_by_item_id(item_id, false)
                                            mySQLiteAdapterStatistics!!.update_paid_order_item_statistics_by_item_id(item_id, false)
                                        }

                                        // delete bill from database completely
                                        mySQLiteAdapterBills!!.remove_bill(bill.id)
                                    }

                                    // itemClick rereads the database and rebuilds the overview,
                                    // and update then reads again and recomputes the grand totals.
                                    itemClick(selectedItem)//refresh list
                                    update()
                                } else {
                                    val error_txt: String = _context!!.resources.getString(R.string.billAlreadyDeleted)
                                    showToast(error_txt, Toast.LENGTH_SHORT, ShowToast.INFO, true)
                                }
                                dialog.dismiss()
                            }
                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    }


                    val dialog: AlertDialog = AlertDialog.Builder(_context!!)
                            .setMessage(getString(R.string.refreshBill))
                            .setPositiveButton(resources.getString(R.string.deletecaps), dialogClickListener)
                            .setNegativeButton(resources.getString(R.string.cancelcaps), dialogClickListener)
                            .create()
                    // The flag is raised when the dialog shows, before the finger lifts, so the
                    // touch listener's ACTION_UP skips openPaidDialog.
                    dialog.setOnShowListener {
                        long_bill_click_active = true
                    }
                    dialog.show()
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
                        dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                    } else {
                        dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
                    }
                }
                true
            } else {
                // Don't do anything when payment not enabled
                true
            }
        }

        // Restores the selection that onSaveInstanceState saved.
        if (savedInstanceState != null) {
            // Set current_item
            itemClick(savedInstanceState.getInt("com.example.waiterapp.current_selected_item_2"))
        }

        return _view
    }

    /**
     * Also controls whether the paid amount and bill type are shown, and whether paidLayout reacts
     * to touches.
     */
    internal fun paymentEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enablePayment", defaultEnablePayment)
    }

    private fun taxEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableTax", resources.getBoolean(R.bool.defaultEnableTax))
    }

    internal fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(_context!!, msg, shortOrLong, type, show)
    }

    /**
     * Without a selection a toast is shown; otherwise BillActivity gets the table text and the
     * order id of the selected position, with its finish tab turned off.
     */
    private fun openPaidDialog() {
        if (selectedItem == -1) {
            val txt: String = _context!!.resources.getString(R.string.noTableNbSelected)
            showToast(txt, Toast.LENGTH_SHORT, ShowToast.INFO, true)
        } else {
            val intent = Intent(_context, BillActivity::class.java)
            intent.putExtra("table", textView!!.text.toString())
            intent.putExtra("orderId", mListOrderIds[selectedItem])
            intent.putExtra("show_finish_tab", false)
            startActivity(intent)
        }
    }


    /**
     * Fills the four overview labels with resource defaults, for use when no order is selected.
     */
    private fun setDefaultPrices() {
        val defaultAmount = defaultAmount
        overzichtTextViewPrice!!.text = "$pricesString $defaultAmount"
        overzichtTextViewPaid!!.text = "$paidString $defaultAmount"
        overzichtTextViewTax!!.text = "$taxString $defaultTax"
        overzichtTextViewBillType!!.text = BillingType.NO_BILL.name
    }

    /**
     * Falls back to the currency string resource when the preference has never been set.
     */
    fun set_currency() {
        currency = prefs!!.getString("com.brimetia.waiterapp.currency", getString(R.string.currency))
    }

    /**
     * Calling onResume directly reopens the adapters and rereads the database. Since refresh has
     * set selectedItem to -1, its itemClick ends in refresh again.
     */
    fun refreshClearAll() {
        removeFromDatabaseAll()
        refresh()
        onResume()
    }

    /**
     * Clears the overview lists only through notifyDataSetChanged, so the old items stay until the
     * next itemClick fills them. Then it restores the defaults, recomputes the grand totals from
     * memory, shows the placeholder text and clears the selection.
     */
    override fun refresh() {
        textView!!.setText(R.string.tafelOfTakeOutNummer)
        overviewAdapter!!.notifyDataSetChanged()

        // default prices
        setDefaultPrices()

        // order items
        updateGrandTotal()
        toggleVisibility(true, false)
        selectedItem = -1
    }

    /**
     * Rereads the database first, so pos refers to the fresh mListOrderIds. A pos of -1 or one
     * past the end resets the view through refresh.
     */
    fun itemClick(pos: Int) {
        readDatabase()
        if (pos != -1 && listView!!.adapter.count > pos) {
            val orderId = mListOrderIds[pos]
            // The table is taken from the order's first item; every order id in the map has at
            // least one item, because addToLists creates each list with one.
            textView!!.text = orderItems[orderId]!![0].table
            mListOrdersCurrentTable.clear()
            mListOrdersCurrentTableFull.clear()
            // Get sidenotes
            val orderList = orderItems[orderId]!!
                    .map { orderItem -> MenuSidenoteOrderItem(mySQLiteAdapterBills!!.get_sidenotes_order_item(orderItem.id!!), orderItem) }

            // Remove duplicates of the same item with the same sidenotes
            val distinct = HashSet<Pair<String?, String>>()
            // Items are keyed by item name plus the sidenote list's toString. For example, two
            // "Cola" rows without sidenotes and one with [ice] give three full entries but two
            // unique ones. The same sidenotes in a different order count as different.
            val uniqueList = orderList.filter { o -> distinct.add(Pair(o.orderItem!!.item, o.sidenotes!!.map { it.sidenote }.toString())) }

            mListOrdersCurrentTable.addAll(uniqueList)
            mListOrdersCurrentTableFull.addAll(orderList)
            overviewAdapter!!.notifyDataSetChanged()
            toggleVisibility(false, true)

            // Update output texts
            val billList = bills!![orderId]
            // With no bill the paid value is the defaultPaidAmount resource. In both branches the
            // price is the sum of all item prices, while the tax is computed on the paid amount,
            // not on the price.
            if (billList == null) {
                val paidTotal = resources.getString(R.string.defaultPaidAmount).toDouble()
                overzichtTextViewPrice!!.text = "$pricesString ${"%.2f".format(Locale.US, orderItems[orderId]!!.sumByDouble { i -> i.price!!.toDouble() })}"
                overzichtTextViewPaid!!.text = "$paidString ${"%.2f".format(Locale.US, paidTotal)}"
                overzichtTextViewTax!!.text = "$taxString ${getTaxAmount(paidTotal)}"
                overzichtTextViewBillType!!.text = BillingType.NO_BILL.name
            } else {
                // Adds up paidAmount over all bills of this order, so with bills of 12.00 and 8.50
                // the label shows 20.50.
                val paidTotal = billList.sumByDouble { b -> b.paidAmount }
                overzichtTextViewPrice!!.text = "$pricesString ${"%.2f".format(Locale.US, orderItems[orderId]!!.sumByDouble { i -> i.price!!.toDouble() })}"
                overzichtTextViewPaid!!.text = "$paidString ${"%.2f".format(Locale.US, paidTotal)}"
                overzichtTextViewTax!!.text = "$taxString ${getTaxAmount(paidTotal)}"
                overzichtTextViewBillType!!.text = BillingType.BILL.name
            }

            // Save current selected item
            selectedItem = pos
        } else {
            //if item does not exist
            refresh()
        }
    }

    /**
     * Only (true, false) shows the placeholder text; every other pair shows the list. Both paths
     * then reapply the tax, payment and bill type visibility.
     */
    private fun toggleVisibility(text: Boolean, list: Boolean) {
        if (text && !list) {
            overzichtListView!!.visibility = View.GONE
            overzichtTextView!!.visibility = View.VISIBLE
        } else {
            overzichtListView!!.visibility = View.VISIBLE
            overzichtTextView!!.visibility = View.GONE
        }
        showBillInfo()
    }

    /**
     * Reloads the maps and grand totals without touching the selected order's overview.
     */
    fun update() {
        readDatabase()
        updateGrandTotal()
    }

    /**
     * Totals cover every loaded order: prices from all order items, and paid amounts from all
     * bills, with tax on the paid sum.
     */
    private fun updateGrandTotal() {
        val sumTotal: Double = orderItems.values.flatten().sumByDouble { orderItem -> orderItem.price!!.toDouble() }
        grandTotal!!.text = "$totalString ${"%.2f".format(Locale.US, sumTotal)}"

        val sumPaid: Double = bills!!.values.flatten().sumByDouble { bill -> bill.paidAmount }
        grandTotalPaid!!.text = "$totalPaidString ${"%.2f".format(Locale.US, sumPaid)}"
        grandTotalTax!!.text = "$totalTaxString ${getTaxAmount(sumPaid)}"//total tax

    }

    // make sure all values are up to date when the activity is resumed again
    public override fun onResume() {
        super.onResume()
        mySQLiteAdapterOrderItems!!.openToWrite()
        mySQLiteAdapterStatistics!!.openToWrite()
        mySQLiteAdapterBills!!.openToWrite()
        // Reopens the adapters closed in onPause and then reselects by position. If the list
        // shrank so that the position is out of range, itemClick resets the view instead.
        readDatabase()
        updateGrandTotal()
        itemClick(selectedItem)
    }

    // make sure the database is closed the app is paused
    public override fun onPause() {
        // Closing here means any database call between onPause and onResume runs on closed
        // adapters.
        super.onPause()
        mySQLiteAdapterOrderItems!!.close()
        mySQLiteAdapterStatistics!!.close()
        mySQLiteAdapterBills!!.close()
    }

    /**
     * Deletes only finished order items in the database, but empties every in-memory list; the
     * next readDatabase reloads whatever remains.
     */
    internal fun removeFromDatabaseAll() {
        mySQLiteAdapterOrderItems!!.delete_all_finished_order_item()

        // clear all values
        clearLists()
        notifyDatasetChanged()
    }

    /**
     * Clears the maps, loads order items whose sixth column is 1, and then loads the bills of each
     * collected order id. Each cursor is read with the adapter in read mode, and write mode is
     * restored after closing it.
     */
    private fun readDatabase() {
        clearLists()
        // get order items
        val cursor = mySQLiteAdapterOrderItems!!.openToRead().queue_all_order_item()
        if (cursor.moveToFirst()) {
            do {
                // only printed order items
                if (cursor.getInt(5) == 1) {
                    addToLists(OrderItem.fromCursor(cursor))
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        mySQLiteAdapterOrderItems!!.openToWrite()

        //get bills
        for (orderId in mListOrderIds) {
            val billCursor = mySQLiteAdapterOrderItems!!.openToRead().get_bills_from_order_id(orderId)
            if (billCursor.moveToFirst()) {
                do {
                    // Bill columns 0 to 3 are passed as id, amount, bill type and name.
                    addToLists(orderId, billCursor.getString(0), billCursor.getString(1), billCursor.getString(2), billCursor.getString(3))
                } while (billCursor.moveToNext())
            }
            billCursor.close()
            mySQLiteAdapterOrderItems!!.openToWrite()
        }
        notifyDatasetChanged()
    }

    /**
     * Shared by readDatabase and removeFromDatabaseAll; bills must already be set by onCreateView.
     */
    private fun clearLists() {
        mListOrderIds.clear()
        orderItems.clear()
        bills!!.clear()
    }

    /**
     * A null amount counts as 0.0 and a null type as NO_BILL; any other type must match a
     * BillingType name exactly, or valueOf throws IllegalArgumentException. The bill then gets the
     * ids of the order's items whose billId equals its id.
     */
    private fun addToLists(orderId: String, id: String, amount: String?, billType: String?, name: String) {
        val paidAmount = amount?.toDouble() ?: 0.0
        val billingType = if (billType == null) BillingType.NO_BILL else BillingType.valueOf(billType)

        val billData = Bill(id, name, ArrayList(), paidAmount, billingType)

        if (bills!!.containsKey(orderId)) {
            bills!![orderId]!!.add(billData)
        } else {
            bills!![orderId] = ArrayList(setOf(billData))
        }

        // Get all order items that have billed
        val billedItems: List<OrderItem> = orderItems[orderId]!!.filter { o -> o.billId != null && o.billId == id }
        Stream.of<OrderItem>(billedItems).forEach { orderItem -> billData.addItemId(orderItem.id!!) }
    }

    /**
     * The first item of an order adds its id to mListOrderIds and starts its item list, so both
     * collections stay in step in cursor order.
     */
    private fun addToLists(orderItem: OrderItem) {
        val orderId = orderItem.orderId

        if (!mListOrderIds.contains(orderId)) {
            mListOrderIds.add(orderId!!)
            orderItems[orderId] = ArrayList(setOf(orderItem))
        } else {
            orderItems[orderId!!]!!.add(orderItem)
        }
    }

    /**
     * The list position is found from the clicked view's parent and removed from mListOrderIds by
     * index, while the maps are cleared by orderId. Sidenotes are deleted before the order items,
     * and then MainActivity's first fragment is resumed so it rereads.
     */
    override fun removeFromDatabase(orderId: String, v: View) {
        if (mListOrderIds.contains(orderId)) {

            // find index in the list of orderIds
            val clickedItem = v.parent as View
            val listPosition = listView!!.getPositionForView(clickedItem)
            mListOrderIds.removeAt(listPosition)

            orderItems.remove(orderId)
            bills!!.remove(orderId)

            mySQLiteAdapterOrderItems!!.remove_by_order_id_sidenotes(orderId)
            mySQLiteAdapterOrderItems!!.remove_by_order_id_order_item(orderId)
            notifyDatasetChanged()
            (activity as MainActivity).adapter!!.firstFragment.onResume()
        }
    }

    /**
     * Switches between the order list and the empty placeholder based on mListOrderIds, then
     * redraws the rows.
     */
    private fun notifyDatasetChanged() {
        if (mListOrderIds.size == 0) {
            listView!!.visibility = View.GONE
            no_orders_layout!!.visibility = View.VISIBLE
        } else {
            no_orders_layout!!.visibility = View.GONE
            listView!!.visibility = View.VISIBLE
        }
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Reads the "enableTax" preference on each call, so the tax labels follow setting changes the
     * next time the overview toggles.
     */
    private fun showTax() {
        if (taxEnabled()) {
            overzichtTextViewTax!!.visibility = View.VISIBLE
            grandTotalTax!!.visibility = View.VISIBLE
        } else {
            // Hide tax when tax is disabled
            overzichtTextViewTax!!.visibility = View.GONE
            grandTotalTax!!.visibility = View.GONE
        }
    }

    /**
     * Applies the payment setting to both the per-order and the grand total paid labels.
     */
    private fun showPaid() {
        if (paymentEnabled()) {
            overzichtTextViewPaid!!.visibility = View.VISIBLE
            grandTotalPaid!!.visibility = View.VISIBLE
        } else {
            // Hide paid when payment is disabled
            overzichtTextViewPaid!!.visibility = View.GONE
            grandTotalPaid!!.visibility = View.GONE
        }
    }

    /**
     * Only the per-order overview has a bill type label to hide.
     */
    private fun showBillType() {
        if (paymentEnabled()) {
            overzichtTextViewBillType!!.visibility = View.VISIBLE
        } else {
            // Hide bill type when payment is disabled
            overzichtTextViewBillType!!.visibility = View.GONE
        }
    }

    /**
     * Runs from toggleVisibility, so every selection change and refresh reapplies the three
     * settings.
     */
    private fun showBillInfo() {
        showTax()
        showPaid()
        showBillType()
    }
}
