/*
 * Shows the restaurant's tables as a grid, plus a take-out button, and opens the Order activity
 * for whichever is tapped, passing the chosen label as the intent action. Each onResume first runs
 * takeOut, which picks the lowest free "<takeOut> N" label and shows or hides the button. It then
 * runs syncTables, which rebuilds the table names, saves them and installs a fresh
 * FirstFragmentItemAdapter. Settings come from the default shared preferences, while table names
 * live in a separate private preferences file. onCreateView must run before any other method,
 * because they all dereference the views and preferences it sets up with !!.
 */
package com.brimetia.waiterapp.Main.Fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView

import androidx.fragment.app.Fragment

import com.brimetia.waiterapp.Helper.ColumnQty
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Order.Order
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.google.gson.Gson

import java.util.ArrayList

class FirstFragment : Fragment() {

    private var _context: Context? = null
    private var _view: View? = null

    private var button: Button? = null
    private var gridView: GridView? = null
    /**
     * Set by takeOut on each resume; the button's click handler reads the value from the most
     * recent takeOut call.
     */
    private var currentTakeOutNb = 0

    /**
     * The same list object is handed to each new FirstFragmentItemAdapter, so clearing it in
     * syncTables also empties the adapter's titles until it is refilled.
     */
    private var tableList: ArrayList<String>? = null
    private var prefs: SharedPreferences? = null
    /**
     * Editor for the private table-names file; it is only used through commit.
     */
    private var editor: SharedPreferences.Editor? = null

    private fun getDefaultNbOfTables(): Int {
        return resources.getInteger(R.integer.nbOfTables)
    }

    private fun getDefaultTakeOutNb(): Int {
        return resources.getInteger(R.integer.defaultTakeOutNb)
    }

    private fun getDefaultEnableAutoColumn(): Boolean {
        return resources.getBoolean(R.bool.defaultEnableAutoColumnTables)
    }

    private fun getDefaultEnableTakeOut(): Boolean {
        return resources.getBoolean(R.bool.defaultEnableTakeOut)
    }

    private fun getDefaultNbOfColumns(): Int {
        return resources.getInteger(R.integer.nbOfColumns)
    }

    /**
     * Only reached because onCreateView calls setHasOptionsMenu(true).
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // Hide Action Bar Icons
        menu.findItem(R.id.action_info).isVisible = false
    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _view = inflater.inflate(R.layout.main____first_tab, container, false)
        _context = context
        setHasOptionsMenu(true)
        button = _view!!.findViewById(R.id.take_out_button)
        gridView = _view!!.findViewById(R.id.gridview)
        _context = context
        tableList = ArrayList()
        // This named file holds only the table-name JSON; every other setting is read from the
        // default shared preferences.
        prefs = _context!!.getSharedPreferences(
                "com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE
        )
        editor = prefs!!.edit()

        button!!.setOnTouchListener(CustomOnTouchListener(_context!!, R.color.hint_foreground_dark, R.color.hint_foreground_light))
        button!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The action is the same "<takeOut> N" text that exists() compares against column
                // 1, so orders started here are found by later takeOut calls.
                startActivity(Intent(_context, Order::class.java).setAction(getString(R.string.takeOut)+" "+ (currentTakeOutNb)))
            }
        })

        gridView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {
                // The table name goes to Order as the intent action, which is the text later
                // matched against column 1 of the order rows.
                val item = (gridView!!.adapter as FirstFragmentItemAdapter).getItem(position)
                startActivity(
                        Intent(_context, Order::class.java).setAction(item)
                )
            }
        }

        return _view
    }

    /**
     * Deletes every order item and side-note row, then calls onResume directly. That recomputes
     * the take-out number from scratch and rebuilds the grid, so every tile shows the no-order
     * tint.
     */
    fun refreshClearAll() {
        var mySQLiteAdapter = SQLiteAdapter(_context!!)
        mySQLiteAdapter.openToWrite()
        mySQLiteAdapter.delete_all_order_item()
        mySQLiteAdapter.delete_all_menu_sidenote_order_items()
        onResume()
        gridView!!.deferNotifyDataSetChanged()
    }

    fun takeOut() {
        var mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context)
        // The stored start number is read again on every call, so counting always restarts from it
        // rather than from the previous result.
        currentTakeOutNb = mySharedPreferences.getInt("defaultTakeOutNb", getDefaultTakeOutNb())

        // Counts up from the stored start number and stops at the first "<takeOut> N" label that
        // no unfinished order row uses. For example, start 1 with rows for 1 and 2 gives 3. The
        // loop always ends because the row set is finite.
        var end = true
        while(end) {
            if (!orderFor(getString(R.string.takeOut) + " "+ (currentTakeOutNb))) {
                button!!.text = getString(R.string.takeOut) + " "+ (currentTakeOutNb)
                end = false
            } else {
                currentTakeOutNb ++
            }
        }
        // Visibility is applied after the label is chosen, so the label is computed even when the
        // button is hidden.
        if(mySharedPreferences.getBoolean("enableTakeOut", getDefaultEnableTakeOut())) {
            button!!.visibility = View.VISIBLE
        } else {
            button!!.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        takeOut()
        syncTables()
    }

    /**
     * commit() writes synchronously before returning, and its boolean result is ignored.
     */
    private fun commit(key: String, value: String) {
        editor!!.putString(key, value).commit()
    }

    private fun syncTables() {
        var mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context)
        val nbOfColumns = mySharedPreferences.getInt("nbOfColumns", getDefaultNbOfColumns())
        val nbOfTables = mySharedPreferences.getInt("nbOfTables", getDefaultNbOfTables())
        // calculate number of columns
        if (mySharedPreferences.getBoolean("enableAutoColumn", getDefaultEnableAutoColumn())) {
            gridView!!.numColumns =
                ColumnQty(_context!!, R.layout.first_tab____table_grid_item).calculateNoOfColumns()
        } else {
            gridView!!.numColumns = nbOfColumns
        }
        tableList!!.clear()

        // A null value means no list has been saved yet, so default names "<table> 1" to "<table>
        // N" are generated instead.
        val tableNamesJSON = prefs!!.getString("com.brimetia.waiterapp.table_names", null)

        if (tableNamesJSON == null) {
            for (i in 1..nbOfTables) {
                tableList!!.add("${getString(R.string.table)} ${i}")
            }
        } else {
            // table names exists
            val tableNamesList = Gson().fromJson(tableNamesJSON, Array<String>::class.java)
            // With 5 saved names and nbOfTables 3, only the first 3 are kept. With 2 saved names
            // and nbOfTables 4, both are kept and "<table> 3" and "<table> 4" are added. A count
            // of zero or less yields an empty list.
            if (tableNamesList.size >= nbOfTables) {
                for (i in 0..(nbOfTables - 1)) {
                    tableList!!.add(tableNamesList[i])
                }
            } else {
                for (i in tableNamesList) {
                    tableList!!.add(i)
                }
                // Numbering is 1-based, so the saved names fill positions 1 to size and the
                // defaults continue from size+1.
                for (i in tableNamesList.size + 1..nbOfTables) {
                    tableList!!.add("${getString(R.string.table)} ${i}")
                }
            }
        }

        // The trimmed or padded list overwrites the saved one, so names beyond nbOfTables are
        // dropped and come back as defaults if the count is raised later.
        val str = Gson().toJson(tableList)
        commit("com.brimetia.waiterapp.table_names", str)

        val itemAdapter = FirstFragmentItemAdapter(_context!!, tableList!!)
        gridView!!.adapter = itemAdapter
        gridView!!.deferNotifyDataSetChanged()
    }

    /**
     * Returns true only when an unfinished order row carries exactly this label.
     */
    private fun orderFor(string: String): Boolean {
        var mySQLiteAdapter = SQLiteAdapter(_context!!)
        mySQLiteAdapter.openToRead()
        return exists(mySQLiteAdapter, string)

    }
    /**
     * Column 1 holds the table name and column 5 the finished flag. A row only matches when that
     * flag isn't 1. The cursor is closed on the early return and at the end.
     */
    private fun exists(mySQLiteAdapter: SQLiteAdapter, field: String) : Boolean{
        var c: Cursor = mySQLiteAdapter.queue_all_order_item()
        if (c.moveToFirst()) {
            do {
                var table: String? = c.getString(1)
                var isFinished: Boolean? = c.getInt(5) == 1
                if (table.equals(field) && !isFinished!!) {
                    c.close()
                    return true
                }
            } while (c.moveToNext())
        }
        c.close()

        return false
    }
}
