/*
 * Lets the user pick a menu type, then list, add, rename, reprice, reorder and remove the menu
 * items of that type inside a settings dialog, writing each change to SQLite. The dialog swaps
 * between three layouts: the type list, the item list with an add form, and an edit form for one
 * item. The dialog's negative button leads back to the type list. The text of the category view is
 * the shared state that decides which type every load, save and delete works on. mList and
 * mListPrices hold the shown items as parallel lists, kept index for index. The three SQLite
 * adapters are opened when the dialog view is created and closed when the dialog closes, so all
 * database work runs between those two calls.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.mobeta.android.dslv.DragSortListView
import com.mobeta.android.dslv.SimpleFloatViewManager

import java.util.ArrayList
import java.util.Locale

/**
 * Implements MenuAbstract, whose remove method below is overridden here, and hands this instance
 * to ItemAdapterMenuDrinks together with the two item lists.
 */
class MenuItemDialog(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs), MenuAbstract {

    /**
     * Names of the shown items of the current type. mListPrices holds the price of the name at the
     * same index, so every add, move and removal must touch both lists at that same index.
     */
    private val mList = ArrayList<String>()
    private val mListPrices = ArrayList<String>()
    /**
     * Type names for the choice list. When no type exists it holds only the menu_types_first
     * placeholder.
     */
    private val mListTypes = ArrayList<String>()
    /**
     * Name of the item open in the edit form. clickedChangeItem uses it to find both the list
     * index and the database rows to change.
     */
    internal var prevItem: String? = null

    private var _context: Context? = null
    private var master_view: View? = null
    private var mListView: DragSortListView? = null
    private var adapter: ItemAdapterMenuDrinks? = null
    private var arrayAdapter: ItemAdapterMenuString? = null
    private var choice_lv: ListView? = null
    private var edit_layout: LinearLayout? = null
    private var choice_layout: LinearLayout? = null
    private var normal_layout: LinearLayout? = null
    private var mEditTextDish: EditText? = null
    private var mEditTextPrice: EditText? = null
    internal var menuitem2: EditText? = null
    internal var price2: EditText? = null
    /**
     * Its text is the selected type. onBind, saveAll, saveOne, clearDatabaseType and the drop
     * listener all read it, so it must be set before any of them run for a new type.
     */
    private var category: TextView? = null
    private var typeview: TextView? = null
    private var mButton: Button? = null
    private var changeMenuItem: Button? = null
    /**
     * Writes to the app's own preference file, which holds the two dont-show-me-again flags; night
     * mode is read from the default shared preferences instead.
     */
    private var _editor: SharedPreferences.Editor? = null
    private var prefs: SharedPreferences? = null

    /**
     * Set in showDialog. The show and hide button helpers dereference it, so they only work once
     * the dialog is showing.
     */
    private var _dialog: AlertDialog? = null

    //SQL
    private var mySQLiteAdapterTypes: SQLiteAdapter? = null
    private var mySQLiteAdapterMenuItem: SQLiteAdapter? = null
    private var mySQLiteAdapterOrderItem: SQLiteAdapter? = null


    init {

        // The preference stores no value of its own; everything is kept in SQLite.
        isPersistent = false

        this.positiveButtonText = context.resources.getString(R.string.okcaps)
        this.negativeButtonText = context.resources.getString(R.string.backcaps)
    }

    private fun showButtons() {
        showPositiveButton()
        showNegativeButton()
    }

    internal fun hideButtons() {
        hidePositiveButton()
        hideNegativeButton()
    }

    internal fun hideNegativeButton() {
        val button = _dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
        button.visibility = View.GONE
    }

    private fun hidePositiveButton() {
        val button = _dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        button.visibility = View.GONE
    }

    private fun showNegativeButton() {
        val button = _dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
        button.visibility = View.VISIBLE
    }

    private fun showPositiveButton() {
        val button = _dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        button.visibility = View.VISIBLE
    }

    /**
     * Both keyboard helpers need _context, which is only set in onCreateDialogView.
     */
    private fun hideKeyboard(view: View) {
        val imm = _context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    internal fun showKeyboard(v: View) {
        val imm = _context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * DialogPreference.showDialog builds the view through onCreateDialogView and onBindDialogView
     * and then shows the dialog, so the buttons only exist after the super call.
     */
    override fun showDialog(state: Bundle?) {
        super.showDialog(state)
        _dialog = dialog as AlertDialog
        // The negative button means back to the type list, so it stays hidden until a type is
        // picked.
        hideNegativeButton()

        //called after super.showDialog(), so the onClickListener of the negative button can be replaced
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { view ->
            hideKeyboard(view)
            hideNegativeButton()
            // Setting the button's own listener replaces the default handler, so the dialog stays
            // open and only the layout changes.
            showTypeLayout()
        }

        //dynamically change the dialog preference background depending on the theme
        if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {

            _dialog!!.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)

        } else {

            _dialog!!.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)

        }


    }

    override fun onCreateDialogView(): View {
        // The view built by super is discarded; the layout inflated below is the one returned.
        super.onCreateDialogView()

        _context = context

        //Initiate View
        val inflater = _context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        master_view = inflater.inflate(R.layout.menu____, null, false)

        prefs = _context!!.getSharedPreferences("com.example.waiterapp.prefs", Context.MODE_PRIVATE)
        _editor = prefs!!.edit()

        edit_layout = master_view!!.findViewById(R.id.edit_layout)
        choice_layout = master_view!!.findViewById(R.id.meny_choice)
        normal_layout = master_view!!.findViewById(R.id.menu_layout)

        mySQLiteAdapterTypes = SQLiteAdapter(_context!!)
        mySQLiteAdapterMenuItem = SQLiteAdapter(_context!!)
        mySQLiteAdapterOrderItem = SQLiteAdapter(_context!!)

        // Opened here for writing and closed in onDialogClosed; every query below runs on these
        // handles while the dialog is open.
        mySQLiteAdapterTypes!!.openToWrite()
        mySQLiteAdapterMenuItem!!.openToWrite()
        mySQLiteAdapterOrderItem!!.openToWrite()

        choice_lv = choice_layout!!.findViewById(R.id.player_types)

        arrayAdapter = ItemAdapterMenuString(_context!!, mListTypes)

        choice_lv!!.adapter = arrayAdapter

        mListView = master_view!!.findViewById(R.id.player_names)

        adapter = ItemAdapterMenuDrinks(this, _context!!, mList, mListPrices)

        mListView!!.adapter = adapter

        // Draws the row being dragged, with a background colour that follows the night mode flag.
        val simpleFloatViewManager = SimpleFloatViewManager(mListView)

        if(PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)){

            simpleFloatViewManager.setBackgroundColor(ContextCompat.getColor(_context!!, R.color.dragDarkColor))

        } else {

            simpleFloatViewManager.setBackgroundColor(ContextCompat.getColor(_context!!, R.color.lightgrey))

        }

        mListView!!.setFloatViewManager(simpleFloatViewManager)

        mEditTextDish = master_view!!.findViewById(R.id.menuItem1)
        mEditTextPrice = master_view!!.findViewById(R.id.price1)

        mButton = master_view!!.findViewById(R.id.button1)

        category = master_view!!.findViewById(R.id.textViewCategory)

        typeview = master_view!!.findViewById(R.id.textviewtypemenu)

        mButton!!.setOnTouchListener(CustomOnTouchListener(_context!!, R.color.myOrange, R.color.myClickedOrange))
        mButton!!.setOnClickListener { clickedAddItem(true) }

        menuitem2 = master_view!!.findViewById(R.id.menuItem2)
        price2 = master_view!!.findViewById(R.id.price2)

        changeMenuItem = master_view!!.findViewById(R.id.button_change_menuitem)

        changeMenuItem!!.setOnTouchListener(CustomOnTouchListener(_context!!, R.color.myOrange, R.color.myClickedOrange))

        val cancel_drink = master_view!!.findViewById<Button>(R.id.button_cancel_menuitem)
        cancel_drink.setOnTouchListener(CustomOnTouchListener(_context!!, R.color.hint_foreground_dark, R.color.hint_foreground_light))


        //CHOICE LAYOUT
        choice_lv!!.setOnItemClickListener { parent, itemView, position, id ->
            val type = itemView.findViewById<TextView>(R.id.text1).text.toString()

            if (type != _context!!.resources.getString(R.string.menu_types_first)) {
                showNegativeButton()
                category!!.text = type
                typeview!!.text = type

                requestFocusItem()
                onBind()
                showNormalLayout()
            }
        }

        // clickedChangeItem also returns true when both fields are empty, so an empty form is
        // simply closed.
        changeMenuItem!!.setOnClickListener { v ->
            hideKeyboard(v)
            // A refused change keeps the form open with what the user typed.
            if (clickedChangeItem(true)) cancelChangeItem()
        }

        //EDITLAYOUT
        cancel_drink.setOnClickListener { v ->
            hideKeyboard(v)
            // The back button is shown again because the list click hid it.
            showNegativeButton()
            cancelChangeItem() //hides edit_layout & shows normal_layout
        }

        // Opens the edit form for the tapped row. Name and price are copied from the row's views,
        // and the name is kept in prevItem as the key for the later update. Both dialog buttons
        // are hidden, so the form can only be left through its own change and cancel buttons.
        mListView!!.setOnItemClickListener { parent, itemView, position, id ->
            hideNegativeButton()

            prevItem = itemView.findViewById<TextView>(R.id.text1).text.toString()
            val price = itemView.findViewById<TextView>(R.id.price).text.toString()

            menuitem2!!.setText(prevItem)
            price2!!.setText(price)

            // Show the keyboard once the edit field gets focus
            menuitem2!!.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                menuitem2!!.post { showKeyboard(menuitem2!!) }
            }

            requestFocusItem2()
            hideButtons()
            showEditLayout()
        }


        // Example: with items A, B, C, dragging A from 0 to 2 first removes it, giving B, C, then
        // inserts it at 2, giving B, C, A. Its price moves the same way in mListPrices.
        mListView!!.setDropListener { from, to ->
            if (from != to) {
                // The item is found by name, so its price is taken from the same index in
                // mListPrices.
                val item = adapter!!.getItem(from)
                val index = mList.indexOf(item)
                val price = mListPrices[index]


                mList.removeAt(index)
                mListPrices.removeAt(index)
                mList.add(to, item)
                mListPrices.add(to, price)


                // All rows of this type are deleted and saveAll reinserts them in list order, so
                // the stored order follows the new display order. Each row keeps its id, which
                // its sidenotes point at.
                val ids = HashMap<String, String>()
                // Maps each stored name (column 1) of this type to its id (column 0) before the
                // rows are deleted.
                val cursor = mySQLiteAdapterMenuItem!!.queue_all_menu_item_type(category!!.text.toString())
                if (cursor.moveToFirst()) {
                    do {
                        ids[cursor.getString(1)] = cursor.getString(0)
                    } while (cursor.moveToNext())
                }
                cursor.close()
                clearDatabaseType()
                notifyDataSetChanged()
                saveAll(ids)
            }
        }

        mListView!!.choiceMode = ListView.CHOICE_MODE_SINGLE


        // Must run after the form fields are found, since it attaches listeners to mEditTextPrice
        // and price2.
        setButtonListeners()

        return master_view!!
    }


    internal fun requestFocusItem2() {
        menuitem2!!.requestFocus()
        // Posted so the cursor moves to the end of the text after the focus change has been
        // handled.
        menuitem2!!.post { menuitem2!!.setSelection(menuitem2!!.text.length) }
    }

    private fun requestFocusItem() {
        mEditTextDish!!.requestFocus()
        mEditTextDish!!.post {mEditTextDish!!.setSelection(mEditTextDish!!.text.length)}
    }

    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(_context!!, msg, shortOrLong, type, show)
    }



    private fun setButtonListeners() {
        // The keyboard Done key on the add form's price field acts like the add button. Focus then
        // returns to the name field for the next entry.
        mEditTextPrice!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                mButton!!.performClick()

                requestFocusItem()

                return@setOnEditorActionListener true
            }
            false
        }

        // Done on the edit form's price field acts like the change button, with the same empty,
        // invalid and taken-name outcomes.
        price2!!.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                changeMenuItem!!.performClick()


                requestFocusItem2()

                return@setOnEditorActionListener true
            }
            false
        }

    }

    /**
     * After each of these three helpers exactly one layout is visible.
     */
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
     * Clears the edit form and returns to the item list with both dialog buttons shown.
     */
    private fun cancelChangeItem() {
        menuitem2!!.setText("")
        price2!!.setText("")

        showButtons()
        showNormalLayout()
    }

    /**
     * Returns true when the form may close: both fields are empty, or a valid change was saved.
     * Returns false when input is invalid or the new name is taken, with a toast only if showToast
     * is set.
     */
    private fun clickedChangeItem(showToast: Boolean): Boolean {
        val drink = menuitem2!!.text.toString()
        val price = price2!!.text.toString()

        if (drink == "" && price == "") return true

        if (validateInput(drink, price, showToast)) {
            // A new name that another item already has is refused, since rows are found by name.
            if (drink != prevItem && exists(drink)) {
                showToast(_context!!.getString(R.string.menuItemNameTaken), Toast.LENGTH_SHORT, ShowToast.ERROR, showToast)
                return false
            }
            // Example: 3,5 becomes 3.5 and is formatted as 3.50; Locale.US keeps a dot as the
            // decimal separator.
            val price_changed = String.format(Locale.US, "%.2f", java.lang.Double.parseDouble(price.replace(",", ".")))
            val price_changed_finished = price_changed.replace(",", ".")

            // The entry is replaced in place, so the renamed item keeps its position in the list.
            val index = mList.indexOf(prevItem)
            mList[index] = drink
            mListPrices[index] = price_changed_finished

            adapter!!.notifyDataSetChanged()
            // Three updates keyed by the old name, covering the menu item, order item and
            // statistics records, each given the new name and formatted price.
            mySQLiteAdapterMenuItem!!.update_changed_menu_item(prevItem!!, drink, price_changed_finished)
            mySQLiteAdapterMenuItem!!.update_changed_menu_item_order_item(prevItem!!, drink, price_changed_finished)
            mySQLiteAdapterMenuItem!!.update_changed_menu_item_statistics(prevItem!!, drink, price_changed_finished)
            cancelChangeItem()
            showNegativeButton()
            return true
        }
        return false
    }

    /**
     * Checks the name first, then that the price is non-empty and parses as a double once a comma
     * is turned into a dot. The first failing check picks the toast; for example, an empty name
     * with an empty price shows only notValidDrink.
     */
    private fun validateInput(drink: String, price: String, showToast: Boolean): Boolean {
        if (drink != "") {
            if (price != "") {
                if (isNumeric(price.replace(",", "."))) {
                    return true
                } else {
                    val errorLonger = _context!!.getString(R.string.notValidPrice)
                    showToast(errorLonger, Toast.LENGTH_SHORT, ShowToast.ERROR, showToast)
                }

            } else {
                val errorLonger = _context!!.getString(R.string.notValidPrice)
                showToast(errorLonger, Toast.LENGTH_SHORT, ShowToast.ERROR, showToast)
            }
        } else {
            val errorLonger = _context!!.getString(R.string.notValidDrink)
            showToast(errorLonger, Toast.LENGTH_SHORT, ShowToast.ERROR, showToast)
        }
        return false
    }

    /**
     * An empty name together with an empty price is ignored without a message.
     */
    private fun clickedAddItem(showToast: Boolean) {
        val item = mEditTextDish!!.text.toString()
        val price = mEditTextPrice!!.text.toString()

        if (item == "" && price == "") return

        if (validateInput(item, price, showToast)) {

            if (mList.contains(item)) {
                // Item is already in this list: only its list entry is dropped, and addItem below
                // stores the new price on its row, so its orders and statistics stay.
                mListPrices.removeAt(mList.indexOf(item))
                mList.remove(item)
            }

            // The warning runs only if the user has not turned it off and some row with this name
            // has a different type.
            if (!prefs!!.getBoolean("com.example.waiterapp.dont_show_me_again_menu_item_already_other_type", false) && existsInOtherType(item, category!!.text.toString())) {

                // The settings dialog is hidden, not dismissed, so each way out of the warning can
                // show it again.
                dialog.hide()
                hideKeyboard(master_view!!)

                val builder = androidx.appcompat.app.AlertDialog.Builder(_context!!)

                val dialogMessage = LayoutInflater.from(_context).inflate(R.layout.menu____dont_show_me_again_dialog, null)

                builder.setView(dialogMessage)

                // The checkbox is toggled by tapping its whole row. The flag is committed at once,
                // whether the warning then ends with OK or Cancel.
                dialogMessage.findViewById<View>(R.id.dontShowMeAgainCheckboxLayout).setOnClickListener { view ->
                    val dontShowMeAgainCheckbox = view.findViewById<CheckBox>(R.id.dontShowMeAgainCheckbox)
                    dontShowMeAgainCheckbox.isChecked = !dontShowMeAgainCheckbox.isChecked
                    _editor!!.putBoolean("com.example.waiterapp.dont_show_me_again_menu_item_already_other_type", dontShowMeAgainCheckbox.isChecked)
                    _editor!!.commit()
                }

                // The dialog named inside these listeners is the preference's own dialog, because
                // the local val dialog is declared after them.
                builder.setTitle(_context!!.getString(R.string.warning))
                        .setMessage(_context!!.getString(R.string.menu_item_already_other_type_warning))
                        .setPositiveButton(_context!!.resources.getString(R.string.okcaps)) { di, i ->
                            addItem(item, price)
                            di.dismiss()
                            (dialog as AlertDialog).show()
                        }
                        .setNegativeButton(_context!!.resources.getString(R.string.cancelcaps)) { di, i ->
                            di.dismiss()
                            (dialog as AlertDialog).show()
                        }
                        .setOnCancelListener { (dialog as AlertDialog).show() }

                // builder.show returns at once, so requestFocusItem below runs before the user
                // answers the warning.
                val dialog = builder.show()

                //dynamically change the MessageDialog background depending on the theme
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {

                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)

                } else {

                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)

                }

            } else {
                addItem(item, price)
            }

            requestFocusItem()
        }
    }

    /**
     * Formats the price to two decimals as clickedChangeItem does, then adds and saves the item,
     * empties the add form and drops the no-types placeholder from the type list.
     */
    private fun addItem(item: String, price: String) {
        val drinkprice = String.format(Locale.US, "%.2f", java.lang.Double.parseDouble(price.replace(",", ".")))

        addToListsOne(item, drinkprice.replace(",", "."))
        clearTextViews()

        //Remove the placeholder entry from the type list
        mListTypes.remove(_context!!.resources.getString(R.string.menu_types_first))

    }

    private fun clearTextViews() {
        mEditTextDish!!.setText("")
        mEditTextPrice!!.setText("")
    }

    /**
     * True when Double.parseDouble accepts the string, false on NumberFormatException.
     */
    private fun isNumeric(str: String): Boolean {
        try {
            java.lang.Double.parseDouble(str)
        } catch (e: NumberFormatException) {
            return false
        }

        return true
    }


    /**
     * Called by DialogPreference.showDialog after onCreateDialogView, so the adapters are already
     * open when onBind runs.
     */
    override fun onBindDialogView(v: View) {
        super.onBindDialogView(v)
        onBind()
    }

    /**
     * Deletes every row of the current type. The drop listener calls it just before saveAll writes
     * the rows back in the new order.
     */
    private fun clearDatabaseType() {
        mySQLiteAdapterMenuItem!!.openToWrite()
        mySQLiteAdapterMenuItem!!.delete_all_menu_item_type(category!!.text.toString())
    }

    /**
     * Rebuilds the item list from the menu rows whose type column (3) equals the category text,
     * taking the name from column 1 and the price from column 2. If two such rows share a name,
     * addToLists keeps one entry with the later row's price.
     */
    private fun onBind() {

        clearLists()

        var cursor =  mySQLiteAdapterMenuItem!!.openToRead().queue_all_menu_item()

        if(cursor.moveToFirst()) {
            do {
                if (cursor.getString(3) == category!!.text.toString()) {
                    addToLists(cursor.getString(1), cursor.getString(2))
                }
            } while (cursor.moveToNext())
        }
        cursor.close()

        mySQLiteAdapterMenuItem!!.openToWrite()

        notifyDataSetChanged()
        // Every loaded item already has a row, so saveMenuItem only takes its update branch here,
        // and the empty id map passes a null id.
        saveAll(HashMap())

        mListTypes.clear()
        cursor =  mySQLiteAdapterTypes!!.openToRead().queue_all_menu_type()
        if(cursor.moveToFirst()) {
            do {
                addToListsTypes(cursor.getString(1))
            } while (cursor.moveToNext())
        }
        cursor.close()

        mySQLiteAdapterTypes!!.openToWrite()


        // Without types, the choice list is disabled and shows only the placeholder string, which
        // the choice click listener ignores.
        if (mListTypes.isEmpty()) {
            // No menu types exist
            choice_lv!!.isEnabled = false
            mListTypes.add(_context!!.resources.getString(R.string.menu_types_first))
        } else {
            choice_lv!!.isEnabled = true
            // Remove the placeholder entry
            mListTypes.remove(_context!!.resources.getString(R.string.menu_types_first))
        }

        // Show the changes
        notifyDataSetChanged()

    }

    /**
     * Writes the lists in display order. ids maps a name to the id its row had before deletion; a
     * name missing from the map gets a null id.
     */
    private fun saveAll(ids: Map<String, String>) {
        mySQLiteAdapterMenuItem!!.openToWrite()
        for (i in mList.indices) {

            val menuItem = mList[i]
            val price = mListPrices[i]

            saveMenuItem(menuItem, category!!.text.toString(), price, ids[menuItem])
        }
    }

    private fun saveOne(item: String, price: String) {
        mySQLiteAdapterMenuItem!!.openToWrite()

        saveMenuItem(item, category!!.text.toString(), price, null)
    }

    /**
     * exists looks at rows of every type, so a name already stored under another type goes to the
     * two update calls with this type and price instead of being inserted a second time.
     */
    private fun saveMenuItem(item: String, type: String, price: String, id: String?) {

        if (!exists(item)) {
            // Saves each drink item to database (one row for each item)
            mySQLiteAdapterMenuItem!!.insert_menu_item(id, item, price, type)
        } else {
            // Updates values to database (move order and type)
            mySQLiteAdapterMenuItem!!.update_type_menu_item(item, type)
            mySQLiteAdapterMenuItem!!.update_menu_item(item, price, type)
        }
    }


    /**
     * Closes the three adapters opened in onCreateDialogView, whichever button closed the dialog.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        super.onDialogClosed(positiveResult)

        mySQLiteAdapterMenuItem!!.close()
        mySQLiteAdapterTypes!!.close()
        mySQLiteAdapterOrderItem!!.close()
    }

    private fun clearLists() {
        mList.clear()
        mListPrices.clear()
    }

    /**
     * Appends only a new name but saves in both cases. Because clickedAddItem drops an existing
     * entry first, re-adding a name places it at the end of the list.
     */
    private fun addToListsOne(menuItem: String, price: String) {
        if (!mList.contains(menuItem)) {
            mList.add(menuItem)
            mListPrices.add(price)
        }

        saveOne(menuItem, price)
        notifyDataSetChanged()
    }

    /**
     * Example: loading A at 2.00 and then A at 3.00 leaves one A at its first index, with price
     * 3.00.
     */
    private fun addToLists(menuItem: String, price: String) {
        if (mList.contains(menuItem)) {
            val index = mList.indexOf(menuItem)
            mListPrices.removeAt(index)
            mListPrices.add(index, price)
        } else {
            mList.add(menuItem)
            mListPrices.add(price)
        }
    }

    private fun addToListsTypes(type: String) {
        if (!mListTypes.contains(type)) {
            mListTypes.add(type)
        }
    }

    /**
     * Deletes the menu row, then the order item and statistics records looked up by the same name.
     */
    private fun save_remove(text: String) {

        mySQLiteAdapterMenuItem!!.openToWrite()
        mySQLiteAdapterMenuItem!!.remove_menu_item(text)

        mySQLiteAdapterOrderItem!!.remove_by_menu_item_order_item(text)

        mySQLiteAdapterOrderItem!!.remove_by_menu_item_statistics(text)
    }


    /**
     * Deletes at once when the user has turned the warning off or no order items refer to the
     * name. Otherwise it asks first, hiding and re-showing the settings dialog as clickedAddItem
     * does.
     */
    override fun remove(text: String) {

        if (prefs!!.getBoolean("com.example.waiterapp.dont_show_me_again_remove_menu_item", false) || !orderItemsExist(text)) {
            removeMenuItem(text)
        } else {

            dialog.hide()
            hideKeyboard(master_view!!)
            val builder = androidx.appcompat.app.AlertDialog.Builder(_context!!)

            val dialogMessage = LayoutInflater.from(_context).inflate(R.layout.menu____dont_show_me_again_dialog, null)

            builder.setView(dialogMessage)

            dialogMessage.findViewById<View>(R.id.dontShowMeAgainCheckboxLayout).setOnClickListener { view ->
                val dontShowMeAgainCheckbox = view.findViewById<CheckBox>(R.id.dontShowMeAgainCheckbox)
                dontShowMeAgainCheckbox.isChecked = !dontShowMeAgainCheckbox.isChecked
                _editor!!.putBoolean("com.example.waiterapp.dont_show_me_again_remove_menu_item", dontShowMeAgainCheckbox.isChecked)
                _editor!!.commit()
            }

            builder.setTitle(_context!!.getString(R.string.warning))
                    .setMessage(_context!!.getString(R.string.removing_menu_item_warning))
                    .setPositiveButton(_context!!.resources.getString(R.string.okcaps)) { di, i ->
                        removeMenuItem(text)
                        di.dismiss()
                        (dialog as AlertDialog).show()
                    }
                    .setNegativeButton(_context!!.resources.getString(R.string.cancelcaps)) { di, i ->
                        di.dismiss()
                        (dialog as AlertDialog).show()
                    }
                    .setOnCancelListener { (dialog as AlertDialog).show() }

            val dialog = builder.show()

            //dynamically change the MessageDialog background depending on the theme
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {

                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)

            } else {

                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)

            }
        }

    }

    private fun orderItemsExist(menuItem: String): Boolean {
        return mySQLiteAdapterOrderItem!!.exists_by_menu_item_order_item(menuItem)
    }

    /**
     * Does nothing for a name that is not in the current list.
     */
    private fun removeMenuItem(menuItem: String) {
        if (mList.contains(menuItem)) {
            val index = mList.indexOf(menuItem)
            mList.removeAt(index)
            mListPrices.removeAt(index)
            notifyDataSetChanged()
            save_remove(menuItem)
        }

    }

    /**
     * Refreshes both the type list and the item list.
     */
    private fun notifyDataSetChanged() {
        arrayAdapter!!.notifyDataSetChanged()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Scans every menu row and compares column 1 with the name, across all types.
     */
    private fun exists(item: String): Boolean {
        val cursor = mySQLiteAdapterMenuItem!!.queue_all_menu_item()
        if(cursor.moveToFirst()) {
            do {
                if (cursor.getString(1) == item) {
                    cursor.close()
                    return true
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return false
    }

    /**
     * True only when some row has this name and a type other than category; a name stored only
     * under category gives false.
     */
    private fun existsInOtherType(item: String, category: String): Boolean {
        val cursor = mySQLiteAdapterMenuItem!!.queue_all_menu_item()
        if(cursor.moveToFirst()) {
            do {
                if (cursor.getString(1) == item) {

                    if (cursor.getString(3) != category) {
                        cursor.close()
                        return true
                    }
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return false
    }

}
