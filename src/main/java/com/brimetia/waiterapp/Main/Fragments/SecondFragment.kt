/*
 * Shows open orders read from the local database, grouped by order id, and shows the selected
 * order's items, total price and tax. readDatabase loads every unfinished row into mListOrderIds
 * and orderItems, which the list adapter reads in place. itemClick reloads these, picks one order,
 * builds a deduplicated item list for the overview adapter and computes the totals. The buttons
 * edit the order, send it to BillActivity, or mark it finished in the order and statistics tables,
 * after which refresh resets the panel. Three SQLiteAdapter handles are opened in onCreateView and
 * onResume and closed in onPause, and selectedItem (-1 for none) links the list position to the
 * buttons.
 */
package com.brimetia.waiterapp.Main.Fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.annimon.stream.Stream
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Billing.BillActivity
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.AbstractFragment
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Main.ItemAdapterFrag
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.Order.ItemAdapterOrderOverview
import com.brimetia.waiterapp.Order.Order
import com.brimetia.waiterapp.Order.OrderItem
import com.brimetia.waiterapp.SQL.SQLiteAdapter

import java.util.Locale

class SecondFragment : AbstractFragment() {

    private var listView: ListView? = null
    private var button: Button? = null
    private var printButton: Button? = null
    private var finishButton: Button? = null
    private var adapter: ItemAdapterFrag? = null
    private var textView: TextView? = null
    private var mySQLiteAdapterOrderItems: SQLiteAdapter? = null
    private var mySQLiteAdapterStatistics: SQLiteAdapter? = null
    private var mySQLiteAdapterBills: SQLiteAdapter? = null
    private var prefs: SharedPreferences? = null
    private var overviewAdapter: ItemAdapterOrderOverview? = null
    private var overzichtTextViewPrice: TextView? = null
    private var overzichtTextViewTax: TextView? = null
    private var overzichtListView: ListView? = null
    private var overzichtTextView: TextView? = null
    private var no_orders_layout: RelativeLayout? = null
    /**
     * Index into mListOrderIds of the shown order, or -1 when none is selected. Every button
     * checks it, it is saved in onSaveInstanceState and it is replayed by onResume.
     */
    private var selectedItem: Int = 0
    private var _context: Context? = null
    private var _view: View? = null
    private var currencyZero: String? = null
    private var currency: String? = null
    /**
     * Read from resources on each access and used as the fallback when "enablePayment" has never
     * been stored.
     */
    private val defaultEnablePayment get() = resources.getBoolean(R.bool.defaultEnablePayment)
    private val pricesString get() = currency!!
    /**
     * defaultTax and taxString build the placeholder tax label that refresh shows when no order is
     * selected.
     */
    private val defaultTax get() = _context!!.resources.getString(R.string.defaultTax)
    private val taxString get() = _context!!.resources.getString(R.string.tax)
    /**
     * Converts the stored tax setting to a rate and returns the tax on amount as text with two
     * decimals. For example, tax_amount 21000 gives "21.00", a rate of 0.21, so an amount of 10.0
     * returns "2.10". A value of 5 gives "0.05", a rate of 0.0005.
     */
    private fun getTaxAmount(amount: Double): String {
        val prefMgr = PreferenceManager.getDefaultSharedPreferences(context)
        val tax_amount = prefMgr.getInt("tax_amount",resources.getInteger(R.integer.defaultTax))
        // The stored tax is the whole percent times 1000 plus the hundredths (last two digits)
        val tax_string = (tax_amount / 1000).toString()+ "." +tax_amount.toString().takeLast(2).padStart(2,'0')
        val tax = (tax_string).toFloat() / 100
        return String.format(Locale.US, "%.2f", (amount * tax))
    }

    /**
     * Both collections are handed to ItemAdapterFrag in onCreateView, so they are cleared and
     * refilled in place and never replaced. Order ids keep the order in which readDatabase first
     * meets them.
     */
    private val mListOrderIds = ArrayList<String>()
    private val orderItems: HashMap<String, ArrayList<OrderItem>> = HashMap()

    // List of unique order items based on selected Table
    private var mListOrdersCurrentTable = ArrayList<MenuSidenoteOrderItem>()
    /**
     * Holds every item of the selected order, duplicates included, while the list above keeps one
     * entry per item and sidenote combination. Both objects go to the overview adapter once, so
     * itemClick clears and refills them instead of assigning new lists.
     */
    private var mListOrdersCurrentTableFull = ArrayList<MenuSidenoteOrderItem>()


    /**
     * The saved index is read back at the end of onCreateView and passed to itemClick.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("com.brimetia.waiterapp.current_selected_item", selectedItem)
    }

    /**
     * Picks the divider colour from the "enableNightMode" preference: white when it is on, blue
     * otherwise. Must run after _view is inflated.
     */
    private fun nightMode() {
        val divider = _view!!.findViewById<View>(R.id.divider)
        val preferences = PreferenceManager.getDefaultSharedPreferences(_context)
        if (preferences.getBoolean("enableNightMode", false)){
            divider.setBackgroundColor(ContextCompat.getColor(context!!,R.color.white))
        } else {
            divider.setBackgroundColor(ContextCompat.getColor(context!!,R.color.blue))

        }
    }


    /**
     * Hides the info action while this tab supplies the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.action_info).isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) : View{

        // _view and _context are kept for the helper methods, which use them with !!, so this has
        // to happen before any of them runs.
        _view = inflater.inflate(R.layout.main____second_tab, container, false)
        _context = context

        /* Set hasOptionsMenu to true */
        setHasOptionsMenu(true)
        nightMode()

        listView = _view!!.findViewById(R.id.listview)
        button = _view!!.findViewById(R.id.aanpasButton)
        printButton = _view!!.findViewById(R.id.printButton)
        finishButton = _view!!.findViewById(R.id.finishButton)
        textView = _view!!.findViewById(R.id.orderTextView)
        prefs = _context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        overzichtTextViewPrice = _view!!.findViewById(R.id.overzichtOrderTextViewPrice)
        overzichtTextViewTax = _view!!.findViewById(R.id.overzichtOrderTextViewTax)

        // Must run after prefs is set, because it reads the currency from prefs, and before
        // refresh, which shows currencyZero.
        setCurrency()

        overzichtListView = _view!!.findViewById(R.id.overzichtOrderListview)
        overzichtTextView = _view!!.findViewById(R.id.overzichtOrderTextView)
        no_orders_layout = _view!!.findViewById(R.id.no_orders)

        // Open the databases
        mySQLiteAdapterOrderItems = SQLiteAdapter(_context!!)
        mySQLiteAdapterStatistics = SQLiteAdapter(_context!!)
        mySQLiteAdapterBills = SQLiteAdapter(_context!!)

        // All three handles are opened for writing here. onPause closes them and onResume opens
        // them again.
        mySQLiteAdapterOrderItems!!.openToWrite()
        mySQLiteAdapterStatistics!!.openToWrite()
        mySQLiteAdapterBills!!.openToWrite()

        adapter = ItemAdapterFrag(this, _context!!, mListOrderIds, orderItems)
        listView!!.adapter = adapter

        // Starts with no order selected. A saved index replaces this just below.
        selectedItem = -1 // Initialize to -1
        setOnClickListeners()
        overviewAdapter = ItemAdapterOrderOverview(_context!!, mListOrdersCurrentTable, mListOrdersCurrentTableFull)
        overzichtListView!!.adapter = overviewAdapter
        overzichtListView!!.divider = null


        // Restores the previously shown order. itemClick reloads the database itself, so the lists
        // are filled before it looks up the index.
        if(savedInstanceState != null)
            itemClick(savedInstanceState.getInt("com.brimetia.waiterapp.current_selected_item"))
        return _view!!
    }

    private fun setOnClickListeners() {
        // Each button gets a normal colour and a pressed colour from CustomOnTouchListener. The
        // edit button opens Order with the table text as the intent action.
        button!!.setOnTouchListener(CustomOnTouchListener(_context!!,
                R.color.myOrange, R.color.myClickedOrange))
        button!!.setOnClickListener {
            if (selectedItem != -1) {
                val table = textView!!.text.toString()
                startActivity(Intent(_context, Order::class.java).setAction(table))
            } else {
                showToast(getString(R.string.noTableNbSelected), Toast.LENGTH_SHORT,
                        ShowToast.INFO, true)
            }
        }

        printButton!!.setOnTouchListener(CustomOnTouchListener(_context!!,
                R.color.green, R.color.clickedGreen))
        // Pay or finish. Without a selection only an info toast is shown.
        printButton!!.setOnClickListener {
            if (selectedItem != -1) {
                showFinishedDialog()
            } else {
                showToast(getString(R.string.noTableNbSelected), Toast.LENGTH_SHORT,
                        ShowToast.INFO, true)
            }
        }

        finishButton!!.setOnTouchListener(CustomOnTouchListener(_context!!,
                R.color.toolbarNightIconGrey, R.color.hint_foreground_dark))
        finishButton!!.setOnClickListener {
            if (selectedItem != -1) {
                finish()
            } else {
                showToast(getString(R.string.noTableNbSelected), Toast.LENGTH_SHORT,
                        ShowToast.INFO, true)
            }
        }

        // listview click listener
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> itemClick(position) }
    }

    /**
     * When payments are off the print button itself finishes the table, so the separate finish
     * button is hidden.
     */
    private fun changePayButtonText() {
        // If payments are not enabled change the pay button text to finish
        if (!paymentEnabled()) {
            printButton!!.text = resources.getString(R.string.finish)
            finishButton!!.visibility = GONE
        } else {
            printButton!!.text = resources.getString(R.string.pay)
            finishButton!!.visibility = VISIBLE

        }
    }

    private fun showToast(msg: String,shortOrLong: Int,type: Int,show: Boolean) {
        ShowToast.show(_context!!,msg, shortOrLong, type, show)
    }

    private fun paymentEnabled(): Boolean {
        val prefMgr = PreferenceManager.getDefaultSharedPreferences(_context)
        return prefMgr.getBoolean("enablePayment", defaultEnablePayment)
    }
    private fun taxEnabled(): Boolean {
        val prefMgr = PreferenceManager.getDefaultSharedPreferences(context)
        return prefMgr.getBoolean("enableTax",resources.getBoolean(R.bool.defaultEnableTax))
    }

    /**
     * Compares against the button's label as well as the preference. Opens BillActivity only when
     * payments are on and the label is not "finish". Otherwise the table is finished at once.
     */
    private fun showFinishedDialog() {
        if (printButton!!.text != resources.getString(R.string.finish) && paymentEnabled()) {


            val intent = Intent(_context, BillActivity::class.java)
            intent.putExtra("table", textView!!.text.toString())
            // selectedItem is known not to be -1 here, because the click listener checked it.
            intent.putExtra("orderId", mListOrderIds[selectedItem])
            intent.putExtra("show_finish_tab", true)
            startActivityForResult(intent, ACTIVITY_BILL_CODE)


        } else {
            finish() // Finishes the selected table
        }
    }


    /**
     * finishTable must run first: refresh sets selectedItem to -1, and finishTable would then only
     * show a toast.
     */
    private fun finish() {
            finishTable() // Marks the selected table as finished and removes it from the list
            refresh() // Sets default values for the second tab


    }


    // Reads the currency from the preferences and builds the zero price text
     fun setCurrency() {
        // Get the default currency
        currency = prefs!!.getString("com.brimetia.waiterapp.currency",
                getString(R.string.currency))

        // Set the default currency formatted correctly
        currencyZero = "${currency!!} 0.00"
    }


    /**
     * Deletes every pending order item and sidenote row, empties the lists, then calls onResume,
     * which opens the handles again and, through itemClick, resets the panel.
     */
    fun refreshClearAll() {
        // Clear the pending database
        mySQLiteAdapterOrderItems!!.delete_all_order_item()
        mySQLiteAdapterOrderItems!!.delete_all_menu_sidenote_order_items()
        clearLists()
        notifyDatasetChanged()
        onResume()
    }



     /**
      * Resets only the panel and the selection. The lists in memory are left as they are.
      */
     override fun refresh() {
        // Set the textViews to their default value to inform the waiter a table needs to be selected
        textView!!.setText(R.string.tafelOfTakeOutNummer)
        overviewAdapter!!.notifyDataSetChanged()
        // Called with true and false, which shows the "no table" text and hides the item list.
        toggleVisibility(true, false)
        overzichtTextViewPrice!!.text = currencyZero
        overzichtTextViewTax!!.text = "$taxString $defaultTax"
        selectedItem = -1 // set selected position to -1
    }


     /**
      * Reloads from the database before every selection, so pos is checked against the fresh
      * adapter count. -1, or a position past the end, falls back to refresh.
      */
     private fun itemClick(pos: Int) {
        readDatabase()
        changePayButtonText()
        if (pos != -1 && listView!!.adapter.count > pos) {
            val orderId = mListOrderIds[pos]
            // The table label comes from the first item. Every entry in orderItems holds at least
            // one item, because addToLists creates it with one.
            textView!!.setText(orderItems[orderId]!![0].table)
            // Clear to create new list instead of appending to existing list
            mListOrdersCurrentTable.clear()
            mListOrdersCurrentTableFull.clear()
            val mList:ArrayList<MenuSidenoteOrderItem> = Stream.of(orderItems[orderId]!!)
                    .map { orderItem -> // Gets sidenotes from orderitem sidenote table
                        val sidenotes = mySQLiteAdapterBills!!.get_sidenotes_order_item(orderItem.id!!)
                        MenuSidenoteOrderItem(sidenotes,orderItem)
                    }.toList() as ArrayList<MenuSidenoteOrderItem>
            // Dedupe key: the item name plus the text of its sidenote list. For example, two plain
            // "Cola" rows and one "Cola" with a sidenote give two unique entries and three full
            // entries.
            val set: MutableSet<Pair<String?, String>> = HashSet()
            val uniqueList: ArrayList<MenuSidenoteOrderItem> = ArrayList()
            for (item in mList) {
                if (set.add(Pair(item.orderItem!!.item,item.sidenotes!!.map { it.sidenote }.toString()))) {
                    uniqueList.add(item)
                }
            }


            mListOrdersCurrentTable.addAll(uniqueList)
            mListOrdersCurrentTableFull.addAll(mList)
            overviewAdapter!!.notifyDataSetChanged()

            toggleVisibility(false, true)

            // Sum the order's items prices
            val itemsCost = Stream.of(orderItems[orderId]!!)
                .mapToDouble { item -> java.lang.Double.valueOf(item.price) }.sum()

            overzichtTextViewPrice!!.text = "$currency " + String.format(Locale.US, "%.2f", itemsCost)
            overzichtTextViewTax!!.text = "$taxString ${getTaxAmount(itemsCost)}"

            // Set only after the panel is filled, so the buttons act on this order.
            selectedItem = pos
        } else {
            refresh()
        }
    }

    /**
     *
     * @param overzicht If true and list is false, makes the overzicht visible
     * @param list If true, makes the listview visible
     */
    private fun toggleVisibility(overzicht: Boolean, list: Boolean) {
        // The item list is shown unless overzicht is true and list is false. In that case the
        // placeholder text takes its place. Tax visibility follows the "enableTax" preference each
        // time.
        if (!(overzicht && !list)) {
            overzichtListView!!.visibility = VISIBLE
            overzichtTextView!!.visibility = GONE
        } else {
            overzichtListView!!.visibility = GONE
            overzichtTextView!!.visibility = VISIBLE
        }
        if(taxEnabled()) {
            overzichtTextViewTax!!.visibility = VISIBLE
        } else {
            overzichtTextViewTax!!.visibility = GONE
        }
    }

    // Reads the database so the actual orders will be shown in the list
     private fun readDatabase() {
        clearLists()
        // The handle is switched to read mode for the query and back to write mode afterwards.
        // Rows whose column 5 holds 1 count as finished and are skipped.
        val cursor = mySQLiteAdapterOrderItems!!.openToRead().queue_all_order_item()
        if (cursor.moveToFirst())
            do {
                if(cursor.getInt(5) != 1) { // If its not a finished item
                    addToLists(OrderItem.fromCursor(cursor))
                }
            } while (cursor.moveToNext())
        cursor.close()
        mySQLiteAdapterOrderItems!!.openToWrite()
        // Called even when no rows remain, so the "no orders" layout replaces the list.
        notifyDatasetChanged()
    }

    /**
     * Also empties the selected order's lists, so the overview never shows items from a previous
     * load.
     */
    private fun clearLists() {
        mListOrderIds.clear()
        orderItems.clear()
        mListOrdersCurrentTable.clear()
        mListOrdersCurrentTableFull.clear()
    }

    /**
     * Groups items by orderId. The first item of an order appends its id and starts a new list,
     * and later items are added to that list.
     */
    private fun addToLists(orderItem: OrderItem) {
        if (!mListOrderIds.contains(orderItem.orderId)) {
            mListOrderIds.add(orderItem.orderId!!)
            orderItems[orderItem.orderId!!] = ArrayList(setOf(orderItem))
        } else {
            orderItems[orderItem.orderId!!]!!.add(orderItem)
        }
    }


    private fun finishTable() {
        if (selectedItem == -1) {
            showToast(_context!!.resources.getString(R.string.noTableNbSelected),
                    Toast.LENGTH_SHORT, ShowToast.INFO,true)
            return
        }
        // The id is taken before removeAt, and both tables are flagged with it. The flag makes
        // readDatabase skip these rows from then on.
        val key = mListOrderIds[selectedItem]

        mySQLiteAdapterOrderItems!!.update_finished_order_item_by_order_id(key,true)
        mySQLiteAdapterStatistics!!.update_finished_order_item_statistics_by_order_id(key,true)

        // Remove items of this table
        orderItems.remove(key)
        mListOrderIds.removeAt(selectedItem)

        notifyDatasetChanged()
        (activity as MainActivity).adapter!!.thirdFragment.update()
        (activity as MainActivity).adapter!!.firstFragment.onResume()

        showToast(resources.getString(R.string.finished_tab),
                Toast.LENGTH_SHORT, ShowToast.SUCCESS,true)
    }

    // This method is overriden so we can remove orders from listView with button
    override fun removeFromDatabase(orderId: String, v: View) {
        if (mListOrderIds.contains(orderId)) {
            // The row position comes from the parent of the clicked view inside the list.
            // Sidenotes are removed before the order items, and both are deleted, not flagged.
            val position = listView!!.getPositionForView(v.parent as View)
            mListOrderIds.removeAt(position)
            orderItems.remove(orderId)
            mySQLiteAdapterOrderItems!!.remove_by_order_id_sidenotes(orderId)
            mySQLiteAdapterOrderItems!!.remove_by_order_id_order_item(orderId)
            notifyDatasetChanged()
            (activity as MainActivity).adapter!!.firstFragment.onResume() // refresh the first tab
        }
    }


    /**
     * Swaps between the list and the "no orders" layout by the number of order ids, then redraws
     * the list.
     */
    private fun notifyDatasetChanged() {
        if (mListOrderIds.size == 0) { // Display error layout if there are no orders
            listView!!.visibility = GONE
            no_orders_layout!!.visibility = VISIBLE
        } else {
            no_orders_layout!!.visibility = GONE
            listView!!.visibility = VISIBLE
        }
        adapter!!.notifyDataSetChanged()
    }


    /**
     * Closes all three handles. onResume opens them again before any query runs.
     */
    override fun onPause() {
        super.onPause()
        // Close database
        mySQLiteAdapterOrderItems!!.close()
        mySQLiteAdapterStatistics!!.close()
        mySQLiteAdapterBills!!.close()
    }

    override fun onResume() {
        super.onResume()
        mySQLiteAdapterOrderItems!!.openToWrite()
        mySQLiteAdapterStatistics!!.openToWrite()
        mySQLiteAdapterBills!!.openToWrite()
        // Re-runs the current selection, so the list and panel show the database after returning
        // from Order or BillActivity.
        itemClick(selectedItem)
    }


    companion object {
        /**
         * Request code passed to startActivityForResult when BillActivity is opened.
         */
        private const val ACTIVITY_BILL_CODE = 1
    }



}
