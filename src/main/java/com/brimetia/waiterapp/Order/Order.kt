/*
 * Runs the order screen for one table, whose name arrives as the intent action. It loads menu
 * types and item names from SQLite into a grid of category tabs and shows an OrderFragment for the
 * chosen category and search text. Items added from that fragment pass through addOrderItem,
 * addToLists and writeDatabase into the database. populateListsFromDatabase then rebuilds the
 * in-memory lists, and notifyDatasetChanged and setPrice refresh the list, total and tax. The
 * shared state is orderId, currentSeat and numberOfPeople: seat 0 means every seat. The database
 * is opened in onCreate and onResume and closed in onPause, so calls that touch it belong between
 * those callbacks.
 */
package com.brimetia.waiterapp.Order

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.annimon.stream.Stream
import com.annimon.stream.function.Consumer
import com.brimetia.waiterapp.DTO.MenuSidenote
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Helper.SquareImage
import com.brimetia.waiterapp.Main.CustomActionBarActivity
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.Settings.Menu.ItemAdapterMenuGrid
import com.brimetia.waiterapp.Settings.Settings

import java.util.Locale
import java.util.UUID

import org.apache.commons.lang3.SerializationUtils

class Order : CustomActionBarActivity() {
    /**
     * Request code that onActivityResult matches to recognise a return from the Settings screen.
     */
    private val SETTINGS_CODE = 9080
    private var mySQLiteAdapter: SQLiteAdapter? = null
    /**
     * Table name taken from the intent action; it is the key for every table-wide insert, lookup
     * and delete.
     */
    private var currentTable: String? = null
    private var currentCategory: String? = null
    private var currency: String? = null
    /**
     * Id of the open order for this table. It is null until the first item is added, and onResume
     * reloads it from any unfinished order in the database. It is reset to null when the table's
     * last item is removed.
     */
    private var orderId: String? = null
    private var addItemsLayout: RelativeLayout? = null
    private var addItemsOrderLayout: RelativeLayout? = null
    private var normalLayout: LinearLayout? = null
    internal var prefs: SharedPreferences? = null
    internal var editor: SharedPreferences.Editor? = null
    /**
     * Index of the highlighted category tab; onSaveInstanceState saves it so the same tab is
     * clicked again after recreation.
     */
    private var selectedItem: Int = 0
    private var textViewSumPrice: TextView? = null
    private var textViewTaxPrice: TextView? = null
    private var listViewOrderItems: ListView? = null
    private var types_gv: GridView? = null
    private var adapter: ItemAdapterOrderItems? = null
    private var arrayAdapter: ItemAdapterMenuGrid? = null
    internal var context: Context? = null
    private var prev_select_view: View? = null
    private var menuItemsFragment: OrderFragment? = null
    private var searchString: String? = null
    private var checkedAdapter: ItemAdapterOrderCheck? = null
    private var seatingAdapter: ItemAdapterSeatingPick? = null
    private var buttonCheckItems: Button? = null
    private var gridViewSeats: GridView? = null
    private var seatingDialog: AlertDialog? = null
    /**
     * Seat that new items go to and that the list is filtered by. 0 means all seats, otherwise it
     * runs from 1 to numberOfPeople.
     */
    internal var currentSeat: Int = 0
        private set
    /**
     * Seat in effect when the seat picker opened, restored by resetDialogSeating if the picker is
     * cancelled.
     */
    private var backupSeat: Int = 0
    internal var numberOfPeople: Int = 0
        private set
    /**
     * People count from before the number dialog opened. Cancel restores it, and it is compared
     * with numberOfPeople to find which seats were dropped.
     */
    internal var numberOfPeoplePrev: Int = 0
    private var seatingLayout: LinearLayoutCompat? = null
    private var seatingInformationText: TextView? = null

    /**
     * Time of the last accepted settings tap, used by showSettings to ignore repeat taps within a
     * second.
     */
    private var mLastClickTime: Long = 0
    private var noOrderItemsText: TextView? = null

    /**
     * Deep copy of itemsDuplicates taken when the checklist dialog opens, so served flags can be
     * rolled back on cancel.
     */
    private var backupItemsAll = ArrayList<MenuSidenoteOrderItem>()
    /**
     * Distinct category names from the menu type table, in query order; the tab grid's adapter
     * reads this list directly.
     */
    private val mListTypes = ArrayList<String>()
    /**
     * Distinct menu item names whose category is in mListTypes. When this or mListTypes is empty,
     * the screen shows the add-items prompt instead of the order.
     */
    private val mListMenu = ArrayList<String>()
    /**
     * Rows shown in the main order list: one entry per distinct item, sidenote combination, built
     * by populateListsFromDatabase.
     */
    private val itemsNoDuplicates = ArrayList<MenuSidenoteOrderItem>()
    /**
     * One entry per order item row in the database for this table and seat filter, duplicates
     * included. Totals, served checks and removal work on this list.
     */
    private val itemsDuplicates = ArrayList<MenuSidenoteOrderItem>()
    /**
     * Seat labels "S1" to "Sn" for the seat picker grid, rebuilt whenever numberOfPeople changes.
     */
    private val seatingList = ArrayList<String>()

    private val defaultEnableSeating: Boolean
        get() = resources.getBoolean(R.bool.defaultEnableSeating)

    /**
     * True when every entry in itemsDuplicates is served. With no entries both counts are 0, so it
     * is true.
     */
    val isAllChecked: Boolean
        get() {
            return Stream.of(itemsDuplicates)
                    .filter { it.orderItem!!.isServed }
                    .toList()
                    .size == Stream.of(itemsDuplicates)
                    .toList()
                    .size
        }

    /**
     * Reads the tax switch from the default preferences, falling back to the resource default when
     * it is unset.
     */
    private val taxEnabled:Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(context!!)!!
                .getBoolean("enableTax", resources.getBoolean(R.bool.defaultEnableTax))

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CURRENT_SELECTED_TYPE, selectedItem)
    }

    /**
     * Colours the dividers, plus icon and seating bar by the night mode flag. It wires the three
     * "add" areas the same way in both branches: two show a hint toast and one opens Settings.
     */
    private fun nightMode() {
        val divider1 = findViewById<View>(R.id.divider)
        val divider2 = findViewById<View>(R.id.plusLine)
        val plusIcon = findViewById<SquareImage>(R.id.plusIcon)
        // Assigned here as well as in onCreate, because onCreate calls this method before its own
        // lookup.
        seatingLayout = findViewById(R.id.seating_information_layout)
        if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)){
            divider1.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
            divider2.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white))
            plusIcon.background = ContextCompat.getDrawable(context!!, R.drawable.add_circle_outline_white)

            seatingLayout!!.setBackgroundColor(ContextCompat.getColor(context!!, R.color.darkerdark))
            seatingLayout!!.setOnTouchListener(CustomOnTouchListener(context!!, R.color.darkerdark, R.color.dimblack))

            findViewById<LinearLayoutCompat>(R.id.add_item_plus_sign).let {
                it.setOnTouchListener(CustomOnTouchListener(context!!, R.color.dark, R.color.dark2))
                it.setOnClickListener { showMessage() }
            }

            findViewById<LinearLayoutCompat>(R.id.add_item_sign).let {
                it.setOnTouchListener(CustomOnTouchListener(context!!, R.color.dark, R.color.dark2))
                it.setOnClickListener { showMessage() }
            }

            findViewById<LinearLayoutCompat>(R.id.add_items_sign).let {
                it.setOnTouchListener(CustomOnTouchListener(context!!, R.color.dark, R.color.dark2))
                it.setOnClickListener { showSettings() }
            }
        } else{
            divider1.setBackgroundColor(ContextCompat.getColor(context!!, R.color.blue))
            divider2.setBackgroundColor(ContextCompat.getColor(context!!, R.color.blue))
            plusIcon.background = ContextCompat.getDrawable(context!!, R.drawable.add_circle_outline_black)

            seatingLayout!!.setBackgroundColor(ContextCompat.getColor(context!!, R.color.mediumblue))
            seatingLayout!!.setOnTouchListener(CustomOnTouchListener(context!!, R.color.mediumblue, R.color.mediumclickedblue))

            findViewById<LinearLayoutCompat>(R.id.add_item_plus_sign).let {
                it.setOnTouchListener(CustomOnTouchListener(context!!, R.color.grey, R.color.darkerlightgrey))
                it.setOnClickListener { showMessage() }
            }

            findViewById<LinearLayoutCompat>(R.id.add_item_sign).let {
                it.setOnTouchListener(CustomOnTouchListener(context!!, R.color.grey, R.color.darkerlightgrey))
                it.setOnClickListener { showMessage() }
            }

            findViewById<LinearLayoutCompat>(R.id.add_items_sign).let {
                it.setOnTouchListener(CustomOnTouchListener(context!!, R.color.grey, R.color.darkerlightgrey))
                it.setOnClickListener { showSettings() }
            }
        }
    }

    /**
     * Setup order matters: views and adapters must exist before tabButtons, which loads the menu
     * and clicks the first tab.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.order____)
        context = this
        // The table name travels as the intent action; it is also used as the action bar title.
        currentTable = intent.action
        nightMode()
        setActionBarTitle(intent.action!!)
        selectedItem = 0
        searchString = ""
        currentSeat = 1
        numberOfPeople = 1

        mySQLiteAdapter = SQLiteAdapter(context!!)
        // Opens the database before any query; onPause closes it and onResume opens it again.
        mySQLiteAdapter!!.openToWrite()
        listViewOrderItems = findViewById(R.id.listViewOrderItems)
        textViewSumPrice = findViewById(R.id.textViewSumPrice)
        textViewTaxPrice = findViewById(R.id.textViewTaxPrice)
        seatingInformationText = findViewById(R.id.seating_information_text)
        addItemsLayout = findViewById(R.id.add_items)
        addItemsOrderLayout = findViewById(R.id.add_items2)
        normalLayout = findViewById(R.id.normal_order)
        seatingLayout = findViewById(R.id.seating_information_layout)
        noOrderItemsText = addItemsOrderLayout!!.findViewById(R.id.no_order_items_text)
        // The seat adapter starts with an empty seatingList, which setNumberOfPeople fills later.
        seatingAdapter = ItemAdapterSeatingPick(this, context!!, seatingList, currentSeat)

        seatingLayout!!.setOnClickListener { showSeatingOptions() }

        // This file is separate from the default preferences that hold the tax, seating and night
        // mode flags.
        prefs = context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        editor = prefs!!.edit()
        // Get currency
        currency = prefs!!.getString("com.brimetia.waiterapp.currency", getString(R.string.currency))

        // The list adapter gets both lists, the distinct rows to display and the full rows,
        // probably to count each item.
        adapter = ItemAdapterOrderItems(this, itemsNoDuplicates, itemsDuplicates)
        listViewOrderItems!!.adapter = adapter
        checkedAdapter = ItemAdapterOrderCheck(context!!, this, itemsDuplicates)
        buttonCheckItems = findViewById(R.id.buttonCheckItems)

        buttonCheckItems!!.setOnTouchListener(CustomOnTouchListener(context!!, R.color.hint_foreground_dark, R.color.hint_foreground_light))
        buttonCheckItems!!.setOnClickListener { showChecklistCompleted() }
        // Must run last, because it queries the database and triggers a tab click that needs the
        // views found above.
        tabButtons(savedInstanceState)
    }

    private fun showMessage(){
        val toastMessage = getString(R.string.add_order_items)
        showToast(toastMessage, Toast.LENGTH_SHORT, ShowToast.INFO, true)
    }

    /**
     * Ignores a tap that comes less than 1000 ms after the last accepted one. For example, with
     * the last tap at 5000 ms, a tap at 5600 ms is dropped and one at 6100 ms opens Settings.
     */
    fun showSettings() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
            return
        mLastClickTime = SystemClock.elapsedRealtime()
        startActivityForResult(Intent(this, Settings::class.java), SETTINGS_CODE)
    }

    /**
     * Coming back from Settings always closes this screen with RESULT_OK, whatever Settings
     * returned.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == SETTINGS_CODE){
            onBackPressed()
        }
    }

    /**
     * Builds the seat picker dialog. A tile tap picks that seat and "all seats" picks 0. Cancel
     * restores the seat saved in backupSeat.
     */
    private fun showSeatingOptions() {
        val viewInflated = layoutInflater.inflate(R.layout.order____seating_pick_dialog, null)

        backupSeat = currentSeat
        gridViewSeats = viewInflated.findViewById<GridView>(R.id.gridview_seats)
        gridViewSeats!!.adapter = seatingAdapter
        gridViewSeats!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
                seatingAdapter!!.setUp(true)
                val textView = v.findViewById<TextView>(R.id.text1)
                // Tiles show labels such as "S3"; removing "S" gives "3", which parses to seat 3.
                val seatNumberString = textView.text.toString().replace("S", "")
                val seatNumber = seatNumberString.toInt()

                // setCurrentSeat also reloads the list filtered to the new seat.
                setCurrentSeat(seatNumber)
                setSeatingText()
                seatingAdapter!!.notifyDataSetChanged()
                seatingDialog!!.dismiss()
            }
        }
        // On any scroll, tiles other than the current seat are repainted grey, because recycled
        // tile views can keep an old highlight.
        gridViewSeats!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                seatingAdapter!!.setScrolled(true)
                revertToDefaultColorSeatingPick()
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })

        val button = viewInflated.findViewById<Button>(R.id.all_seats_button)
        button.setOnTouchListener(CustomOnTouchListener(context!!, R.color.hint_foreground_dark, R.color.hint_foreground_light))
        button.setOnClickListener {
            setCurrentSeat(0)
            setSeatingText()
            seatingAdapter!!.notifyDataSetChanged()
            seatingDialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(context!!)
        builder.setView(viewInflated)
        // OK only closes the dialog, because a tile tap has already applied the seat; Cancel rolls
        // back to backupSeat.
        seatingDialog = builder
                .setTitle(getString(R.string.seating_information_pick))
                .setPositiveButton(resources.getString(R.string.okcaps)) { dialog, which -> dialog.dismiss() }
                .setNegativeButton(resources.getString(R.string.cancelcaps)) { dialog, which ->
                    resetDialogSeating()
                    dialog.dismiss() }.create()
        seatingDialog!!.show()
        if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
            seatingDialog!!.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else{
            seatingDialog!!.window.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
    }

    /**
     * The people action shows only when seating is enabled and both menu items and menu types
     * exist. Search is wired only when both exist; otherwise every action is hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_order, menu)
        if(seatingEnabled()) {
            // use closes each probe cursor once moveToFirst has reported whether any row exists.
            if (mySQLiteAdapter!!.queue_all_menu_item().use { it.moveToFirst() }) {
                if (!mySQLiteAdapter!!.queue_all_menu_type().use { it.moveToFirst() }) {
                    menu.findItem(R.id.action_people).isVisible = false
                }
            } else{
                menu.findItem(R.id.action_people).isVisible = false
            }
        } else {
            menu.findItem(R.id.action_people).isVisible = false
        }

        if (mySQLiteAdapter!!.queue_all_menu_item().use { it.moveToFirst() }) {
            if (mySQLiteAdapter!!.queue_all_menu_type().use { it.moveToFirst() }) {

                val searchView = menu.findItem(R.id.action_search).actionView as SearchView
                searchView.maxWidth = Integer.MAX_VALUE
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextChange(s: String): Boolean {
                        searchMenuItems(s)
                        return true
                    }

                    override fun onQueryTextSubmit(s: String): Boolean {
                        return false
                    }
                })
                // Expanding search hides the other actions and keeps only the search item; closing
                // it restores them through showAllMenuActions.
                searchView.setOnSearchClickListener {
                    hideAllMenuActions(menu)
                    menu.findItem(R.id.action_search).isVisible = true
                }
                searchView.setOnCloseListener{
                    showAllMenuActions(menu)
                    false
                }

                return true
            }
        }

        hideAllMenuActions(menu)
        return true
    }

    private fun showAllMenuActions(menu: Menu) {
        menu.findItem(R.id.action_refresh).isVisible = true
        // The people action comes back only if seating is enabled, so closing search cannot reveal
        // it when seating is off.
        menu.findItem(R.id.action_people).isVisible = seatingEnabled()
        menu.findItem(R.id.action_info).isVisible = true
        menu.findItem(R.id.action_search).isVisible = true
    }

    private fun hideAllMenuActions(menu: Menu) {
        menu.findItem(R.id.action_refresh).isVisible = false
        menu.findItem(R.id.action_people).isVisible = false
        menu.findItem(R.id.action_info).isVisible = false
        menu.findItem(R.id.action_search).isVisible = false
    }

    /**
     * Keeps the query so that switching category in show passes the same filter to the new
     * fragment.
     */
    private fun searchMenuItems(s: String) {
        searchString = s
        menuItemsFragment!!.searchMenuItems(s)
    }

    /**
     * Returns the on-screen child for a visible position, or a new detached view from the adapter
     * otherwise. For example, with first visible 4 and 6 children, positions 4 to 9 are visible
     * and position 6 maps to child index 2.
     */
    fun getViewByPosition(pos: Int, gridView: GridView?): View {
        val firstListItemPosition = gridView!!.firstVisiblePosition
        val lastListItemPosition = firstListItemPosition + gridView.childCount - 1

        return if (pos < firstListItemPosition || pos > lastListItemPosition) {
            gridView.adapter.getView(pos, null, gridView)
        } else {
            val childIndex = pos - firstListItemPosition
            gridView.getChildAt(childIndex)
        }
    }

    private fun resetDialogSeating(){
        setCurrentSeat(backupSeat)
        setSeatingText()
    }

    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(context!!, msg, shortOrLong, type, show)
    }

    /**
     * Adds each category name once; duplicates returned by the query are ignored.
     */
    private fun addToListsTypes(type: String) {
        if (!mListTypes.contains(type)) {
            mListTypes.add(type)
            // The first type ever added becomes the default category.
            if(currentCategory == null){
                currentCategory = mListTypes[0]
            }
        }
    }

    private fun addToListsMenu(type: String) {
        if (!mListMenu.contains(type)) {
            mListMenu.add(type)
        }
    }

    /**
     * Repaints every tab except selectedItem with the unselected colour. For positions off screen
     * the view comes from the adapter and is not attached.
     */
    private fun revertToDefaultColor() {
        val nbItems = mListTypes.size
        for (i in 0 until nbItems) {
            if (selectedItem != i) {
                getViewByPosition(i, types_gv).background.setColorFilter(ContextCompat.getColor(context!!, R.color.myClickedOrange), PorterDuff.Mode.SRC)
            }
        }
    }

    /**
     * Tile i stands for seat i+1. With currentSeat 0 (all seats) no tile is repainted.
     */
    private fun revertToDefaultColorSeatingPick() {
        val nbItems = seatingList.size
        for (i in 0 until nbItems) {
            if (currentSeat != i+1 && currentSeat != 0) {
                getViewByPosition(i, gridViewSeats).background.setColorFilter(ContextCompat.getColor(context!!, R.color.lightgrey), PorterDuff.Mode.SRC)
            }
        }
    }

    /**
     * Sets up the category grid, loads the menu, then simulates a click on the saved or first tab
     * so the fragment is shown at start.
     */
    private fun tabButtons(savedInstanceState: Bundle?) {
        types_gv = findViewById(R.id.grid_types)

        arrayAdapter = ItemAdapterMenuGrid(this, mListTypes, 0)
        types_gv!!.adapter = arrayAdapter
        types_gv!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                arrayAdapter!!.setScrolled(true)
                revertToDefaultColor()
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })

        loadMenuTypesAndMenuItems()
        arrayAdapter!!.notifyDataSetChanged()
        types_gv!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
                // A tab click sets the category from the tile's text, replaces the fragment,
                // highlights this tile, dims the previous one and records the position as
                // selectedItem.
                arrayAdapter!!.setUp(true)
                currentCategory = v.findViewById<TextView>(R.id.text1).text.toString()
                show(currentCategory!!, searchString)
                v.background.setColorFilter(ContextCompat.getColor(context!!, R.color.myOrange), PorterDuff.Mode.SRC)

                if (prev_select_view != null && v !== prev_select_view) {
                    prev_select_view!!.background.setColorFilter(ContextCompat.getColor(context!!, R.color.myClickedOrange), PorterDuff.Mode.SRC)
                }
                prev_select_view = v
                arrayAdapter!!.setSelected(position)
                selectedItem = position
                arrayAdapter!!.notifyDataSetChanged()
                revertToDefaultColor()
            }
        }
        // With no categories there is nothing to click, and notifyDatasetChanged later shows the
        // add-items layout.
        if (!mListTypes.isEmpty()) {
            //Recover the position from instance state
            var selection = 0
            if (savedInstanceState != null) {
                selection = savedInstanceState.getInt(CURRENT_SELECTED_TYPE)
            }
            arrayAdapter!!.notifyDataSetChanged()
            arrayAdapter!!.setSelected(selection)
            // performItemClick runs the listener above with a new view for that position, which
            // shows the fragment for the restored tab.
            types_gv!!.performItemClick(types_gv!!.adapter.getView(selection, null, null), selection, selection.toLong())

            arrayAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Reads category names from column 1 of the type query, then item names from column 1 of the
     * item query, keeping items whose column 3 holds a category already loaded. Types must load
     * first for that check to work.
     */
    private fun loadMenuTypesAndMenuItems() {
        var cursor: Cursor?
        cursor = mySQLiteAdapter!!.openToRead().queue_all_menu_type()
        if (cursor.moveToFirst()) {
            do {
                val type_menu = cursor.getString(1)
                addToListsTypes(type_menu)
            } while (cursor.moveToNext())
        }
        cursor.close()
        // Each read is followed by openToWrite, so later inserts and deletes in this class run on
        // the writable handle.
        mySQLiteAdapter!!.openToWrite()


        cursor = mySQLiteAdapter!!.openToRead().queue_all_menu_item()
        if (cursor.moveToFirst()) {
            do {
                val type_item = cursor.getString(3)
                if (mListTypes.contains(type_item)) {
                    val menu = cursor.getString(1)
                    addToListsMenu(menu)
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        mySQLiteAdapter!!.openToWrite()
    }

    fun set_prev_select_view(prev: View) {
        prev_select_view = prev
    }

    private fun scrollMyListViewToBottom(position: Int) {
        listViewOrderItems!!.post { listViewOrderItems!!.smoothScrollToPosition(position) }
    }

    /**
     * Each call creates a new OrderFragment that replaces the one in the container;
     * menuItemsFragment tracks the newest for searching.
     */
    private fun show(cat: String, searchString: String?) {
        val bundle = Bundle()
        bundle.putString("category", cat)
        bundle.putString("searchString", searchString)

        val fragment = OrderFragment()
        fragment.retainInstance = true
        fragment.arguments = bundle
        menuItemsFragment = fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.blankOrderTabs, fragment)
                .commit()
    }

    /**
     * Stamps the item with the current seat. With seat 0 it first shows a warning, unless the
     * don't-show flag is set; addToLists then runs only if OK is pressed.
     */
    fun addOrderItem(orderItem: OrderItem, selectedSidenotes: ArrayList<MenuSidenote>) {
        orderItem.seat = currentSeat
        if(currentSeat == 0) {
            if(!prefs!!.getBoolean("com.brimetia.waiterapp.dont_show_me_again_add", false)) {
                val alertDialog = AlertDialog.Builder(context!!)
                val viewInflated = layoutInflater.inflate(R.layout.menu____dont_show_me_again_dialog, null)
                alertDialog.setView(viewInflated)
                // Tapping the checkbox row flips the box and commits the flag at once, so the
                // choice sticks even if the dialog is then cancelled.
                viewInflated.findViewById<View>(R.id.dontShowMeAgainCheckboxLayout).setOnClickListener {
                    val checkBox = it.findViewById<CheckBox>(R.id.dontShowMeAgainCheckbox)
                    checkBox.isChecked = !checkBox.isChecked
                    editor!!.putBoolean("com.brimetia.waiterapp.dont_show_me_again_add", checkBox.isChecked)
                    editor!!.commit()
                }
                val dialog = alertDialog.setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.adding_all_seats_warning))
                        .setPositiveButton(resources.getString(R.string.okcaps)) { dialog, which -> addToLists(orderItem, selectedSidenotes)
                            dialog.dismiss() }
                        .setNegativeButton(resources.getString(R.string.cancelcaps)) { dialog, which -> dialog.dismiss() }
                        .show()
                if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
                    dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
                return
            }
        }
        addToLists(orderItem, selectedSidenotes)
    }

    /**
     * Creates the order row on the first addition, writes one row per seat when the seat is 0,
     * then reloads the lists and scrolls to the added entry.
     */
    private fun addToLists(orderItem: OrderItem, selectedSidenotes: ArrayList<MenuSidenote>) {
        if (orderId == null) {
            orderId = UUID.randomUUID().toString()
            mySQLiteAdapter!!.insert_order(orderId!!, numberOfPeople)
        }
        if(orderItem.seat == 0){
            // range's end is exclusive, so with 3 people this writes rows for seats 1, 2 and 3.
            // orderItem.seat is left at 3 afterwards.
            Stream.range(1, numberOfPeople+1)
                    .forEach {
                        orderItem.seat = it
                        writeDatabase(orderItem, selectedSidenotes)
                    }
        } else{
            writeDatabase(orderItem, selectedSidenotes)
        }
        populateListsFromDatabase()
        notifyDatasetChanged()
        val addedMenuSidenoteOrderItem = MenuSidenoteOrderItem(selectedSidenotes, orderItem)
        // indexOf finds the row by MenuSidenoteOrderItem equality, since this new object is not
        // the one stored in the list.
        scrollMyListViewToBottom(itemsNoDuplicates.indexOf(addedMenuSidenoteOrderItem))
    }

    /**
     * The order item row and its statistics row share one generated id, so removing by that id
     * later deletes both. Each selected sidenote is linked to that id.
     */
    private fun writeDatabase(orderItem: OrderItem, selectedSidenotes: ArrayList<MenuSidenote>) {
        val item = orderItem.item!!
        val price = orderItem.price!!
        val timeStamp = System.currentTimeMillis().toString()
        val orderItemID = UUID.randomUUID().toString()
        // The category stored with the row is looked up by item name in the database, not taken
        // from the open tab.
        val category = mySQLiteAdapter!!.get_type_menu_item(item)!!
        mySQLiteAdapter!!.insert_order_item(orderItemID, currentTable!!, item, price, 0, 0, category, timeStamp, orderId!!, orderItem.seat, 0)
        mySQLiteAdapter!!.insert_order_item_statistics(orderItemID, currentTable!!, item, price, 0, 0, category, timeStamp, orderId!!, orderItem.seat, 0)
        for (sidenote in selectedSidenotes) {
            mySQLiteAdapter!!.insert_menu_sidenote_order_item(null, sidenote.id!!, orderItemID)
        }
    }

    /**
     * Sums prices over every row, duplicates included. A sum of 12.5 with currency "€" shows as "€
     * 12.50", since Locale.US always formats with a dot.
     */
    fun setPrice() {
        val tot = Stream.of(itemsDuplicates)
                .mapToDouble { it.orderItem!!.price!!.toDouble() }
                .sum()
        textViewSumPrice!!.text = currency + " " + String.format(Locale.US, "%.2f", tot)
        val tax = PreferenceManager.getDefaultSharedPreferences(context!!)!!
                .getInt("tax_amount", resources.getInteger(R.integer.defaultTax))
        // Parse the tax amount to a float which is handled as a percentage.
        val taxPercentage = ((tax / 1000).toString() + "." + tax.toString().takeLast(2).padStart(2, '0')).toFloat()
        // A stored tax of 0 shows a fixed string instead of an amount.
        textViewTaxPrice!!.text = if (tax == 0)
            getString(R.string.overzichtBestellingTax)
        else
            (getString(R.string.tax).toUpperCase() + " " + String.format(Locale.US, "%.2f", tot * (taxPercentage / 100)))
    }

    /**
     * Removes one matching entry. In all-seats mode it first asks for confirmation unless the
     * remove don't-show flag is set.
     */
    fun remove(orderItemItem: String, sidenotes: ArrayList<MenuSidenote>) {
        if(currentSeat == 0) {
            if(!prefs!!.getBoolean("com.brimetia.waiterapp.dont_show_me_again_remove", false)) {
                val alertDialog = AlertDialog.Builder(context!!)
                val viewInflated = layoutInflater.inflate(R.layout.menu____dont_show_me_again_dialog, null)
                alertDialog.setView(viewInflated)
                viewInflated.findViewById<View>(R.id.dontShowMeAgainCheckboxLayout).setOnClickListener {
                    val checkBox = it.findViewById<CheckBox>(R.id.dontShowMeAgainCheckbox)
                    checkBox.isChecked = !checkBox.isChecked
                    editor!!.putBoolean("com.brimetia.waiterapp.dont_show_me_again_remove", checkBox.isChecked)
                    editor!!.commit()
                }
                val dialog = alertDialog.setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.removing_all_seats_warning))
                        .setPositiveButton(resources.getString(R.string.okcaps)) { dialog, which ->
                            removeMenuSidenoteOrderItem(orderItemItem, sidenotes)
                            dialog.dismiss() }
                        .setNegativeButton(resources.getString(R.string.cancelcaps)) { dialog, which -> dialog.dismiss() }
                        .show()
                if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
                    dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
                return
            }
        }
        removeMenuSidenoteOrderItem(orderItemItem, sidenotes)
    }

    /**
     * Calls the single-row removal once for each entry that equals the item with these sidenotes;
     * each call deletes the lowest-id match still present.
     */
    fun removeAllOrderItems(orderItem: String, sidenotes: ArrayList<MenuSidenote>) {
        val removeAllItemsMenuSidenoteOrderItem = MenuSidenoteOrderItem(sidenotes, OrderItem(orderItem))
        for (menuSidenoteOrderItem in Stream.of(itemsDuplicates)
                .filter { it == removeAllItemsMenuSidenoteOrderItem }
                .toList()) {
            val item = menuSidenoteOrderItem.orderItem!!.item!!
            removeMenuSidenoteOrderItem(item, sidenotes)
        }
    }

    /**
     * Deletes sidenote links first, then the order item and its statistics row, then reloads. If
     * the table has no items left, the order row is deleted too.
     */
    private fun removeMenuSidenoteOrderItem(orderItemItem: String, sidenotes: ArrayList<MenuSidenote>) {
        val removeMenuSidenoteOrderItem = MenuSidenoteOrderItem(sidenotes, OrderItem(orderItemItem))
        // Sort by order item id before picking the first match.
        itemsDuplicates.sortWith(compareBy<MenuSidenoteOrderItem> { it.orderItem?.id })
        // Only the first match is removed. If nothing matches, no delete runs but the lists are
        // still reloaded.
        Stream.of(itemsDuplicates)
                .filter { it == removeMenuSidenoteOrderItem }
                .findFirst()
                .executeIfPresent(Consumer<MenuSidenoteOrderItem> { item ->
                    for (sn in item.sidenotes!!) {
                        mySQLiteAdapter!!.remove_menu_sidenote_order_item(sn.id!!, item.orderItem!!.id!!)
                    }
                    mySQLiteAdapter!!.remove_order_item(item.orderItem!!.id!!)
                    mySQLiteAdapter!!.remove_order_item_statistics(item.orderItem!!.id!!)
                })
        populateListsFromDatabase()
        if (!orderPlacedOnTable()) {
            mySQLiteAdapter!!.remove_by_order_id_order(orderId!!)
            // Clearing orderId makes the next addToLists create a new order.
            orderId = null
            showToast(getString(R.string.noOrder), Toast.LENGTH_SHORT, ShowToast.INFO, true)
        }
    }

    override fun onPause() {
        super.onPause()
        mySQLiteAdapter!!.close()
    }

    /**
     * Reopens the database closed in onPause and picks up any unfinished order for this table. It
     * refreshes the tax visibility and the list, may show the people dialog, and sizes the tab
     * grid after layout.
     */
    override fun onResume() {
        super.onResume()
        mySQLiteAdapter!!.openToWrite()
        orderId = mySQLiteAdapter!!.get_unfinished_order_id_order_item(currentTable!!)
        if(taxEnabled) {
            textViewTaxPrice!!.visibility = View.VISIBLE
        } else{
            textViewTaxPrice!!.visibility = View.GONE
        }
        populateListsFromDatabase()
        // With false, seating resets to seat 1 and reloads the people count; the count dialog
        // appears only if the table has no items yet.
        seating(false)
        types_gv!!.post { this.setDynamicHeight() }
    }

    /**
     * Rebuilds both lists from the database for this table, skipping rows marked ordered, then
     * refreshes the views and totals.
     */
    private fun populateListsFromDatabase() {
        clearLists()
        val queueAll: Cursor?

        val seating = when (currentSeat) {
            0 -> null
            else -> currentSeat.toString()
        }

        queueAll = if (seating == null) mySQLiteAdapter!!.queue_all_order_item() else mySQLiteAdapter!!.queue_all_seating_order_item(seating)

        if (queueAll!!.moveToFirst()) {
            do {
                // Column layout used here: 0 id, 1 table, 2 item, 3 price, 4 served, 5 ordered, 10
                // seat, 11 printed; the flags are stored as 1 for true.
                val table = queueAll.getString(1)
                val ordered = queueAll.getInt(5) == 1
                if (table == intent.action && !ordered) {
                    val id = queueAll.getString(0)
                    val item = queueAll.getString(2)
                    val price = queueAll.getString(3)
                    val served = queueAll.getInt(4) == 1
                    val seat = queueAll.getInt(10)
                    val printed = queueAll.getInt(11) == 1
                    val orderItem = OrderItem(id, item, price, served, ordered, seat, printed)
                    val sidenotes = mySQLiteAdapter!!.get_sidenotes_order_item(id)
                    val menuSidenoteOrderItem = MenuSidenoteOrderItem(sidenotes, orderItem)

                    itemsDuplicates.add(menuSidenoteOrderItem)

                    // An entry joins the display list when no entry has its item name yet. The
                    // second check also adds it when no entry is equal to it, so the same item
                    // with other sidenotes gets its own row.
                    if (!Stream.of(itemsNoDuplicates).map { it.orderItem!!.item }.toList().contains(orderItem.item))
                        itemsNoDuplicates.add(menuSidenoteOrderItem)
                    if (!itemsNoDuplicates.contains(menuSidenoteOrderItem))
                        itemsNoDuplicates.add(menuSidenoteOrderItem)
                }
            } while (queueAll.moveToNext())
        }
        queueAll.close()
        notifyDatasetChanged()
        setPrice()
    }

    /**
     * Checks if items exist for the table of this order.
     * @return True, if such items exist.
     */
    private fun orderPlacedOnTable(): Boolean {
        return mySQLiteAdapter!!.exists_menu_item_by_table(intent.action!!)
    }

    /**
     * Hides the soft keyboard attached to the given view's window.
     */
    internal fun hideKeyboard(view: View) {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Asks how many people sit at the table. It does nothing when seating is off or the menu is
     * empty. forceShow, used by the people action, shows the dialog even when items exist and does
     * not reset the seat.
     */
    private fun seating(forceShow: Boolean) {
        if (!seatingEnabled() || mListTypes.size == 0 || mListMenu.size == 0) {
            return
        }

        if(!forceShow)
            initializeSeating()
        if(!orderPlacedOnTable() || forceShow) {
            val layout = layoutInflater.inflate(R.layout.paying____dialog_number_picker, null)
            // The earlier count is kept so Cancel can restore it and the positive listener can
            // find the seats that were dropped.
            numberOfPeoplePrev = numberOfPeople
            // Get the reference to the layout element
            val dialogNumberPicker = layout.findViewById<NumberPicker>(R.id.number_pick_payer)
            dialogNumberPicker.minValue = 1
            // The lower bound of 1 keeps the count positive; wrapping is off, so scrolling below 1
            // does not jump to the maximum.
            dialogNumberPicker.maxValue = Integer.MAX_VALUE
            dialogNumberPicker.value = numberOfPeople
            dialogNumberPicker.wrapSelectorWheel = false
            dialogNumberPicker.setOnValueChangedListener { _, _, newVal -> numberOfPeople = newVal }

            val builder = AlertDialog.Builder(context!!)
            builder.setView(layout)
            val dialog = builder.setTitle(getString(R.string.seating_information))
                    .setNegativeButton(getString(R.string.cancelcaps), null)
                    .setPositiveButton(getString(R.string.okcaps), null)
                    .show()
            // The button listeners are replaced after show so that a tap does not close the dialog
            // by default; each handler decides when to dismiss.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(SeatingClickListener(this, forceShow, dialog, layout))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                // Cancel from the people action restores the old count. At first entry it leaves
                // the screen, because seating needs a count before ordering.
                if (forceShow) {
                    setNumberOfPeople(numberOfPeoplePrev)
                    updateNumberOfPeople()
                    setSeatingText()
                    dialog.dismiss()
                } else
                    onBackPressed()
            }
            // Touching outside cannot dismiss it, so one of the two buttons must be used.
            dialog.setCanceledOnTouchOutside(false)
            if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
                dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
        }
    }

    /**
     * Checks whether any seat being dropped holds items. Going from 5 people to 3 checks seats 4
     * and 5, and a non-null query result counts as items present.
     */
    internal fun removingSeatsContainOrders(): Boolean{
        return if (numberOfPeoplePrev > numberOfPeople && orderId != null)
            Stream.rangeClosed(numberOfPeople + 1, numberOfPeoplePrev)
                    .map { mySQLiteAdapter!!.get_order_items_by_seat(it, orderId!!) != null }
                    .anyMatch { it }
        else
            false
    }

    /**
     * Deletes sidenote links, order items and statistics rows for each seat above the new count,
     * then reloads. Going from 5 to 3 clears seats 4 and 5.
     */
    internal fun removeSeats(){
        if (numberOfPeoplePrev > numberOfPeople) {
            Stream.rangeClosed(numberOfPeople + 1, numberOfPeoplePrev)
                    .forEach { x ->
                        mySQLiteAdapter!!.remove_order_item_sidenotes_by_seat(x, orderId!!)
                        mySQLiteAdapter!!.remove_order_item_by_seat(x, orderId!!)
                        mySQLiteAdapter!!.remove_order_item_statistics_by_seat(x, orderId!!)
                    }
            populateListsFromDatabase()
        }
    }

    /**
     * Stores the new count on the order row; before the first item there is no order row, so
     * nothing is written.
     */
    internal fun updateNumberOfPeople() {
        if (orderId != null) {
            mySQLiteAdapter!!.update_number_of_people_from_id_order(orderId!!, numberOfPeople)
        }
    }

    /**
     * Resets to seat 1 and takes the people count from the table's unfinished order, or 1 when
     * there is none, then shows the seating bar.
     */
    private fun initializeSeating() {
        setCurrentSeat(1)
        val tempOrderId = mySQLiteAdapter!!.get_unfinished_order_id_order_item(currentTable!!)
        if(tempOrderId != null) {
            setNumberOfPeople(mySQLiteAdapter!!.get_number_of_people_from_id_order(tempOrderId))
        } else {
            setNumberOfPeople(1)
        }
        setSeatingText()
        seatingLayout!!.visibility = View.VISIBLE
    }

    /**
     * Besides storing the seat, this sets the empty-list message for that seat and reloads the
     * lists, so every seat change refreshes the screen.
     */
    internal fun setCurrentSeat(seat: Int) {
        this.currentSeat = seat
        if (seat == 0) {
            noOrderItemsText!!.text = resources.getString(R.string.no_orders)
        } else {
            noOrderItemsText!!.text = "No orders for seat " + currentSeat + " yet."
        }
        populateListsFromDatabase()
    }

    /**
     * Rebuilds the picker labels from the count: 3 gives "S1", "S2", "S3".
     */
    internal fun setNumberOfPeople(people: Int) {
        this.numberOfPeople = people
        seatingList.clear()
        Stream.range(1, numberOfPeople+1)
                .forEach{ x -> seatingList.add("S$x") }
        seatingAdapter!!.notifyDataSetChanged()
    }

    internal fun setSeatingText() {
        // Shows, for example, "Serving SEAT 2  [ 4 ]", or "Serving SEAT ALL  [ 4 ]" when the seat
        // is 0.
        seatingInformationText!!.text = "Serving SEAT " + (if (currentSeat == 0) "ALL" else currentSeat) + "  [ " + numberOfPeople + " ]"
    }

    private fun seatingEnabled(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context!!)!!
                .getBoolean("enableSeating", defaultEnableSeating)
    }

    /**
     * Picks one of three states: the add-menu prompt when categories or items are missing, the
     * empty-order message when nothing is ordered, or the order list with totals.
     */
    private fun notifyDatasetChanged() {
        if (mListTypes.size == 0 || mListMenu.size == 0) {
            normalLayout!!.visibility = View.GONE
            addItemsOrderLayout!!.visibility = View.GONE
            listViewOrderItems!!.visibility = View.GONE
            addItemsLayout!!.visibility = View.VISIBLE
        } else {
            addItemsLayout!!.visibility = View.GONE
            normalLayout!!.visibility = View.VISIBLE
            if (itemsNoDuplicates.size == 0) {
                listViewOrderItems!!.visibility = View.GONE
                addItemsOrderLayout!!.visibility = View.VISIBLE
            } else {
                addItemsOrderLayout!!.visibility = View.GONE
                listViewOrderItems!!.visibility = View.VISIBLE
                setPrice()
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Fits the category grid's height to its rows after the first layout. If there are more rows
     * than the configured maximum, it cuts after the last allowed row and shows part of the next.
     */
    private fun setDynamicHeight() {
        if (mListTypes.size > 0) {
            if (types_gv!!.childCount > 0) {
                types_gv!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val maximumNumberOfRows = resources.getInteger(R.integer.maximumNumberOfRows)
                        val numColumns = types_gv!!.numColumns.toDouble()
                        // Rows round up: 10 categories in 3 columns give ceil(3.33) = 4 rows.
                        val totalRows = Math.ceil(types_gv!!.count / numColumns).toInt()

                        // Removed on the first call so the height is set once per layout; setting
                        // layoutParams causes another layout, which would call this again.
                        types_gv!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val height: Int
                        if (totalRows > maximumNumberOfRows) {
                            // This is the first cell of the last allowed row. Its bottom is the
                            // cut-off point, and 0.6 of an average row height is added after it.
                            // With last.bottom 400 and 4 rows, the average is 100 and 60 is added.
                            // A grid too short to lay out that row keeps its height.
                            val child = types_gv!!.getChildAt(maximumNumberOfRows * numColumns.toInt() - numColumns.toInt()) ?: return
                            val last = types_gv!!.getChildAt(types_gv!!.childCount - 1)

                            val value = child.bottom.toDouble() + (last.bottom.toDouble() / totalRows.toDouble()).toInt() * 0.6
                            height = value.toInt()
                        } else {
                            // When every row fits, the grid's height is the bottom edge of its
                            // last child.
                            val last = types_gv!!.getChildAt(types_gv!!.childCount - 1)
                            height = last.bottom
                        }
                        types_gv!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                    }
                })
            }
        }
    }

    private fun clearLists() {
        itemsNoDuplicates.clear()
        itemsDuplicates.clear()
    }

    /**
     * Home and back both finish with RESULT_OK. Refresh asks first, then deletes this order's
     * sidenotes, items, statistics and order row and closes the screen.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId
        when (id) {
            android.R.id.home -> {
                setResult(Activity.RESULT_OK)
                finish()
                return true
            }
            R.id.action_info -> {
                val infoOrderDialog = AlertDialog.Builder(context!!)
                        .setTitle(getString(R.string.tipsAndTricks))
                        .setMessage(getString(R.string.longPressOrder))
                        .setPositiveButton(resources.getString(R.string.okcaps)) { dialog, which -> dialog.dismiss() }
                        .show()
                // No negative button was set on this dialog, so it has nothing to show.
                infoOrderDialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.GONE
                if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
                    infoOrderDialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    infoOrderDialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
                return true
            }
            R.id.action_people -> {
                seating(true)
                return true
            }
            R.id.action_refresh -> {
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // Item rows are deleted by table but sidenotes by order id, so without
                            // an orderId nothing is deleted and the screen just closes.
                            if (orderId != null) {
                                mySQLiteAdapter!!.remove_by_order_id_sidenotes(orderId!!)
                                mySQLiteAdapter!!.remove_by_table_order_item(currentTable!!)
                                mySQLiteAdapter!!.remove_by_table_order_item_statistics(currentTable!!)
                                mySQLiteAdapter!!.remove_by_order_id_order(orderId!!)
                            }
                            dialog.dismiss()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                    }
                }
                val refreshOrderDialog = AlertDialog.Builder(this)
                        .setMessage(getString(R.string.refreshOrderAreYouSure))
                        .setPositiveButton(resources.getString(R.string.deletecaps), dialogClickListener)
                        .setNegativeButton(resources.getString(R.string.cancelcaps), dialogClickListener)
                        .show()
                if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
                    refreshOrderDialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    refreshOrderDialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
                return true
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Wires the served checklist. Each row carries its order item id in a text view, and a tap
     * flips that entry's served flag in memory and in the database.
     */
    fun setServedDialogListview(servedListview: ListView, all: Button) {
        servedListview.adapter = checkedAdapter
        servedListview.divider = null
        checkedAdapter!!.notifyDataSetChanged()
        servedListview.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
                val itemIdTextView = v.findViewById<TextView>(R.id.item_id)
                val itemId = itemIdTextView.text.toString()
                val isItemWithIndex = ArrayList<Boolean>()
                for (item in itemsDuplicates) {
                    val orderItem = item.orderItem
                    val isItemFound = orderItem!!.id == itemId
                    isItemWithIndex.add(isItemFound)
                }
                // Takes the first entry whose id matches the tapped row's id.
                val indexItemFound = isItemWithIndex.indexOf(true)
                val isServedOpposite = !itemsDuplicates[indexItemFound].orderItem!!.isServed
                itemsDuplicates[indexItemFound].orderItem!!.isServed = isServedOpposite
                mySQLiteAdapter!!.update_served_order_item(itemId, isServedOpposite)
                checkedAdapter!!.notifyDataSetChanged()

                // Updates the all/none button label once the flag has changed.
                checkChecks(all)
            }
        }
    }

    /**
     * Rebuilds the sidenote list from an item row's views, reading the id and the text of each
     * child and dropping the leading bullet.
     */
    fun getSidenotes(view: View): ArrayList<MenuSidenote> {
        val list = ArrayList<MenuSidenote>()
        val parent = view.findViewById<LinearLayout>(R.id.sideNotesLinearLayout)
        val nbItems = parent.childCount
        for (i in 0 until nbItems) {
            val child = parent.getChildAt(i)
            val menuSidenoteId = child.findViewById<TextView>(R.id.sidenoteTextViewId).text.toString()
            val sidenote = child.findViewById<TextView>(R.id.sidenoteTextView).text.toString().replace("\u2022 ", "")
            list.add(MenuSidenote(menuSidenoteId, sidenote))
        }
        return list
    }

    /**
     * Label shows "check none" once every row is served, and "check all" otherwise.
     */
    fun checkChecks(all: Button) {
        if (isAllChecked) {
            all.text = context!!.resources.getString(R.string.checkNone)
        } else {
            all.text = context!!.resources.getString(R.string.checkAll)
        }
    }

    /**
     * True when every entry equal to this item and its sidenotes is served. With no matching
     * entries both counts are 0, so it returns true.
     */
    fun isAllChecked(orderItem: String, sidenotes: ArrayList<MenuSidenote>): Boolean {
        val orderItemMenuSidenote = MenuSidenoteOrderItem(sidenotes, OrderItem(orderItem))
        return Stream.of(itemsDuplicates)
                .filter { it == orderItemMenuSidenote && it.orderItem!!.isServed }
                .toList()
                .size == Stream.of(itemsDuplicates)
                .filter { it == orderItemMenuSidenote }
                .toList()
                .size
    }

    /**
     * Marks every row served, writing each flag to the database at once, not on dialog OK.
     */
    fun setAllChecked() {
        Stream.of(itemsDuplicates)
                .forEach { m ->
                    m.orderItem!!.isServed = true
                    mySQLiteAdapter!!.update_served_order_item(m.orderItem!!.id!!, true)
                }
        checkedAdapter!!.notifyDataSetChanged()
    }

    fun setNoneChecked() {
        Stream.of(itemsDuplicates)
                .forEach { m ->
                    m.orderItem!!.isServed = false
                    mySQLiteAdapter!!.update_served_order_item(m.orderItem!!.id!!, false)
                }
        checkedAdapter!!.notifyDataSetChanged()
    }

    /**
     * Opens the served checklist for the current rows. Flag changes are written at once, so a deep
     * copy is taken first to allow rollback; with no rows it only shows a toast.
     */
    private fun showChecklistCompleted() {
        if (itemsDuplicates.size > 0) {
            // SerializationUtils.clone makes a serialized deep copy, so toggling flags later does
            // not change the snapshot.
            backupItemsAll = SerializationUtils.clone(itemsDuplicates)
            val dialogClass = OrderCompletedDialog(context!!, this)
            dialogClass.setPositiveButton(R.string.okcaps) { dialog, which ->
                notifyDatasetChanged()
                dialog.dismiss()
            }
            dialogClass.setNegativeButton(R.string.cancelcaps) { dialog, which ->
                resetDialog()
                dialog.dismiss()
            }
            dialogClass.setTitle(resources.getString(R.string.checkitemsdialog))
            val dialog = dialogClass.show()
            dialog.setCanceledOnTouchOutside(true)
            // Cancelling by back or outside tap rolls back the flags in the same way as the Cancel
            // button.
            dialog.setOnCancelListener { resetDialog() }
            if(PreferenceManager.getDefaultSharedPreferences(context!!)!!.getBoolean("enableNightMode", false)) {
                dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
        } else {
            showToast(resources.getString(R.string.notEnoughItems), Toast.LENGTH_SHORT, ShowToast.INFO, true)
        }
    }

    /**
     * Puts a new copy of the snapshot back into itemsDuplicates, which keeps backupItemsAll
     * unchanged for another rollback, and writes every row's served flag back to the database.
     */
    private fun resetDialog() {
        notifyDatasetChanged()
        itemsDuplicates.clear()
        itemsDuplicates.addAll(SerializationUtils.clone(backupItemsAll))
        Stream.of(itemsDuplicates)
                .forEach { orderItem -> mySQLiteAdapter!!.update_served_order_item(orderItem.orderItem!!.id!!, orderItem.orderItem!!.isServed) }
    }

    companion object {
        /**
         * Bundle key under which the selected tab index is saved and restored.
         */
        private const val CURRENT_SELECTED_TYPE = "com.brimetia.waiterapp.current_selected_type"
    }
}
