package com.brimetia.waiterapp.Order

import android.content.Context
import android.database.Cursor
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.brimetia.waiterapp.DTO.MenuItem
import com.brimetia.waiterapp.DTO.MenuSidenote
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter

/**
 * The fragment to display the items on the order activity.
 */
class OrderFragment : Fragment() {

    private val SETTINGS_CODE = 9080

    private var _view: View? = null
    private lateinit var emptyView: RelativeLayout
    private lateinit var addItemsLayout: RelativeLayout
    private lateinit var normalLayout: LinearLayout
    private lateinit var sidenotesView: LinearLayout
    private lateinit var listView: GridView
    private lateinit var gridView: GridView
    private var category: String? = null
    private var searchString: String? = null
    private lateinit var mySQLiteAdapterMenuItem: SQLiteAdapter
    private var scrollHeight: Int = 0
    private lateinit var adapter: OrderItemAdapterMenuItems
    private lateinit var sidenotesItemAdapter: ItemAdapterSidenotes
    private lateinit var currentMenuItem: MenuItem
    private var mLastClickTime: Long = 0
    private var sidenotesDialogisShowing = false
    private lateinit var sidenotesDialog: AlertDialog
    private var app_context: android.content.Context? = null
    private val mListPrices = ArrayList<String>()
    private val mList = ArrayList<MenuItem>()

    private var sidenotesList = ArrayList<MenuSidenote>()
    private var selectedSidenotesList = ArrayList<MenuSidenote>()

    /**
     * Creates the view of the fragment and sets up its listeners
     * @param inflater inflates the layout of the fragment
     * @param container is the parent view of the fragment
     * @param savedInstanceState is the previous instance state
     * @return the view of the fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        _view = inflater.inflate(R.layout.order____items, container, false)
        listView = _view!!.findViewById<GridView>(R.id.listViewEtenLetters)
        scrollHeight = 0
        app_context = this.context
        mySQLiteAdapterMenuItem = SQLiteAdapter(app_context!!)
        category = arguments!!.getString("category")
        searchString = arguments!!.getString("searchString")
        adapter = OrderItemAdapterMenuItems(app_context!!, mList)
        listView.adapter = adapter
        addItemsLayout = _view!!.findViewById<RelativeLayout>(R.id.no_menu_items_layout)
        normalLayout = _view!!.findViewById<LinearLayout>(R.id.normal_menu_items_layout)

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, v: View, _: Int, _: Long ->
                adapter.setUp(true)
                setCurrentMenuItem(v)
                v.background.setColorFilter(
                    ContextCompat.getColor(app_context!!, R.color.lightgrey),
                    PorterDuff.Mode.SRC
                )
                // add the item to the order
                addOrderItem()
                revertToDefaultColor()
            }

        setupSidenotesDialog()

        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { _: AdapterView<*>?, v: View, _: Int, _: Long ->
                adapter.setUp(true)
                setCurrentMenuItem(v)
                // The sidenotes are reloaded for each long-pressed item. The empty view appears
                // when that item has none.
                updateAllSideNotesOfCurrentMenuItem()
                sidenotesItemAdapter.notifyDataSetChanged()
                if (sidenotesList.isEmpty()) {
                    sidenotesView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                    sidenotesView.visibility = View.VISIBLE
                }
                sidenotesDialogisShowing = true
                // The dialog's own buttons exist only after show(), so they can only be hidden at
                // this point. The layout's add and cancel buttons replace them.
                sidenotesDialog.show()
                sidenotesDialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = android.view.View.GONE
                sidenotesDialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = android.view.View.GONE
                v.background.setColorFilter(
                    ContextCompat.getColor(app_context!!, R.color.lightgrey),
                    PorterDuff.Mode.SRC
                )
                // Returning true consumes the long press, so the normal click listener does not
                // also add the item.
                true
            }

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                // Any scroll state change clears the pressed colouring from all menu items.
                adapter.setScrolled(true)
                revertToDefaultColor()
            }

            override fun onScroll(
                absListView: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
            }
        })

        //create onTouchListener to change the color of the sign
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("enableNightMode", false)
        ) {
            val add_sign = _view!!.findViewById<LinearLayoutCompat>(R.id.add_menu_items_sign)
            add_sign.setOnTouchListener(CustomOnTouchListener(context!!, R.color.dark, R.color.dark2))
            add_sign.setOnClickListener { (activity as Order).showSettings() }
        } else {
            val add_sign = _view!!.findViewById<LinearLayoutCompat>(R.id.add_menu_items_sign)
            add_sign.setOnTouchListener(
                CustomOnTouchListener(
                    context!!,
                    R.color.grey,
                    R.color.darkerlightgrey
                )
            )
            add_sign.setOnClickListener { (activity as Order).showSettings() }
        }

        return _view
    }

    /**
     * Sets the current selected item when a new item is added
     * @param view is the current menu item view where the user clicked on
     */
    private fun setCurrentMenuItem(view: View) {
        val idView = view.findViewById<TextView>(R.id.id1)
        val idStr = idView.text.toString()
        val itemView = view.findViewById<TextView>(R.id.text1)
        val itemStr = itemView.text.toString()
        // get price
        val price = mySQLiteAdapterMenuItem.get_price_menu_item(itemStr)
        // The price is looked up by item name, not id, and must exist.
        currentMenuItem= MenuItem(idStr, itemStr, price!!)
    }

    /**
     * Gets the current menu sidenote that is clicked by the user
     * @param view is the views of menu sidenote
     * @return the menu sidenote which is clicked on
     */
    private fun getSidenote(view: View): MenuSidenote {
        val idView = view.findViewById<TextView>(R.id.id1)
        val idStr = idView.text.toString()
        val itemView = view.findViewById<TextView>(R.id.text1)
        val itemStr = itemView.text.toString()
        // Each sidenote is tied to the currently selected menu item's id. The toggle below depends
        // on MenuSidenote equality to find an earlier selection.
        val idItemStr = currentMenuItem.id!!
        return MenuSidenote(idStr, itemStr, idItemStr)
    }

    /**
     * Sets up the sidenotes dialog
     */
    private fun setupSidenotesDialog() {
        val builder = AlertDialog.Builder(context!!)
        val inflater = layoutInflater
        // A dialog has no parent view, so the layout is inflated without one.
        val view = inflater.inflate(R.layout.order____sidenotes, null)

        sidenotesView = view.findViewById(R.id.sidenotes_layout)
        gridView = view.findViewById(R.id.menu_sidenotes)
        emptyView = view.findViewById<RelativeLayout>(R.id.add_sidenotes)
        sidenotesItemAdapter = ItemAdapterSidenotes(activity as Order, context!!, sidenotesList, selectedSidenotesList)
        gridView.adapter = sidenotesItemAdapter
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, v: View, _: Int, _: Long ->
                val sidenote = getSidenote(v)
                // Tapping a sidenote toggles it in or out of the selection.
                if (selectedSidenotesList.contains(sidenote)) {
                    selectedSidenotesList.remove(sidenote)
                } else {
                    selectedSidenotesList.add(sidenote)
                }
                sidenotesItemAdapter.notifyDataSetChanged()
            }
        gridView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                sidenotesItemAdapter.setScrolled(true)
                revertToDefaultColorSidenote()
            }

            override fun onScroll(
                absListView: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
            }
        })

        builder.setView(view)
        sidenotesDialog = builder.setTitle(getString(R.string.sidenotes)).create()

        // change background color of the alert dialog
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)
        ) {
            sidenotesDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else {
            sidenotesDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
        }

        //create onTouchListener to change the color of the sign
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)
        ) {
            val add_sign = view.findViewById<LinearLayoutCompat>(R.id.add_sidenote_plus_sign)
            add_sign.setOnTouchListener(CustomOnTouchListener(context!!, R.color.dark, R.color.dark2))
            add_sign.setOnClickListener { (activity as Order).showSettings() }
        } else {
            val add_sign = view.findViewById<LinearLayoutCompat>(R.id.add_sidenote_plus_sign)
            add_sign.setOnTouchListener(CustomOnTouchListener(context!!, R.color.white, R.color.darkerlightgrey))
            add_sign.setOnClickListener { (activity as Order).showSettings() }
        }

        //create onTouchListener to change the color of the AlertDialog buttons
        val addButton = view.findViewById<Button>(R.id.buttonAddSidenotes)
        val cancelButton = view.findViewById<Button>(R.id.buttonCancelSidenotes)
        addButton.setOnTouchListener(CustomOnTouchListener(context!!, R.color.myOrange, R.color.myClickedOrange))
        addButton.setOnClickListener {
            // The flag ignores button presses while the dialog is not open.
            if (sidenotesDialogisShowing) {
                // An item is added from the dialog only with at least one sidenote selected.
                // Otherwise a hint toast is shown and the dialog stays open.
                if (selectedSidenotesList.isEmpty()) {
                    showToast(getString(R.string.add_sidenotes), Toast.LENGTH_SHORT, ShowToast.INFO, true)
                } else {
                    //add the item to the order
                    addOrderItem()
                    // The selection is cleared only after addOrderItem has passed it on, and not
                    // before.
                    selectedSidenotesList.clear()
                    sidenotesItemAdapter.notifyDataSetChanged()
                    sidenotesDialogisShowing = false
                    sidenotesDialog.dismiss()
                }
            }
        }
        cancelButton.setOnTouchListener(CustomOnTouchListener(context!!, R.color.hint_foreground_dark, R.color.hint_foreground_light))
        cancelButton.setOnClickListener {
            if (sidenotesDialogisShowing) {
                // Cancel drops the selection, so the next dialog starts with nothing selected.
                selectedSidenotesList.clear()
                sidenotesItemAdapter.notifyDataSetChanged()
                sidenotesDialogisShowing = false
                sidenotesDialog.dismiss()
            }
        }
        // Back or a tap outside the dialog cancels it like the cancel button.
        sidenotesDialog.setOnCancelListener { cancelButton.performClick() }
    }

    /**
     * Reverts the color of the sidenote views to default color
     */
    private fun revertToDefaultColorSidenote() {
        // Only unselected sidenotes are reset, so selected ones keep their highlight while
        // scrolling.
        for (i in sidenotesList.indices) {
            val view = getViewByPosition(i, gridView)
            val sidenote = getSidenote(view)
            if (!selectedSidenotesList.contains(sidenote)) {
                view.background.setColorFilter(
                    ContextCompat.getColor(context!!, R.color.lightgrey),
                    PorterDuff.Mode.SRC
                )
            }
        }
    }

    /**
     * If the user clicked on a menu item, this item gets added to the current order
     */
    private fun addOrderItem() {
        // A new order item has no id yet and all three flags start false.
        val orderItem = OrderItem(null, currentMenuItem.item!!, currentMenuItem.price!!, false, false, false)
        (activity as Order).addOrderItem(orderItem, ArrayList(selectedSidenotesList));
    }

    /**
     * Updates all sidenotes of the current selected menu item to get the corresponding sidenotes
     */
    private fun updateAllSideNotesOfCurrentMenuItem() {
        // The list is emptied and filled in place rather than replaced.
        sidenotesList.clear()
        val cursor_sidenotes =
            mySQLiteAdapterMenuItem.openToRead().queue_all_menu_sidenote_menu_item(currentMenuItem.item!!)
        if (cursor_sidenotes.moveToFirst()) {
            do {
                // Column 0 is the sidenote id and column 1 its text.
                val sidenote_id_str = cursor_sidenotes.getString(0)
                val sidenote_string = cursor_sidenotes.getString(1)
                val sidenote = MenuSidenote(sidenote_id_str, sidenote_string)
                sidenotesList.add(sidenote)
            } while (cursor_sidenotes.moveToNext())
        }
        cursor_sidenotes.close()
    }

    /**
     * Reverts the color of all menu items to non-clicked state.
     */
    private fun revertToDefaultColor() {
        // This covers every position in mList, including off-screen ones that get a fresh adapter
        // view.
        for (i in 0 until mList.size) {
            val view = getViewByPosition(i, listView)
            view.background.setColorFilter(
                ContextCompat.getColor(context!!, R.color.lightgrey),
                PorterDuff.Mode.SRC
            )
        }
    }

    /**
     * This methods filters the items which match the search text
     *
     * @param text The new text typed in the search textview.
     */
    fun searchMenuItems(text: String?) {
        // The full category is reloaded before filtering, so a shorter search text widens the list
        // again instead of filtering an already narrowed one.
        readDatabase()
        var currentMenuItem: MenuItem
        //subset with all the items with contains the searchText
        val mListNew: MutableList<MenuItem> = ArrayList()
        //filter the results of all items by the subset
        for (i in 0 until mList.size) {
            currentMenuItem = mList[i]
            val str = currentMenuItem.item!!.toLowerCase()
            //if a match is found in the list or the searchBar is empty
            if (str.contains(text!!.toLowerCase()) || text == "") {
                mListNew.add(currentMenuItem)
            }
        }
        mList.clear()
        mList.addAll(mListNew)
        notifyDataSetChanged()
    }

    /**
     * Gets the view from a given position of a GridView.
     *
     * @param pos      The position of the view in the GridView
     * @param gridView The GridView containing the view
     * @return The child view if it is visible, otherwise a view created by the adapter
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

    /**
     * Creates a ShowToast to show information to the user.
     *
     * @param msg        The message of the toast.
     * @param shortOrLong     The duration of the toast.
     * @param type is the type of the toast
     */
    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(app_context!!, msg, shortOrLong, type, show)
    }


    /**
     * Checks if the given menuitem is already present in the database.
     *
     * @param item     The menuitem.
     * @param category The category.
     * @return The cursor at the menu item if present, otherwise null.
     */
    private fun checkMenuItem(item: String?, category: String?): Cursor? {
        val cursor = mySQLiteAdapterMenuItem.openToRead().queue_all_menu_item()
        if (cursor.moveToFirst()) {
            do {
                val itemDB = cursor.getString(1)
                val categoryDB = cursor.getString(3)
                if (itemDB == item && categoryDB == category) {
                    // The adapter is put back into write mode before returning, on both the match
                    // and no-match paths.
                    mySQLiteAdapterMenuItem.openToWrite()
                    return cursor
                }
            } while (cursor.moveToNext())
        }
        mySQLiteAdapterMenuItem.openToWrite()
        return null
    }

    /**
     * Gets all the menuItems from the database from the current category.
     */
    private fun readDatabase() {
        clearLists()

        //get all the menuItems in the current category
        val cursor_menu_items = mySQLiteAdapterMenuItem.openToRead().queue_all_menu_item_type(
            category!!
        )
        if (cursor_menu_items.moveToFirst()) {
            do {
                // Columns 0, 1 and 2 are id, name and price. Price is kept in mListPrices at the
                // same index as its item in mList, so both lists are cleared and filled together.
                val id_str = cursor_menu_items.getString(0)
                val item = cursor_menu_items.getString(1)
                val price = cursor_menu_items.getString(2)
                val menuItem = MenuItem(id_str,item)
                mList.add(menuItem)
                mListPrices.add(price)
            } while (cursor_menu_items.moveToNext())
        }
        cursor_menu_items.close()
        // The adapter goes back to write mode after this read-only query, which is the mode
        // onResume opens it in.
        mySQLiteAdapterMenuItem.openToWrite()
        notifyDataSetChanged()
    }

    /**
     * This methods triggers the notifyDataSetChanged() the notify that all the values have been changed.
     *
     */
    private fun notifyDataSetChanged() {
        // An empty result shows the add-items layout instead of the list, and the adapter is only
        // notified when there is something to show.
        if (mList.size == 0) {
            normalLayout.visibility = View.GONE
            addItemsLayout.visibility = View.VISIBLE
        } else {
            addItemsLayout.visibility = View.GONE
            normalLayout.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Clears the two lists
     */
    private fun clearLists() {
        mList.clear()
        mListPrices.clear()
    }

    override fun onPause() {
        super.onPause()
        // The database is closed while paused and reopened in onResume, which also reloads and
        // filters the items.
        mySQLiteAdapterMenuItem.close()
    }

    override fun onResume() {
        super.onResume()
        //reopen the database
        mySQLiteAdapterMenuItem.openToWrite()
        // The lists are rebuilt from the database on every resume, so changes made elsewhere
        // appear when returning to this fragment.
        searchMenuItems(searchString)
    }
}
