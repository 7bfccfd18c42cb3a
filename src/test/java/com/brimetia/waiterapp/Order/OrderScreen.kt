/*
 * Drives the Order screen under Robolectric for the order tests: it seeds the menu and
 * preferences, starts MainActivity, taps a table tile and builds Order from the intent that tap
 * started. Then it taps types, items, order lines, dialogs, options and the search box the way a
 * waiter would. The last MainActivity and Order controllers are kept in main and screen, so
 * openTable must run before anything reads them. Every tap is followed by idling the main looper,
 * so posted UI work has finished before a test asserts. count and served query the database
 * straight through the helper's static field.
 */
package com.brimetia.waiterapp.Order

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import android.preference.PreferenceManager
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.Main.resetDatabaseHelper
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.SQL.SQLiteHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNumberPicker

/** Shared steps of the Order screen tests: menu data, opening a table, tapping grids, rows and dialogs. */
object OrderScreen {
    /**
     * A getter, so each test sees the application of the Robolectric environment it runs in rather
     * than one captured at first use.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openTable; reading main or screen before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var main: ActivityController<MainActivity>
    lateinit var screen: ActivityController<Order>

    /**
     * The private static helper field of SQLiteHelper, made accessible once; get(null) reads it
     * because it is static, and count and served query through it.
     */
    private val helper = SQLiteHelper::class.java.getDeclaredField("sqLiteHelper").apply { isAccessible = true }

    fun reset() = resetDatabaseHelper()

    /**
     * Each call builds and opens a new adapter.
     */
    fun db(): SQLiteAdapter = SQLiteAdapter(context).openToWrite()

    /** The menu as the settings menu editor stores it: types, items per type, sidenotes per item. */
    fun addMenu() {
        val db = db()
        db.insert_menu_type(null, "Drinks")
        db.insert_menu_type(null, "Food")
        db.insert_menu_item(null, "Cola", "2.00", "Drinks")
        db.insert_menu_item(null, "Water", "1.00", "Drinks")
        db.insert_menu_item(null, "Soup", "5.00", "Food")
        // Cola's sidenotes are linked through column 0 of its row, so the row is read back after
        // the insert; Water and Soup get none.
        val c = db.get_menu_item("Cola")
        c.moveToFirst()
        db.insert_menu_sidenote(null, "Ice", c.getString(0))
        db.insert_menu_sidenote(null, "Lemon", c.getString(0))
        c.close()
    }

    /** A switch of the settings screen, stored the way SettingsFragment mirrors it (e.g. enableSeating). */
    fun setting(key: String, value: Boolean) =
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit()

    /** MainActivity, tap the tile at [tile] in the first tab's grid, build Order with the started intent. */
    fun openTable(tile: Int = 0): Order {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val grid = main.get().findViewById<GridView>(R.id.gridview)
        // In Robolectric the tile click only records the intent it would start, so the next line
        // takes that intent and builds Order by hand.
        grid.performItemClick(grid.getChildAt(tile), tile, tile.toLong())
        val intent = shadowOf(main.get()).nextStartedActivity
        screen = Robolectric.buildActivity(Order::class.java, intent).setup()
        // Flushes work Order posted while starting, before the test reads the screen.
        ShadowLooper.idleMainLooper()
        return screen.get()
    }

    /**
     * Robolectric does not lay views out by itself, so adapter views have no children until the
     * root is measured and laid out at its current size; child and line depend on this.
     */
    fun layout(v: View) {
        ShadowLooper.idleMainLooper()
        val root = v.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
    }

    /** The on-screen child of [list] whose adapter item is [text]. */
    fun child(list: AdapterView<*>, text: String): View {
        layout(list)
        // Throws NoSuchElementException if no adapter item equals text; the comparison is against
        // the adapter item itself, not the shown view.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
        // getChildAt counts only visible children: with pos 5 and firstVisiblePosition 3 the child
        // is index 2.
        return list.getChildAt(pos - list.firstVisiblePosition)
    }

    fun click(list: AdapterView<*>, text: String) {
        val v = child(list, text)
        // The position comes back from the view, so it stays right when the list is scrolled; the
        // id argument is always 0.
        list.performItemClick(v, list.getPositionForView(v), 0)
        ShadowLooper.idleMainLooper()
    }

    fun longClick(list: AdapterView<*>, text: String) {
        val v = child(list, text)
        // Calls the list's long-click listener directly with the row's view and position; the list
        // must have such a listener set.
        list.onItemLongClickListener.onItemLongClick(list, v, list.getPositionForView(v), 0)
        ShadowLooper.idleMainLooper()
    }

    fun types(order: Order): GridView = order.findViewById(R.id.grid_types)
    fun items(order: Order): GridView = order.findViewById(R.id.listViewEtenLetters)
    fun lines(order: Order): ListView = order.findViewById(R.id.listViewOrderItems)
    fun shown(list: AdapterView<*>) = (0 until list.adapter.count).map { list.adapter.getItem(it) }

    /** Tap the type, then the menu item, as a waiter does. */
    fun add(order: Order, type: String, item: String) {
        click(types(order), type)
        click(items(order), item)
    }

    /** Long-press the item, tap the sidenotes, press Add. */
    fun addWithNotes(order: Order, item: String, vararg notes: String) {
        longClick(items(order), item)
        // The long press is expected to open the sidenote dialog, which is then the latest dialog.
        val d = dialog()
        val grid = d.findViewById<GridView>(R.id.menu_sidenotes)!!
        for (n in notes) click(grid, n)
        d.findViewById<View>(R.id.buttonAddSidenotes)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Press the view with [id] on the order line showing [text] ("+" is R.id.add, cancel is R.id.cancel). */
    fun onLine(order: Order, text: String, id: Int, long: Boolean = false) {
        val v = child(lines(order), text).findViewById<View>(id)
        if (long) v.performLongClick() else v.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The on-screen order line showing [text] with [notes] sidenotes. */
    fun line(order: Order, text: String, notes: Int): View {
        val list = lines(order)
        layout(list)
        // Matches on both the text and the number of sidenote views, so Cola with no notes and
        // Cola with two notes are told apart; only visible children are searched.
        return (0 until list.childCount).map { list.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.text1).text == text &&
                    it.findViewById<android.view.ViewGroup>(R.id.sideNotesLinearLayout).childCount == notes
        }
    }

    fun lineText(order: Order, text: String, id: Int) =
            child(lines(order), text).findViewById<TextView>(id).text.toString()

    /**
     * Fails if no dialog has been shown or the latest one is not an appcompat AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun press(d: AlertDialog, which: Int) {
        d.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Turn the people picker of the latest dialog to [n], as a scroll of the wheel does. */
    fun people(n: Int): AlertDialog {
        val d = dialog()
        val picker = d.findViewById<NumberPicker>(R.id.number_pick_payer)!!
        val old = picker.value
        // Setting value in code does not call the change listener, so the listener stored by
        // Robolectric's shadow is called by hand with the old and the new value.
        picker.value = n
        Shadow.extract<ShadowNumberPicker>(picker).onValueChangeListener.onValueChange(picker, old, n)
        return d
    }

    fun menu(order: Order, id: Int) {
        shadowOf(order).clickMenuItem(id)
        ShadowLooper.idleMainLooper()
    }

    fun search(order: Order, query: String) {
        val toolbar = order.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, false)
        ShadowLooper.idleMainLooper()
    }

    fun count(table: String, where: String? = null, vararg args: String): Long {
        // db() runs first, so an adapter has opened the database before the static helper is read;
        // the adapter it returns is not kept.
        db()
        return DatabaseUtils.queryNumEntries((helper.get(null) as SQLiteOpenHelper).readableDatabase, table, where, args)
    }

    /**
     * min over every order_item row of the item: with rows served 1 and 0 it gives 0, so it
     * reports the least-served of them.
     */
    fun served(item: String) =
            DatabaseUtils.longForQuery((helper.get(null) as SQLiteOpenHelper).readableDatabase,
                    "SELECT min(served) FROM order_item WHERE _item=?", arrayOf(item)).toInt()
}
