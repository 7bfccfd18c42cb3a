/*
 * Lets the user pick a menu item and manage that item's side notes, which are stored in SQLite,
 * from inside a preference dialog. The dialog switches between three layouts: a choice list of
 * menu items, the note list for the chosen item with an add field and drag-to-reorder, and an edit
 * panel for renaming one note. The framework builds the view in onCreateDialogView and fills the
 * menu item list in onBindDialogView. showDialog then wires the dialog buttons and registers two
 * broadcast receivers, which onDialogClosed unregisters after closing the database adapters. Each
 * edit to the in-memory note list is written at once to the database rows of the current menu
 * item.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.DialogPreference
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.DTO.MenuItem
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.mobeta.android.dslv.DragSortListView
import com.mobeta.android.dslv.SimpleFloatViewManager

/**
 * remove is the MenuAbstract entry point, and ItemAdapterMenuTypes is built with this dialog as
 * its first argument.
 */
class MenuSidenoteDialog(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs), MenuAbstract {

    // region Variables
    private var _context: Context? = null
    /**
     * Opened from a named preference file in onCreateDialogView, while night mode is read from the
     * default preferences instead.
     */
    private var prefs: SharedPreferences? = null
    private var _editor: SharedPreferences.Editor? = null
    /**
     * Note texts of the current menu item in display order. addToLists and addToListsOne skip
     * duplicates, so indexOf and remove by value hit the one matching entry.
     */
    private val mList = ArrayList<String>()
    /**
     * Menu items shown in the choice list, or a single placeholder entry when the database has
     * none.
     */
    private val listMenuItems = ArrayList<MenuItem>()
    private var arrayAdapter: ItemAdapterMenuItemPlain? = null
    private var adapter: ItemAdapterMenuTypes? = null
    /**
     * Each adapter is opened for writing in onCreateDialogView and closed in onDialogClosed.
     */
    private var mySQLiteAdapterMenuSidenote: SQLiteAdapter? = null
    private var mySQLiteAdapterMenuItem: SQLiteAdapter? = null
    private var mySQLiteAdapterOrderItem: SQLiteAdapter? = null
    private var mEditTextDish: EditText? = null
    private var mButton: Button? = null
    private var changeMenuItem: Button? = null
    private var mListView: DragSortListView? = null
    /**
     * Registered on every showDialog and unregistered in onDialogClosed, so both must stay paired
     * per showing.
     */
    private var copyResultReceiver: BroadcastReceiver? = null
    private var copySelectedReceiver: BroadcastReceiver? = null

    /**
     * Only one of these three layouts is visible at a time, switched by showNormalLayout,
     * showEditLayout and showTypeLayout.
     */
    private var edit_layout: LinearLayout? = null
    private var choice_layout: LinearLayout? = null
    private var normal_layout: LinearLayout? = null

    private var menuItem: TextView? = null
    /**
     * Set when a menu item is tapped in the choice list; every save, delete and lookup uses its id
     * with !!, so one must be chosen before any note edit.
     */
    private var currentMenuItem: MenuItem? = null
    private var master_view: View? = null
    private var choice_lv: ListView? = null
    private var sidenote2: EditText? = null
    /**
     * Assigned only after super.showDialog returns, so the button helpers must not run before
     * that.
     */
    private var _dialog: AlertDialog? = null
    private var prevItem: String? = null
    // endregion

    init {
        // The notes live in SQLite, so the preference itself stores no value.
        isPersistent = false
        positiveButtonText = context.resources.getString(R.string.okcaps)
        negativeButtonText = context.resources.getString(R.string.backcaps)
    }

    /**
     * Shows all three buttons, because each helper below also switches the neutral button.
     */
    private fun showButtons(){
        showPositiveButton()
        showNegativeButton()
    }

    internal fun hideButtons(){
        hidePositiveButton()
        hideNegativeButton()
    }

    /**
     * Also hides the neutral copy button, so its visibility follows whichever helper ran last.
     */
    private fun hidePositiveButton(){
        _dialog!!.getButton(Dialog.BUTTON_POSITIVE).visibility = View.GONE
        _dialog!!.getButton(Dialog.BUTTON_NEUTRAL).visibility = View.GONE
    }

    private fun showPositiveButton(){
        _dialog!!.getButton(Dialog.BUTTON_POSITIVE).visibility = View.VISIBLE
        _dialog!!.getButton(Dialog.BUTTON_NEUTRAL).visibility = View.VISIBLE
    }

    /**
     * Hiding the neutral button here keeps the copy button out of sight until a menu item is
     * chosen.
     */
    internal fun hideNegativeButton(){
        _dialog!!.getButton(Dialog.BUTTON_NEGATIVE).visibility = View.GONE
        _dialog!!.getButton(Dialog.BUTTON_NEUTRAL).visibility = View.GONE
    }

    private fun showNegativeButton(){
        _dialog!!.getButton(Dialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
        _dialog!!.getButton(Dialog.BUTTON_NEUTRAL).visibility = View.VISIBLE
    }

    private fun hideKeyboard(view: View){
        val inputManager = _context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    internal fun showKeyboard(v: View){
        val imm = _context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        // The listener stays null here and is set in showDialog. This relies on onCreateDialogView
        // having set _context before the builder is prepared.
        builder.setNeutralButton(_context!!.resources.getString(R.string.copycaps), null)
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)

        // The dialog object exists only after super.showDialog has built it.
        _dialog = dialog as AlertDialog

        // Starts with back and copy hidden, because the choice layout has no menu item selected
        // yet.
        hideNegativeButton()

        // Replacing the button's own click handling keeps the dialog open, so back returns to the
        // menu item choice instead of closing.
        _dialog!!.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener { v ->
            hideKeyboard(v)
            hideNegativeButton()
            showTypeLayout()
        }

        // The dialog is hidden rather than dismissed, so onDialogClosed does not run and both
        // receivers stay registered for the reply.
        _dialog!!.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener {
            _context!!.sendBroadcast(Intent("com.brimetia.waiterapp.copy_sidenotes"))
            _dialog!!.hide()
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        val isNightMode = prefs.getBoolean("enableNightMode", false)
        if(isNightMode){
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        }else{
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
        }

        // Register broadcast receivers
        copyResultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                _dialog!!.show()
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(_context!!, copyResultReceiver,
                IntentFilter("com.brimetia.waiterapp.copy_sidenotes_down"), ContextCompat.RECEIVER_NOT_EXPORTED)
        copySelectedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val menuItem = intent.getStringExtra("menuItem")
                copySidenotesFromMenuItem(menuItem)
                _dialog!!.show()
            }
        }
        ContextCompat.registerReceiver(_context!!, copySelectedReceiver,
                IntentFilter("com.brimetia.waiterapp.copy_sidenotes_selected_menuitem"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onCreateDialogView(): View {
        // The base view is discarded; master_view is inflated and returned instead.
        super.onCreateDialogView()

        _context = context
        val inflater = _context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        master_view = inflater.inflate(R.layout.menu_sidenote____, null, false)
        prefs = _context!!.getSharedPreferences("com.example.waiterapp.prefs", Context.MODE_PRIVATE)
        _editor = prefs!!.edit()

        edit_layout = master_view!!.findViewById(R.id.edit_layout)
        choice_layout = master_view!!.findViewById(R.id.meny_choice)
        normal_layout = master_view!!.findViewById(R.id.menu_layout)

        mySQLiteAdapterMenuItem = SQLiteAdapter(_context!!)
        mySQLiteAdapterMenuSidenote = SQLiteAdapter(_context!!)
        mySQLiteAdapterOrderItem = SQLiteAdapter(_context!!)
        // All three stay open until onDialogClosed, and later methods reopen them for read or
        // write as needed.
        mySQLiteAdapterMenuItem!!.openToWrite()
        mySQLiteAdapterMenuSidenote!!.openToWrite()
        mySQLiteAdapterOrderItem!!.openToWrite()


        choice_lv = choice_layout!!.findViewById(R.id.player_types)
        arrayAdapter = ItemAdapterMenuItemPlain(_context!!, listMenuItems)
        choice_lv!!.adapter = arrayAdapter

        mListView = master_view!!.findViewById(R.id.player_names)
        adapter = ItemAdapterMenuTypes(this, _context!!, mList)
        mListView!!.adapter = adapter

        // The float view is the row image dragged in the DragSortListView, coloured to match night
        // mode.
        val controller = SimpleFloatViewManager(mListView)
        val prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        val isNightMode = prefs.getBoolean("enableNightMode", false)
        if(isNightMode){
            controller.setBackgroundColor(ContextCompat.getColor(_context!!, R.color.dragDarkColor))
        }else{
            controller.setBackgroundColor(ContextCompat.getColor(_context!!, R.color.lightgrey))
        }

        mListView!!.setFloatViewManager(controller)

        mEditTextDish = master_view!!.findViewById(R.id.menuItem1)
        mButton = master_view!!.findViewById(R.id.button1)
        menuItem = master_view!!.findViewById(R.id.textviewtypemenu)
        mButton!!.setOnTouchListener(CustomOnTouchListener( _context!!, R.color.myOrange,
                R.color.myClickedOrange))
        mButton!!.setOnClickListener { clickedAddItem() }

        sidenote2 = master_view!!.findViewById(R.id.menuItem2)
        changeMenuItem = master_view!!.findViewById(R.id.button_change_menuitem)
        changeMenuItem!!.setOnTouchListener(CustomOnTouchListener( _context!!, R.color.myOrange,
                R.color.myClickedOrange))
        val cancelMenuItem = master_view!!.findViewById<Button>(R.id.button_cancel_menuitem)
        cancelMenuItem.setOnTouchListener(CustomOnTouchListener( _context!!, R.color.hint_foreground_dark,
                R.color.hint_foreground_light))

        // A tap on a menu item loads its notes and switches to the note layout.
        choice_lv!!.setOnItemClickListener { _, view, _, _ ->
            val text = view.findViewById<TextView>(R.id.text1).text.toString()
            // The placeholder row shown for an empty menu has this text and is ignored.
            if (text != _context!!.resources.getString(R.string.menu_items_first)) {
                showNegativeButton()
                val id = view.findViewById<TextView>(R.id.id1).text.toString()
                // The id comes from a hidden TextView in the row, and the name from the visible
                // one.
                currentMenuItem = MenuItem(id, text)
                menuItem!!.text = text
                requestFocusItem()
                // Notes are loaded by the displayed name, while saves and deletes below use
                // currentMenuItem's id.
                readDatabase(menuItem!!.text.toString())
                showNormalLayout()
            }
        }

        // cancelChangeItem runs even when clickedChangeItem returns early on empty or taken text,
        // so the edit layout is always left.
        changeMenuItem!!.setOnClickListener{v ->
            hideKeyboard(v!!)
            clickedChangeItem()
            cancelChangeItem()}

        cancelMenuItem.setOnClickListener{v ->
            hideKeyboard(v!!)
            showNegativeButton()
            cancelChangeItem()
        }

        // A tap on a note opens the edit panel prefilled with that note.
        mListView!!.setOnItemClickListener { _, view, _, _ ->
            hideNegativeButton()
            // Kept so clickedChangeItem knows which entry and database row to rename.
            prevItem = view.findViewById<TextView>(R.id.text1).text.toString()
            sidenote2!!.setText(prevItem)
            // The keyboard call is posted so it runs after the focus change has been handled.
            sidenote2!!.onFocusChangeListener = View.OnFocusChangeListener{ _, _ ->
                sidenote2!!.post{ showKeyboard(sidenote2!!) }
            }
            requestFocusItem2()

            // All three buttons stay hidden while editing; change or cancel brings them back
            // through cancelChangeItem.
            hideButtons()
            showEditLayout()
        }

        // Example: with [A, B, C] and a drag from 0 to 2, A is removed, giving [B, C], and then
        // inserted at 2, giving [B, C, A].
        mListView!!.setDropListener { from, to ->
            if (from != to) {
                val item = adapter!!.getItem(from)
                mList.remove(item)
                mList.add(to, item!!)
                // Each note is written back with its id, which the orders' sidenote links use.
                val ids = HashMap<String, String>()
                // Columns read here: 0 is the note row id, 1 the note text, 2 the menu item id.
                // The map goes from note text to row id.
                val cursor = mySQLiteAdapterMenuSidenote!!.queue_all_menu_sidenote()
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(2) == currentMenuItem!!.id) ids[cursor.getString(1)] = cursor.getString(0)
                    } while (cursor.moveToNext())
                }
                cursor.close()
                // All rows of this item are deleted and then reinserted by saveAll in the new list
                // order, reusing the collected ids.
                clearDatabaseItem()
                notifyDataSetChanged()
                saveAll(ids)
            }
        }
        mListView!!.choiceMode = ListView.CHOICE_MODE_SINGLE

        setButtonListeners()

        return master_view!!
    }

    internal fun requestFocusItem2() {
        sidenote2!!.requestFocus()
        sidenote2!!.post { sidenote2!!.setSelection(sidenote2!!.text.length) }
    }

    private fun requestFocusItem() {
        mEditTextDish!!.requestFocus()
        mEditTextDish!!.post { mEditTextDish!!.setSelection(mEditTextDish!!.text.length) }
    }

    private fun showToast(msg: String, length: Int, type: Int, cancelShowing: Boolean) {
        ShowToast.show(_context!!, msg, length, type, cancelShowing)
    }

    private fun setButtonListeners() {
        // DONE
        mEditTextDish!!.setOnEditorActionListener { _, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                mButton!!.performClick()
                requestFocusItem()
                true
            } else {
                false
            }
        }

        sidenote2!!.setOnEditorActionListener{ _, actionID, _  ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                // Done in the edit field acts like the change button.
                changeMenuItem!!.performClick()
                requestFocusItem2()
                true
            } else {
                false
            }
        }
    }

    private fun showNormalLayout() {
        choice_layout!!.visibility = View.GONE
        edit_layout!!.visibility = View.GONE
        normal_layout!!.visibility = View.VISIBLE
    }

    internal fun showEditLayout() {
        choice_layout!!.visibility = View.GONE
        normal_layout!!.visibility = View.GONE
        edit_layout!!.visibility = View.VISIBLE
    }

    private fun showTypeLayout() {
        choice_layout!!.visibility = View.VISIBLE
        normal_layout!!.visibility = View.GONE
        edit_layout!!.visibility = View.GONE
    }

    /**
     * Clears the edit field, restores all buttons and returns to the note list.
     */
    private fun cancelChangeItem(){
        sidenote2!!.setText("")
        showButtons()
        showNormalLayout()
    }

    /**
     * Renames prevItem in place, keeping its position in the list, and updates the matching
     * database row for the current item.
     */
    private fun clickedChangeItem(){
        val newSidenote = sidenote2!!.text.toString()
        // An empty name, or one the item already has, leaves the note unchanged.
        if(newSidenote == "" || mList.contains(newSidenote)){
            return
        }
        // prevItem was set by the note tap that opened the edit panel.
        val index = mList.indexOf(prevItem)
        mList[index] = newSidenote
        adapter!!.notifyDataSetChanged()
        mySQLiteAdapterMenuSidenote!!.update_changed_menu_sidenote(prevItem!!, newSidenote, currentMenuItem!!.id!!)
        cancelChangeItem()
        // cancelChangeItem has already shown all buttons, so this call changes nothing visible.
        showNegativeButton()
    }

    /**
     * Adding a text that already exists moves it to the end: for [A, B, C], adding A removes A
     * from the list and database, then appends it, giving [B, C, A].
     */
    private fun clickedAddItem() {
        val menuItem = mEditTextDish!!.text.toString()
        if (menuItem == "") {
            return
        }
        if (mList.contains(menuItem)) {
            remove(menuItem)
        }
        addItem(menuItem)
        requestFocusItem()
    }

    /**
     * Appends and saves the note, clears the input, and asks the menu item list to drop the
     * placeholder entry.
     */
    private fun addItem(menuItem: String) {
        addToListsOne(menuItem)
        clearTextViews()
        listMenuItems.remove(MenuItem(_context!!.resources.getString(R.string.menu_items_first)))
    }

    private fun clearTextViews() {
        mEditTextDish!!.setText("")
    }

    /**
     * Runs on every showing, so the menu item list is reloaded each time the dialog opens.
     */
    override fun onBindDialogView(v: View) {
        super.onBindDialogView(v)
        onBind()
    }

    /**
     * Deletes every note row of the current menu item; the drop listener then refills them through
     * saveAll.
     */
    private fun clearDatabaseItem() {
        mySQLiteAdapterMenuSidenote!!.openToWrite()
        mySQLiteAdapterMenuSidenote!!.delete_all_menu_sidenote_item(currentMenuItem!!.id!!)
    }

    /**
     * Resets the note list and reloads all menu items. Menu items are deduplicated with contains
     * as they are read.
     */
    private fun onBind() {
        clearLists()
        listMenuItems.clear()
        // Menu item columns are read by position: 0 id, 1 name, 2 price, 3 type.
        var cursor = mySQLiteAdapterMenuItem!!.openToRead().queue_all_menu_item()
        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(0)
                val item = cursor.getString(1)
                val price = cursor.getString(2)
                val type = cursor.getString(3)
                addToListsItems(MenuItem(id, item, price, type))
            } while (cursor.moveToNext())
        }
        cursor.close()
        // The adapter is returned to write mode after reading, for the saves that follow.
        mySQLiteAdapterMenuItem!!.openToWrite()

        // With no menu items, the list is disabled and shows only the placeholder row, which the
        // click listener ignores.
        if (listMenuItems.isEmpty()) {
            choice_lv!!.isEnabled = false
            listMenuItems.add(MenuItem(_context!!.resources.getString(R.string.menu_items_first)))
        }else{
            choice_lv!!.isEnabled = true
            listMenuItems.remove(MenuItem(_context!!.resources.getString(R.string.menu_items_first)))
        }
        notifyDataSetChanged()
    }

    /**
     * Saves notes in list order. A text with no entry in ids is passed a null id.
     */
    private fun saveAll(ids: Map<String, String>) {
        mySQLiteAdapterMenuSidenote!!.openToWrite()
        for (menuSidenote in mList) {
            saveMenuSidenote(menuSidenote, ids[menuSidenote])

        }
    }

    private fun saveOne(sidenote: String) {
        mySQLiteAdapterMenuSidenote!!.openToWrite()
        saveMenuSidenote(sidenote, null)
    }

    /**
     * A new note is inserted for the current item with the given id; an existing pair goes to
     * update_menu_sidenote on the menu item adapter.
     */
    private fun saveMenuSidenote(note: String, id: String?) {
        if(!exists(currentMenuItem!!.id!!, note)){
            mySQLiteAdapterMenuSidenote!!.insert_menu_sidenote(id, note,  currentMenuItem!!.id!!)
        }else{
            mySQLiteAdapterMenuItem!!.update_menu_sidenote(note, currentMenuItem!!.id!!)
        }
    }

    /**
     * Scans every sidenote row and stops at the first whose column 1 equals note and column 2
     * equals menu_item.
     */
    private fun exists(menu_item: String, note: String): Boolean {
        var exists = false
        val cursor = mySQLiteAdapterMenuSidenote!!.queue_all_menu_sidenote()
        if (cursor.moveToFirst()) {
            do {
                val menuSidenote = cursor.getString(1)
                val menuItem = cursor.getString(2)
                if(menuItem == menu_item && menuSidenote == note){
                    exists = true
                    break
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return exists
    }

    /**
     * Closes all three database adapters and unregisters both receivers registered in showDialog.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        super.onDialogClosed(positiveResult)
        mySQLiteAdapterMenuSidenote!!.close()
        mySQLiteAdapterMenuItem!!.close()
        mySQLiteAdapterOrderItem!!.close()
        _context!!.unregisterReceiver(copyResultReceiver)
        _context!!.unregisterReceiver(copySelectedReceiver)
    }

    private fun clearLists() {
        mList.clear()
    }

    /**
     * Saves even when the text is already listed; saveMenuSidenote then updates instead of
     * inserting.
     */
    private fun addToListsOne(menuItem: String){
        if (!mList.contains(menuItem)) {
            mList.add(menuItem)
        }
        saveOne(menuItem)
        notifyDataSetChanged()
    }

    /**
     * Adds to the list only, with no database write.
     */
    private fun addToLists(menuItem: String){
        if (!mList.contains(menuItem)) {
            mList.add(menuItem)
        }
    }

    private fun addToListsItems(menuItem: MenuItem){
        if (!listMenuItems.contains(menuItem)) {
            listMenuItems.add(menuItem)
        }
    }

    private fun save_remove(sidenote: String){
        mySQLiteAdapterMenuSidenote!!.openToWrite()
        mySQLiteAdapterMenuSidenote!!.remove_sidenote_menu_item(sidenote, currentMenuItem!!.id!!)
    }

    /**
     * Appends the other item's notes that the current list lacks, then saves the whole list. If
     * that item has no notes, only a toast is shown.
     */
    private fun copySidenotesFromMenuItem(menuItem: String){
        val cursor = mySQLiteAdapterMenuSidenote!!.openToRead().queue_all_menu_sidenote_menu_item(menuItem)
        if (cursor.moveToFirst()) {
            do {
                val sideNote = cursor.getString(1)
                addToLists(sideNote)
            } while (cursor.moveToNext())
            // The empty map gives newly copied notes a null id; notes already stored take the
            // update branch in saveMenuSidenote.
            saveAll(HashMap())
            notifyDataSetChanged()
        } else {
            showToast(_context!!.resources.getString(R.string.no_sidenotes_to_copy),
                    Toast.LENGTH_SHORT, ShowToast.INFO, true)
        }
        cursor.close()
    }

    /**
     * Replaces the note list with the rows returned for the given menu item name, dropping
     * duplicate texts.
     */
    private fun readDatabase(menuItem: String) {
        mList.clear()
        val cursor = mySQLiteAdapterMenuSidenote!!.openToRead().queue_all_menu_sidenote_menu_item(menuItem)
        if (cursor.moveToFirst()) {
            do {
                val menuSidenote = cursor.getString(1)
                addToLists(menuSidenote)
            } while (cursor.moveToNext())
        }
        cursor.close()
        notifyDataSetChanged()
    }

    override fun remove(sidenote: String) {
        removeSidenote(sidenote)
    }

    /**
     * Removes the note from the list and refreshes the views, then deletes its row for the current
     * menu item. Text not in the list does nothing.
     */
    private fun removeSidenote(menuItem: String){
        if(mList.contains(menuItem)){
            val index = mList.indexOf(menuItem)
            mList.removeAt(index)
            notifyDataSetChanged()
            save_remove(menuItem)
        }
    }

    /**
     * Refreshes both the menu item choice list and the note list.
     */
    private fun notifyDataSetChanged() {
        arrayAdapter!!.notifyDataSetChanged()
        adapter!!.notifyDataSetChanged()
    }

}
