/*
 * Shows statistics of ordered items in an Android activity. Every order item row from the
 * statistics table is loaded, wrapped with its sidenotes and grouped under a key: a day, the
 * item's type column or the single key ITEMS, depending on a preference. onCreate loads the rows
 * through initLists and addToLists, which also collect finished tabs, prices and bill payments for
 * the totals built by initListsTotal. It then inflates one section per group key, whose index
 * matches the key's index in types. sortAll orders rows by the criterion and direction saved in
 * private preferences and rebuilds the deduplicated list that notifyDataset draws. A two-stage
 * sort dialog holds pending choices in currentPosition and currentPosition2 and saves them only
 * when confirmed.
 */
package com.brimetia.waiterapp.Statistics

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.annimon.stream.IntPair
import com.annimon.stream.Stream
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.Utils
import com.brimetia.waiterapp.Main.CustomActionBarActivity
import com.brimetia.waiterapp.Order.OrderItem
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.google.android.material.appbar.AppBarLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The database adapter is opened for writing in onCreate and onResume and closed in onPause, so
 * every database call here assumes the activity is between those callbacks.
 */
class Statistics : CustomActionBarActivity() {
    private var mySQLiteAdapter: SQLiteAdapter? = null
    /**
     * One section container per group key, at the same index as that key in types; notifyDataset
     * relies on this pairing to decide which rows go into which section.
     */
    private var viewlists: ArrayList<LinearLayout>? = null
    /**
     * Distinct group keys of the loaded rows, in first-seen order until initLists sorts them
     * descending.
     */
    private var types: ArrayList<String>? = null
    /**
     * Distinct order ids of finished items; its size is the value shown for the finished tabs row.
     */
    private var tabslistfinished: ArrayList<String>? = null
    /**
     * Price string of every finished item, with duplicates kept, so summing it gives the total
     * over all finished items.
     */
    private var tabspricesfinished: ArrayList<String>? = null
    /**
     * Paid amount of each distinct bill, added once per bill id, as billIds guards it.
     */
    private var tabspaidfinished: ArrayList<String>? = null
    /**
     * Labels of the totals list, paired by index with the values in countlist; initListsTotal
     * appends both under the same conditions so the pairs stay aligned.
     */
    private var totallist: ArrayList<String>? = null
    private var countlist: ArrayList<String>? = null
    private var listview_layout: LinearLayout? = null
    private var no_items_layout: RelativeLayout? = null
    private var adapter_total: ItemAdapterStatsTabs? = null
    private var listview_total: CustomListView? = null
    /**
     * Read once in onCreate from the default preferences; it decides the group key in initLists,
     * and the NONE default puts every row under ITEMS.
     */
    private var orderingType: String? = null
    private var billIds: ArrayList<String>? = null
    /**
     * App-private preferences holding the currency prefix and the two saved sort indices.
     */
    private var prefs: SharedPreferences? = null
    private var toolbar: Toolbar? = null
    private var itemSortAdapter: ItemAdapterStatsSortItems? = null
    private var sortListView: ListView? = null
    private var sortListView2: ListView? = null
    /**
     * Criterion index chosen in the open dialog but not yet saved; resetPosition puts it back to
     * the saved value.
     */
    private var currentPosition = 0
    private var editor: SharedPreferences.Editor? = null
    private var dialog: AlertDialog? = null
    private var itemSortAdapter2: ItemAdapterStatsSortItemsDetail? = null
    private var currentPosition2 = 0
    private var appBarLayout: AppBarLayout? = null
    var context: Context? = null

    /**
     * Sort criteria for the first dialog list; the chosen index is saved under POS_INT.
     */
    private val sort_items = arrayListOf("time", "single price", "total price", "alphabet", "quantity")

    /**
     * Directions for the second dialog list; the chosen index is saved under POS_INT2.
     */
    private val sort_items_beta = arrayListOf("recent-older", "old-recent", "low-high", "high-low", "a to z", "z to a")

    private val beta_positions_time = arrayListOf(0,1)
    private val beta_positions_single = arrayListOf(2,3)
    private val beta_positions_total = arrayListOf(2,3)
    private val beta_positions_alphabet = arrayListOf(4,5)
    private val beta_positions_quantity = arrayListOf(2,3)
    /**
     * Indexed by criterion, giving the direction indices shown for it. For example, alphabet is
     * criterion 3 and shows directions 4 and 5, a to z and z to a.
     */
    private val beta_positions = arrayListOf(beta_positions_time, beta_positions_single, beta_positions_total, beta_positions_alphabet, beta_positions_quantity)
    /**
     * One entry per loaded order item row, kept in the current sort order; equal entries stay
     * separate so their count and summed price can be derived.
     */
    private var itemsDuplicates = ArrayList<MenuSidenoteOrderItem>()
    /**
     * The first occurrence of each distinct entry from itemsDuplicates, in sorted order; this is
     * the list the sections display.
     */
    internal var itemsNoDuplicates = ArrayList<MenuSidenoteOrderItem>()
    /**
     * One boolean per row of the matching sort list, marking the checked row (or, for showList2,
     * the visible rows); the sort adapters are built with these lists.
     */
    private val checkedList = ArrayList<Boolean>()
    private val checkedList2 = ArrayList<Boolean>()
    private val showList2 = ArrayList<Boolean>()

    /**
     * Saved criterion index, read from preferences on every access; the default 0 is time.
     */
    private val position: Int
        get() = prefs!!.getInt(POS_INT, 0)

    /**
     * Saved direction index, read on every access; together with the default of position, the
     * default sort is time (recent-older).
     */
    private val position2: Int
        get() = prefs!!.getInt(POS_INT2, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreateToolbar(savedInstanceState)

        setContentView(R.layout.statistics____)

        setActionBarTitle("Statistics")
        toolbar = findViewById(R.id.toolbar)
        super.setToolbarNightMode(toolbar!!)
        appBarLayout = findViewById(R.id.appBarLayout)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val params = appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams

        val behavior = params.behavior as AppBarLayout.Behavior?
        behavior!!.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })

        context = this
        prefs = getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        editor = prefs!!.edit()
        // Comes from the default shared preferences, not from prefs.
        orderingType = PreferenceManager.getDefaultSharedPreferences(context).getString("statistics_ordering_method", OrderingType.NONE.toString())
        mySQLiteAdapter = SQLiteAdapter(context!!)
        mySQLiteAdapter!!.openToWrite()
        types = ArrayList()
        viewlists = ArrayList()
        billIds = ArrayList()

        totallist = ArrayList()
        countlist = ArrayList()
        tabslistfinished = ArrayList()
        tabspricesfinished = ArrayList()
        tabspaidfinished = ArrayList()

        listview_layout = findViewById(R.id.listview_layout)
        no_items_layout = findViewById(R.id.no_items_layout)
        listview_total = findViewById(R.id.stats_listview_total)

        // Totals adapter built on totallist and countlist; initListsTotal refills those lists and
        // notifyDataset calls notifyDataSetChanged.
        adapter_total = ItemAdapterStatsTabs(this, totallist!!, countlist!!)
        listview_total!!.setAdapter(adapter_total)
        listview_total!!.setOnItemClickListener { parent, view, position, id -> view.id }
        // Pending selections start equal to the saved ones, so opening the dialog shows the
        // current sort as checked.
        currentPosition = position
        currentPosition2 = position2

        itemSortAdapter = ItemAdapterStatsSortItems(this, sort_items, checkedList)
        itemSortAdapter2 = ItemAdapterStatsSortItemsDetail(this, sort_items_beta, checkedList2, showList2)

        // initLists must run before initListsTotal, because the totals are computed from lists
        // that addToLists fills, and before the loop below, which builds one section per key in
        // types.
        initLists()
        initListsTotal()

        // A header shows today or yesterday when the key equals that day's date string; any other
        // key, including a type key, is shown unchanged.
        for (i in types!!.indices) {
            val childView = LayoutInflater.from(context).inflate(R.layout.statistics____sort_type, listview_layout, false)
            listview_layout!!.addView(childView)
            val viewlist = childView.findViewById<LinearLayout>(R.id.stats_listview)
            viewlists!!.add(viewlist)
            val typeHeader = childView.findViewById<TextView>(R.id.type_header)
            typeHeader.text = formatDateReadable(types!![i])
        }
        updateCheckedLists()
        // initLists already ran sortAll, whose notifyDataset found no sections and totals not yet
        // built; this call fills the sections just inflated and refreshes the totals.
        notifyDataset()
    }

    /**
     * Empties everything initLists rebuilds; the totals and the section containers are left alone.
     */
    private fun clearLists() {
        itemsDuplicates.clear()
        itemsNoDuplicates.clear()
        tabslistfinished!!.clear()
        tabspricesfinished!!.clear()
        tabspaidfinished!!.clear()

        types!!.clear()
        billIds!!.clear()
    }

    private fun clearListsTotal() {
        totallist!!.clear()
        countlist!!.clear()
    }

    private fun initLists() {
        clearLists()
        // Walks every statistics row. For DATE ordering, column 7 is parsed as epoch milliseconds
        // and formatted as dd/MM/yyyy in the default time zone, so all rows of one day share a
        // key; TYPES uses column 6 as it is.
        val cursor = mySQLiteAdapter!!.openToRead().queue_all_order_item_statistics()
        if (cursor.moveToFirst()) {
            do {
                val type: String? = when (orderingType) {
                    OrderingType.DATE.toString() -> {
                        val time = cursor.getString(7).toLong()
                        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)
                        sdf.format(Date(time))
                    }
                    OrderingType.TYPES.toString() -> cursor.getString(6)
                    else -> "ITEMS"
                }
                val orderItem = OrderItem.fromCursor(cursor)
                orderItem.type = type
                addToLists(orderItem)
            } while (cursor.moveToNext())
        }
        cursor.close()
        // Returns the adapter to write mode after the read above.
        mySQLiteAdapter!!.openToWrite()
        // Applies the saved sort and rebuilds itemsNoDuplicates before the keys are ordered.
        sortAll()
        // Puts the group keys in descending, case-insensitive text order; DATE keys are compared as
        // yyyy/MM/dd, so the newest day comes first. Each key's index here is the index of its
        // section in viewlists.
        val key = { s: String -> if (orderingType == OrderingType.DATE.toString()) s.split("/").reversed().joinToString("/") else s }
        types!!.sortWith(kotlin.Comparator { x, y -> key(x).compareTo(key(y), true) })
        types!!.reverse()
    }

    /**
     * Compares the key with today's and yesterday's dates formatted the same way as the DATE keys
     * in initLists, and returns the localized word on a match.
     */
    private fun formatDateReadable(day: String): String {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DATE, -1)
        val formattedYesterday = sdf.format(yesterday.time)

        return if (day == sdf.format(today.time))
            resources.getString(R.string.today) else if (day == formattedYesterday) resources.getString(R.string.yesterday) else day
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_stats, menu)
        return true
    }

    /**
     * Always adds a finished tabs row and a total row, then a paid row only when payment is
     * enabled and a tax row only when tax is enabled; values are formatted with Locale.US, so the
     * decimal separator is a dot.
     */
    private fun initListsTotal() {
        clearListsTotal()
        totallist!!.add("Finished tabs")
        totallist!!.add(prefs!!.getString("com.brimetia.waiterapp.currency", getString(R.string.currency))!! + " " + getString(R.string.total))
        if (paymentEnabled())
            totallist!!.add(prefs!!.getString("com.brimetia.waiterapp.currency", getString(R.string.currency))!! + " " + getString(R.string.paid))
        if (taxEnabled())
            totallist!!.add(prefs!!.getString("com.brimetia.waiterapp.currency", getString(R.string.currency))!! + " " + getString(R.string.paid) + " " + getString(R.string.tax))

        // Counts distinct order ids of finished items, not finished items.
        countlist!!.add(tabslistfinished!!.size.toString())
        countlist!!.add(String.format(Locale.US, "%.2f", sum(tabspricesfinished!!)))
        if (paymentEnabled())
            countlist!!.add(String.format(Locale.US, "%.2f", sum(tabspaidfinished!!)))
        if (taxEnabled()) {
            val tax_amount = PreferenceManager.getDefaultSharedPreferences(context).getInt("tax_amount", resources.getInteger(R.integer.defaultTax))
            // The tax percentage is stored as an integer; build its decimal form from it
            val tax_actual_amount = (tax_amount / 1000).toString() + "." + tax_amount.toString().takeLast(2).padStart(2, '0')
            // The tax row is the summed paid amounts times the decimal built above divided by 100,
            // shown with two decimals.
            countlist!!.add(String.format(Locale.US, "%.2f", sum(tabspaidfinished!!) * (tax_actual_amount.toFloat() / 100)))
        }
    }

    private fun paymentEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enablePayment", resources.getBoolean(R.bool.defaultEnablePayment))
    }

    private fun taxEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableTax", resources.getBoolean(R.bool.defaultEnableTax))
    }

    /**
     * Parses each string as a Double and adds them; an empty list gives 0.0 and a non-numeric
     * string throws NumberFormatException.
     */
    private fun sum(tabsprices: ArrayList<String>): Double {
        return Stream.of(tabsprices).mapToDouble { it.toDouble() }.sum()
    }

    private fun addToLists(orderItem: OrderItem) {
        // Each row costs a sidenote query by its id. Every row is stored in itemsDuplicates, but
        // only finished rows feed the totals lists.
        val sidenotes = mySQLiteAdapter!!.get_sidenotes_order_item(orderItem.id!!)
        val menuSidenoteOrderItem = MenuSidenoteOrderItem(sidenotes, orderItem)
        itemsDuplicates.add(menuSidenoteOrderItem)
        if (!types!!.contains(orderItem.type)) {
            types!!.add(orderItem.type!!)
        }
        if (orderItem.isFinished) {
            if (!tabslistfinished!!.contains(orderItem.orderId))
                tabslistfinished!!.add(orderItem.orderId!!)

            tabspricesfinished!!.add(orderItem.price!!)
            // A bill shared by several finished items adds its paid_amount once; finished items
            // without a bill add nothing to the paid total.
            if (orderItem.billId != null) {
                if (!billIds!!.contains(orderItem.billId!!)) {
                    val paid = mySQLiteAdapter!!.get_field_from_id_bill(orderItem.billId!!, "paid_amount")
                    billIds!!.add(orderItem.billId!!)
                    tabspaidfinished!!.add(paid!!)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sort_by -> {
                val builder = AlertDialog.Builder(this)
                val dialogView = layoutInflater.inflate(R.layout.statistics____sort_dialog, null)
                sortListView = dialogView.findViewById(R.id.sortitemslistview)
                sortListView!!.setAdapter(itemSortAdapter)
                sortListView2 = dialogView.findViewById(R.id.sortitemslistview2)
                sortListView2!!.setAdapter(itemSortAdapter2)
                // The positive button gets a null listener here and its real listener after show,
                // because getButton only returns the buttons once the dialog is shown, and
                // replacing the listener keeps a click from closing the dialog.
                builder.setView(dialogView)
                        .setTitle(getString(R.string.action_sort_by))
                        .setPositiveButton(resources.getString(R.string.okcaps), null) //Set to null. We override the onclick
                        .setNegativeButton(resources.getString(R.string.cancelcaps), null)

                dialog = builder.show()
                dialog!!.setCanceledOnTouchOutside(true)
                // Closing the dialog by touching outside or pressing back drops the pending
                // choices.
                dialog!!.setOnCancelListener { resetPosition() }

                // The negative button's text tracks the dialog stage: CANCEL while the criteria
                // list is shown, BACK while the directions list is shown. BACK returns to the
                // criteria list, CANCEL discards the choices and closes, and the text then flips
                // for the new stage.
                dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                    if (dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == resources.getString(R.string.backcaps))
                        firstListViewVisible()
                    else if (dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == resources.getString(R.string.cancelcaps)) {
                        resetPosition()
                        dialog!!.dismiss()
                    }

                    if (dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == resources.getString(R.string.backcaps))
                        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.cancelcaps)
                    else if (dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == resources.getString(R.string.cancelcaps))
                        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.backcaps)

                }
                // On the directions stage, OK saves both pending indices, updates the checks and
                // re-sorts before closing. On the criteria stage it acts as next, moving to the
                // directions for the pending criterion.
                dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == resources.getString(R.string.backcaps)) {
                        setPosition(currentPosition, currentPosition2)
                        updateCheckedLists()
                        sortAll()
                        dialog!!.dismiss()
                    }
                    else if (dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString() == resources.getString(R.string.cancelcaps))
                        setCurrentRadioButtonPosition(currentPosition)
                }
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false))
                    dialog!!.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                else
                    dialog!!.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
            R.id.action_refresh -> {
                // Deletion runs only after the user confirms in this dialog.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            deleteAll()
                            dialog.dismiss()
                        }
                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }
                val d = AlertDialog.Builder(this)
                        .setMessage(getString(R.string.refreshStatistics))
                        .setPositiveButton(resources.getString(R.string.deletecaps), dialogClickListener)
                        .setNegativeButton(resources.getString(R.string.cancelcaps), dialogClickListener)
                        .show()
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false))
                    d.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                else
                    d.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
            // Up navigation ends the activity with RESULT_OK, the same as onBackPressed, and
            // returns true so the superclass does not handle the item.
            android.R.id.home -> {
                setResult(Activity.RESULT_OK)
                finishCustom()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Throws away pending dialog choices by reloading the saved indices.
     */
    private fun resetPosition() {
        currentPosition = position
        currentPosition2 = position2
        updateCheckedLists()
    }

    /**
     * commit writes synchronously, so the sortAll that follows reads the new indices through
     * position and position2.
     */
    private fun setPosition(pos: Int, pos2: Int) {
        editor!!.putInt(POS_INT, pos)
        editor!!.putInt(POS_INT2, pos2)
        editor!!.commit()
    }

    /**
     * Selecting a criterion keeps currentPosition2 unchanged, recomputes which directions are
     * visible and switches the dialog to its directions stage with the BACK label.
     */
    fun setCurrentRadioButtonPosition(position: Int) {
        currentPosition = position
        updateCheckedList()
        updateShowList2()
        updateCheckedList2()
        if (dialog != null)
            dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.backcaps)
        secondListViewVisible()
    }

    private fun firstListViewVisible() {
        sortListView2!!.setVisibility(View.GONE)
        sortListView!!.setVisibility(View.VISIBLE)
    }

    private fun secondListViewVisible() {
        sortListView!!.setVisibility(View.GONE)
        sortListView2!!.setVisibility(View.VISIBLE)
    }

    fun setCurrentRadioButtonPosition2(position: Int) {
        currentPosition2 = position
        updateCheckedList2()
    }

    private fun updateCheckedLists() {
        updateCheckedList()
        updateCheckedList2()
    }

    private fun updateCheckedList() {
        checkedList.clear()
        for (i in sort_items.indices) {
            checkedList.add(i == currentPosition)
        }
        itemSortAdapter!!.notifyDataSetChanged()
    }

    /**
     * Example: criterion 3 gives beta_positions[3] = [4, 5], so showList2 is false, false, false,
     * false, true, true.
     */
    private fun updateShowList2() {
        showList2.clear()
        val list = beta_positions[currentPosition]
        for (i in sort_items_beta.indices) {
            showList2.add(list.contains(i))
        }
        itemSortAdapter2!!.notifyDataSetChanged()
    }

    private fun updateCheckedList2() {
        checkedList2.clear()
        for (i in sort_items_beta.indices) {
            checkedList2.add(i == currentPosition2)
        }
        itemSortAdapter2!!.notifyDataSetChanged()
    }

    /**
     * Returns every entry equal to the given one, the entry itself included, so its size is the
     * quantity shown. Each call scans all of itemsDuplicates.
     */
    internal fun getAllOtherItems(menuSidenoteOrderItem: MenuSidenoteOrderItem): ArrayList<MenuSidenoteOrderItem> {
        return itemsDuplicates.filterTo(ArrayList()) { it == menuSidenoteOrderItem }
    }

    /**
     * Sums the prices of all entries equal to the given one; three equal entries priced 2.50 give
     * 7.50.
     */
    internal fun getTotalSum(menuSidenoteOrderItem: MenuSidenoteOrderItem): Double {
        val allOtherItems = getAllOtherItems(menuSidenoteOrderItem)
        return Stream.of(allOtherItems)
                .mapToDouble { it.orderItem!!.price!!.toDouble() }
                .sum()
    }

    /**
     * Builds the key from the saved indices, not the pending ones, for example "time
     * (recent-older)". Descending orders are an ascending stable sort followed by a reverse, so
     * ties come out reversed. A pair with no branch, such as alphabet with recent-older, keeps the
     * current order. Total price and quantity rank entries by all equal entries, each comparison
     * scanning the whole list.
     */
    private fun sortAll() {
        val type = sort_items[position] + " (" + sort_items_beta[position2] + ")"
        when (type) {
            "time (old-recent)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortBy { it.orderItem!!.timestamp!!.toDouble() }
            }
            "time (recent-older)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortBy { it.orderItem!!.timestamp!!.toDouble() }
                itemsDuplicates.reverse()
            }
            "single price (low-high)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortBy { it.orderItem!!.price!!.toDouble() }
            }
            "single price (high-low)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortBy { it.orderItem!!.price!!.toDouble() }
                itemsDuplicates.reverse()
            }
            "total price (high-low)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortWith(Comparator { a, b -> getTotalSum(a).compareTo(getTotalSum(b)) })
                itemsDuplicates.reverse()
            }
            "total price (low-high)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortWith(Comparator { a, b -> getTotalSum(a).compareTo(getTotalSum(b)) })
            }
            "alphabet (a to z)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortBy { it.orderItem!!.item!! }
            }
            "alphabet (z to a)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortBy { it.orderItem!!.item!! }
                itemsDuplicates.reverse()
            }
            "quantity (high-low)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortWith(Comparator { a, b -> getAllOtherItems(a).size.compareTo(getAllOtherItems(b).size) })
                itemsDuplicates.reverse()
            }
            "quantity (low-high)" -> {
                if (itemsDuplicates.size > 1)
                    itemsDuplicates.sortWith(Comparator { a, b -> getAllOtherItems(a).size.compareTo(getAllOtherItems(b).size) })
            }
        }

        // Keeps only the first occurrence of each equal entry, so each distinct item is shown
        // where its first entry falls in the sorted order.
        itemsNoDuplicates.clear()

        for (item in itemsDuplicates)
            if (!itemsNoDuplicates.contains(item))
                itemsNoDuplicates.add(item)

        notifyDataset()
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finishCustom()
    }


    private fun finishCustom() {
        finish()
    }

    /**
     * Removes statistics, bills and orders from the database, then reloads. The last notifyDataset
     * is needed because the one inside initLists runs before initListsTotal has rebuilt the
     * totals.
     */
    private fun deleteAll() {
        mySQLiteAdapter!!.delete_all_order_item_statistics()
        mySQLiteAdapter!!.delete_all_bill()
        mySQLiteAdapter!!.delete_all_order()
        initLists()
        initListsTotal()
        notifyDataset()
    }

    /**
     * Rebuilds every section from scratch. A section gets the distinct entries whose key equals
     * types at the section's index, in itemsNoDuplicates order; each row shows the count of equal
     * entries, the name, the single price and the summed price.
     */
    private fun notifyDataset() {
        Stream.of(viewlists!!).indexed().forEach { viewlist: IntPair<LinearLayout> ->
            viewlist.second.removeAllViews()
            Stream.of(itemsNoDuplicates)
                    .filter { s -> s.orderItem!!.type == types!![viewlist.first] }
                    .forEach { s ->
                        val displayView = LayoutInflater.from(context).inflate(R.layout.statistics____list_item, viewlist.second, false)
                        viewlist.second.addView(displayView)
                        val multi = getAllOtherItems(s)
                        displayView.findViewById<TextView>(R.id.multi).text = multi.size.toString() + " *"
                        displayView.findViewById<TextView>(R.id.ordertext).setText(s.orderItem!!.item)
                        displayView.findViewById<TextView>(R.id.price).setText(s.orderItem!!.price)
                        displayView.findViewById<TextView>(R.id.pricemultiple).text = String.format(Locale.US, "%.2f", getTotalSum(s))

                        val sideNotesLinearLayout = displayView.findViewById<LinearLayout>(R.id.sideNotesLinearLayout)
                        sideNotesLinearLayout.removeAllViews()
                        Stream.of(s.sidenotes!!).forEach { sidenote ->
                            val sidenoteView = LayoutInflater.from(context).inflate(R.layout.order____sidenotes_list_item, sideNotesLinearLayout, false)
                            // Each sidenote shows as a bulleted line next to a view holding its
                            // id.
                            sidenoteView.findViewById<TextView>(R.id.sidenoteTextView).text = "\u2022 " + sidenote.sidenote
                            sidenoteView.findViewById<TextView>(R.id.sidenoteTextViewId).text = sidenote.id.toString()
                            sideNotesLinearLayout.addView(sidenoteView)
                        }
                        // Rows without sidenotes pass their empty sidenote container to
                        // Utils.removeMargins.
                        if (s.sidenotes!!.isEmpty())
                            Utils.removeMargins(sideNotesLinearLayout)
                    }
        }

        adapter_total!!.notifyDataSetChanged()

        // The empty view is chosen from itemsDuplicates, and the app bar is expanded when it is
        // shown.
        if (itemsDuplicates.isEmpty()) { // No items at all
            listview_layout!!.visibility = View.GONE
            no_items_layout!!.visibility = View.VISIBLE
            appBarLayout!!.setExpanded(true)
        } else {
            no_items_layout!!.visibility = View.GONE
            listview_layout!!.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Closes the database while the activity is paused; onResume opens it again before any
        // later database call.
        mySQLiteAdapter!!.close()
    }

    public override fun onResume() {
        super.onResume()
        mySQLiteAdapter!!.openToWrite()
    }

    companion object {
        /**
         * Preference keys in prefs for the saved criterion and direction indices.
         */
        private val POS_INT = "com.brimetia.waiterapp.stats.position"
        private val POS_INT2 = "com.brimetia.waiterapp.stats.position2"
    }
}
