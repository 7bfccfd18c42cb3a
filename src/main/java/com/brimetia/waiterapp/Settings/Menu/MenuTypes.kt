/*
 * Keeps the list of menu types in a settings dialog, where the user can add, rename, reorder by
 * drag and remove them, and writes each change to SQLite as it happens rather than on OK.
 * onCreateDialogView builds the views and opens three database adapters. onBindDialogView reloads
 * mList from the menu type table, and onDialogClosed closes the adapters, so the database helpers
 * work only between those calls. mList is the shared state: the list adapter renders it, and every
 * edit changes it first, then notifies the adapter and writes to the database. Tapping a row swaps
 * the normal layout for an edit layout, and its rename and cancel buttons swap it back.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.DialogPreference
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.mobeta.android.dslv.DragSortListView
import com.mobeta.android.dslv.SimpleFloatViewManager

class MenuTypes(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs), MenuAbstract {

    /**
     * Set in onCreateDialogView and null before it, so every helper that reads it must run after
     * the view is created.
     */
    internal var app_context: Context? = null
    /**
     * Old name of the row last tapped, read from its text1 view; clickedChangeItem uses it both to
     * find the list slot and as the key for the database renames.
     */
    internal var prevItem: String? = null
    internal var menuitem2: EditText? = null

    private var master_view: View? = null
    private var mEditTextDish: EditText? = null
    /**
     * Ordered type names backing the list view; the order matters because a drop rebuilds the
     * table from this list.
     */
    private val mList = ArrayList<String>()
    private var adapter: ItemAdapterMenuTypes? = null
    private var mButton: Button? = null
    private var mListView: DragSortListView? = null
    /**
     * All three adapters are opened to write on the same context; renames and removals of menu
     * item, order item and statistics rows all go through mySQLiteAdapterMenuItem.
     */
    private var mySQLiteAdapter: SQLiteAdapter? = null
    private var mySQLiteAdapterMenuItem: SQLiteAdapter? = null
    private var mySQLiteAdapterOrderItem: SQLiteAdapter? = null
    /**
     * Captured in showDialog; the show and hide button helpers dereference it, so they must not
     * run before the dialog is shown.
     */
    private var _dialog: AlertDialog? = null
    private var edit_layout: LinearLayout? = null
    private var normal_layout: LinearLayoutCompat? = null
    private var changeMenuItem: Button? = null
    private var prefs: SharedPreferences? = null
    /**
     * Commits the opt-out flag that remove reads back through prefs.
     */
    private var _editor: SharedPreferences.Editor? = null


    init {
        // Nothing is stored under this preference's key; the types live only in the database
        // tables.
        setPersistent(false)
        positiveButtonText = context.getString(android.R.string.ok)
        negativeButtonText = context.getString(android.R.string.cancel)
    }

    override fun onCreateDialogView(): View {
        // The view made by super is discarded and a custom layout is inflated in its place.
        super.onCreateDialogView()
        app_context = context
        val inflater = app_context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        master_view = inflater.inflate(R.layout.menu_types____, null, false)

        // Separate preferences file for the remove-warning opt-out; night mode is read from the
        // default preferences instead.
        prefs = app_context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        _editor = prefs!!.edit()

        edit_layout = master_view!!.findViewById(R.id.edit_layout)
        normal_layout = master_view!!.findViewById(R.id.normal_layout)

        // Opened here and closed in onDialogClosed, so each showing of the dialog gets fresh
        // connections.
        mySQLiteAdapter = SQLiteAdapter(app_context!!)
        mySQLiteAdapterMenuItem = SQLiteAdapter(app_context!!)
        mySQLiteAdapterOrderItem = SQLiteAdapter(app_context!!)
        mySQLiteAdapter!!.openToWrite()
        mySQLiteAdapterMenuItem!!.openToWrite()
        mySQLiteAdapterOrderItem!!.openToWrite()

        mListView = master_view!!.findViewById(R.id.player_names)
        mEditTextDish = master_view!!.findViewById(R.id.menuItem1)
        mButton = master_view!!.findViewById(R.id.button1)

        adapter = ItemAdapterMenuTypes(this, app_context!!, mList)

        mListView!!.adapter = adapter
        // Draws the row being dragged; its background follows the night mode setting.
        val float_view_mangager = SimpleFloatViewManager(mListView)

        if (PreferenceManager.getDefaultSharedPreferences(app_context).getBoolean("enableNightMode", false))
            float_view_mangager.setBackgroundColor(ContextCompat.getColor(app_context!!, R.color.dragDarkColor))
        else
            float_view_mangager.setBackgroundColor(ContextCompat.getColor(app_context!!, R.color.lightgrey))

        mListView!!.setFloatViewManager(float_view_mangager)

        mButton!!.setOnTouchListener(CustomOnTouchListener(app_context!!, R.color.myOrange, R.color.myClickedOrange))
        mButton!!.setOnClickListener { clickedAddItem() }

        changeMenuItem = master_view!!.findViewById(R.id.button_change_menuitem)
        changeMenuItem!!.setOnTouchListener(CustomOnTouchListener(app_context!!, R.color.myOrange, R.color.myClickedOrange))
        val cancelChange = master_view!!.findViewById<Button>(R.id.button_cancel_menuitem)
        cancelChange.setOnTouchListener(CustomOnTouchListener(app_context!!, R.color.hint_foreground_dark, R.color.hint_foreground_light))

        menuitem2 = master_view!!.findViewById(R.id.menuItem2)

        // Rename runs before cancelChangeItem, so the dialog returns to the normal layout even
        // when clickedChangeItem rejects the new name and returns early.
        changeMenuItem!!.setOnClickListener {
            hideKeyboard(it)
            clickedChangeItem()
            cancelChangeItem()
        }
        cancelChange.setOnClickListener {
            hideKeyboard(it)
            cancelChangeItem()
        }

        // Fills the edit field with the tapped row's text. The focus listener shows the keyboard
        // once focus arrives, and the caret move is posted so it runs after requestFocus has been
        // handled.
        mListView!!.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
            prevItem = view.findViewById<TextView>(R.id.text1).text.toString()
            menuitem2!!.setText(prevItem)
            menuitem2!!.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
                menuitem2!!.post {
                    val imm = app_context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(menuitem2, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            menuitem2!!.requestFocus()
            menuitem2!!.post {
                menuitem2!!.setSelection(menuitem2!!.text.length)
            }
            hideButtons()
            showEditLayout()
        }

        // Example: with mList [A, B, C], dragging from 0 to 2 removes A to give [B, C], then
        // inserts it at 2 to give [B, C, A]. The table is emptied and every row re-inserted in the
        // new list order. A drop onto the same position writes nothing.
        mListView!!.setDropListener { from, to ->
            if (from != to) {
                val item = adapter!!.getItem(from)
                mList.remove(item)
                mList.add(to, item!!)
                clearDatabase()
                notifyDataSetChanged()
                save()
            }
        }

        mListView!!.choiceMode = AbsListView.CHOICE_MODE_SINGLE

        setButtonListeners()

        return master_view!!

    }

    private fun showButtons() {
        showPositiveButton()
        showNegativeButton()
    }

    /**
     * Also called from the row tap handler, so the OK button stays hidden while a rename is being
     * edited.
     */
    internal fun hideButtons() {
        hidePositiveButton()
        hideNegativeButton()
    }

    private fun hideNegativeButton() {
        val negativeButton = _dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeButton.visibility = View.GONE
    }

    private fun hidePositiveButton() {
        val positiveButton = _dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.visibility = View.GONE
    }

    private fun showNegativeButton() {
        val negativeButton = _dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeButton.visibility = View.VISIBLE
    }

    private fun showPositiveButton() {
        val positiveButton = _dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.visibility = View.VISIBLE
    }

    private fun setButtonListeners() {
        // The keyboard's Done action clicks the matching button, so adding or renaming from the
        // keyboard takes the same path as tapping.
        mEditTextDish!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mButton!!.performClick()
                true
            } else false
        }
        menuitem2!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                changeMenuItem!!.performClick()
                true
            } else false
        }
    }

    private fun cancelChangeItem() {
        menuitem2!!.setText("")
        // Only OK comes back: onPrepareDialogBuilder removed the negative button.
        showPositiveButton()
        showNormalLayout()
    }

    private fun showNormalLayout() {
        edit_layout!!.visibility = View.GONE
        normal_layout!!.visibility = View.VISIBLE
    }

    internal fun showEditLayout() {
        normal_layout!!.visibility = View.GONE
        edit_layout!!.visibility = View.VISIBLE
    }

    /**
     * Renames a type everywhere it is stored (types, menu items, order items, statistics) so those
     * rows keep pointing at the renamed type. prevItem is the old name captured when the row was
     * tapped, and an empty new name or one already listed does nothing.
     */
    private fun clickedChangeItem() {
        // The duplicate check also rejects renaming a type to its current name, so that case
        // changes neither the list nor the database.
        val newItemText = menuitem2!!.text.toString()
        if (newItemText == "" || mList.contains(newItemText))
            return
        val i = mList.indexOf(prevItem)
        mList[i] = newItemText
        adapter!!.notifyDataSetChanged()

        // Reopened to write before the updates, each of which is keyed by the old name.
        mySQLiteAdapterMenuItem!!.openToWrite()
        mySQLiteAdapterMenuItem!!.update_changed_menu_type(prevItem!!, newItemText)
        mySQLiteAdapterMenuItem!!.update_changed_menu_type_menu_item(prevItem!!, newItemText)
        mySQLiteAdapterMenuItem!!.update_changed_menu_type_order_item(prevItem!!, newItemText)
        mySQLiteAdapterMenuItem!!.update_changed_menu_type_statistics(prevItem!!, newItemText)
    }

    private fun clickedAddItem() {
        // An empty entry is ignored here, and addToListsOne drops a name that is already listed.
        val newDish = mEditTextDish!!.text.toString()
        if (newDish == "")
            return
        addToListsOne(newDish)
        clearTextViews()
    }

    private fun clearTextViews() {
        mEditTextDish!!.setText("")
    }

    /**
     * Runs each time the dialog is bound. It rebuilds mList from column 1 of the menu type table,
     * skipping repeated names, then writes the list back with one notify and one save rather than
     * one per row.
     */
    override fun onBindDialogView(v: View) {
        super.onBindDialogView(v)
        clearLists()
        val cursor = mySQLiteAdapter!!.openToRead().queue_all_menu_type()
        val iMenuType = 1
        if (cursor.moveToFirst()) {
            do {
                val menu_type = cursor.getString(iMenuType)
                addToLists(menu_type)
            } while (cursor.moveToNext())
        }
        cursor.close()
        notifyDataSetChanged()
        save()
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        // Leaves only OK; edits are already written when made, so there is nothing for a Cancel to
        // roll back.
        builder.setNegativeButton(null, null)
    }

    /**
     * Closes all three adapters whether the dialog ended with OK or not.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        super.onDialogClosed(positiveResult)
        mySQLiteAdapter!!.close()
        mySQLiteAdapterMenuItem!!.close()
        mySQLiteAdapterOrderItem!!.close()
    }

    private fun clearLists() {
        mList.clear()
    }

    /**
     * Used for single additions and saves at once; addToLists is the bulk-load variant that leaves
     * notify and save to its caller.
     */
    private fun addToListsOne(menuItem: String) {
        if (!mList.contains(menuItem)) {
            mList.add(menuItem)
            notifyDataSetChanged()
            save()
        }
    }

    private fun addToLists(menuItem: String) {
        if (!mList.contains(menuItem)) {
            mList.add(menuItem)
        }
    }

    private fun hideKeyboard(view: View) {
        val imm = app_context!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Without the opt-out flag, removing a type that menu or order items still use asks first. The
     * settings dialog is hidden while the warning is up, and both warning buttons, back and a tap
     * outside show it again.
     */
    override fun remove(text: String) {
        // Warn before removing a type that is still used, unless the user opted out
        if(prefs!!.getBoolean("com.brimetia.waiterapp.dont_show_me_again_remove_menu_type",false)
            || (!menuItemsExist(text) && !orderItemsExist(text))) {
            removeMenuType(text)
        }else {
            (dialog as AlertDialog).hide()
            hideKeyboard(master_view!!)
            val builder = androidx.appcompat.app.AlertDialog.Builder(app_context!!)
            val inflater = LayoutInflater.from(app_context)
            val view: View = inflater.inflate(R.layout.menu____dont_show_me_again_dialog, null)
            builder.setView(view)
            val dontShowAgainLayout = view.findViewById<View>(R.id.dontShowMeAgainCheckboxLayout)
            // Tapping anywhere on the row toggles the checkbox, and the flag is committed on every
            // toggle, so it sticks even if the user then picks Cancel.
            dontShowAgainLayout.setOnClickListener {
                val dontShowMeAgainCheckbox = it.findViewById<CheckBox>(R.id.dontShowMeAgainCheckbox)
                dontShowMeAgainCheckbox.isChecked = !dontShowMeAgainCheckbox.isChecked
                _editor!!.putBoolean("com.brimetia.waiterapp.dont_show_me_again_remove_menu_type", dontShowMeAgainCheckbox.isChecked)
                _editor!!.commit()
            }
            val alertDialog = builder.setTitle(app_context!!.getString(R.string.warning))
                .setMessage(app_context!!.getString(R.string.removing_menu_type_warning))
                .setPositiveButton(app_context!!.resources.getString(R.string.okcaps)) { di, _ ->
                    removeMenuType(text)
                    di.dismiss()
                    (dialog as AlertDialog).show()
                }
                .setNegativeButton(app_context!!.resources.getString(R.string.cancelcaps)) { di, _ ->
                    di.dismiss()
                    (dialog as AlertDialog).show()
                }
                .setOnCancelListener { (dialog as AlertDialog).show() }
                .show()

            // Gives the warning the same night or day background as the settings dialog.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false))
                alertDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            else
                alertDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)
        // The cast works because DialogPreference builds its dialog with AlertDialog.Builder; it
        // must come after super.showDialog, which creates the dialog.
        _dialog = dialog as AlertDialog
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false))
            dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        else
            dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
    }

    /**
     * Whether any order item row still refers to this type, checked through the order-item
     * adapter.
     */
    private fun orderItemsExist(menuType: String): Boolean {
       return mySQLiteAdapterOrderItem!!.exists_by_menu_type_order_item(menuType)
    }

    private fun menuItemsExist(menuType: String): Boolean {
        return mySQLiteAdapterMenuItem!!.exists_by_menu_type_menu_item(menuType)
    }

    /**
     * Does nothing for a name not in mList; otherwise the row is dropped from the view before the
     * database delete.
     */
    private fun removeMenuType(type: String) {
        if (mList.contains(type)) {
            val position = mList.indexOf(type)
            mList.removeAt(position)
            notifyDataSetChanged()
            save_remove(type)
        }
    }

    /**
     * Deletes the type along with every menu item, order item and statistics row of that type.
     */
    private fun save_remove(text: String) {
        mySQLiteAdapter!!.openToWrite()
        mySQLiteAdapter!!.remove_menu_type(text)
        mySQLiteAdapterMenuItem!!.remove_all_menu_item_of_menu_type(text)
        mySQLiteAdapterMenuItem!!.remove_by_menu_type_order_item(text)
        mySQLiteAdapterMenuItem!!.remove_by_menu_type_statistics(text)
    }

    /**
     * Inserts each listed type that is not in the table and updates the ones that are. Every check
     * reads the whole table, so saving n types reads it n times.
     */
    private fun save() {
        mySQLiteAdapter!!.openToWrite()
        for (i in mList.indices) {
            val menuType = mList[i]
            if (!exists(mySQLiteAdapter!!, menuType)) {
                mySQLiteAdapter!!.insert_menu_type(null, menuType)
            }else{
                mySQLiteAdapter!!.update_menu_type(menuType)
            }
        }
    }

    private fun clearDatabase() {
        mySQLiteAdapter!!.openToWrite()
        mySQLiteAdapter!!.delete_all_menu_type()
    }

    private fun notifyDataSetChanged() {
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Linear scan over column 1 comparing exact strings; the cursor is closed on both the match
     * and the no-match return.
     */
    private fun exists(mySQLiteAdapter: SQLiteAdapter, menuType: String): Boolean {
        val cursor = mySQLiteAdapter.queue_all_menu_type()
        val iMenuType = 1
        if (cursor.moveToFirst()) {
            do {
                val string_cursor = cursor.getString(iMenuType)
                if (string_cursor == menuType) {
                    cursor.close()
                    return true
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        return false
    }
}
