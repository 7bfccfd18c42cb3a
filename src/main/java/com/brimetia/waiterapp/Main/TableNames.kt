/*
 * Shows one grid cell per table and lets the user rename a table through a dialog. Names are kept
 * as a JSON string array in a private preferences file, while table count, column settings and
 * night mode come from the default shared preferences. syncTables is the central path: onResume,
 * each rename and a confirmed refresh all run it. It rebuilds tableList from the stored JSON,
 * fitted to the configured table count, writes the result back and installs a new adapter. The
 * click handler reads a name from the adapter but writes into tableList at the same position, so
 * the two must stay in step.
 */
package com.brimetia.waiterapp.Main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView

import androidx.appcompat.app.AlertDialog

import com.brimetia.waiterapp.Helper.ColumnQty
import com.brimetia.waiterapp.Main.Fragments.FirstFragmentItemAdapter
import com.brimetia.waiterapp.R
import com.google.gson.Gson

class TableNames : CustomActionBarActivity() {

    /**
     * Cleared and refilled by every syncTables call. The rename dialog indexes it by grid
     * position, which works only because the adapter is built from this same list.
     */
    internal var tableList: ArrayList<String>? = null
    internal lateinit var gridView: GridView
    internal var context: Context? = null


    /**
     * Holds the stored table names. Both fields are set only in onCreate, so commit, refresh and
     * syncTables depend on onCreate having run first.
     */
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private fun getDefaultNbOfTables(): Int {
        return resources.getInteger(R.integer.nbOfTables)
    }
    private fun getDefaultEnableAutoColumn(): Boolean {
        return resources.getBoolean(R.bool.defaultEnableAutoColumnTables)
    }
    private fun getDefaultNbOfColumns(): Int {
        return resources.getInteger(R.integer.nbOfColumns)
    }


    /**
     * The grid is not filled here; the syncTables call in onResume, which follows onCreate, fills
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.table_names____)
        setActionBarTitle("Table Names")

        context = this
        gridView = findViewById(R.id.gridview)
        tableList = ArrayList()
        prefs = getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        editor = prefs!!.edit()

        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val builder = AlertDialog.Builder(context!!)
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.table_names____edit_dialog, null)
                // The current name comes from the adapter, which syncTables built over tableList,
                // so this position also indexes tableList in the OK handler.
                val itemToEdit = (gridView.adapter as FirstFragmentItemAdapter).getItem(position)
                val tableName = dialogView.findViewById<EditText>(R.id.tablenames_edittext)
                tableName.setText(itemToEdit)

                builder.setView(dialogView)
                builder.setTitle("Change table name")
                builder.setPositiveButton(resources.getString(R.string.okcaps)
                ) { dialog, which ->
                    scrollMyListViewToBottom(position)
                    // The tapped position is renamed, also when another table has the same name. The
                    // trim strips spaces and control characters at both ends.
                    tableList!![position] = tableName.text.toString().trim { it <= ' ' }
                    // The whole list is saved, not just the edited name. syncTables then reads it
                    // back and rebuilds the adapter.
                    val tableNamesJson = Gson().toJson(tableList)
                    commit("com.brimetia.waiterapp.table_names", tableNamesJson)
                    syncTables()
                }
                builder.setNegativeButton(
                        resources.getString(R.string.cancelcaps)
                ) { dialog, which -> dialog.cancel() }
                val dialog = builder.show()
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                } else {
                    dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
                }
                // The listener is attached before requestFocus below, so that focus request
                // triggers it. The post defers showing the keyboard until after the current
                // message has been handled.
                tableName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    tableName.post {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(tableName, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
                tableName.requestFocus()
            }
        }
    }

    private fun refresh() {
        // Putting null removes the key. The next syncTables then takes its no-stored-names branch
        // and writes default names for every table.
        editor!!.putString("com.brimetia.waiterapp.table_names", null)
        editor!!.commit()
        syncTables()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tablenames, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_refresh) {
            // One listener serves both buttons; only the positive button clears the names.
            val dialogClickListener = { dialog: DialogInterface, which: Int ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        refresh()
                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                    }
                }
            }

            val builder = AlertDialog.Builder(this)
            val dialog = builder.setMessage(
                    getString(R.string.refreshAreYouSureTableNames))
                    .setPositiveButton(resources.getString(R.string.okcaps), dialogClickListener)
                    .setNegativeButton(resources.getString(R.string.cancelcaps), dialogClickListener)
                    .show()
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
        }
        // Home and back both end the screen with RESULT_OK.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_OK)
            finishCustom()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        syncTables()
    }

    /**
     * commit() writes synchronously, so the stored value is in place before the next read in
     * syncTables.
     */
    fun commit(name: String, value: String) {
        editor!!.putString(name, value)
        editor!!.commit()
    }

    fun syncTables() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val nbOfColumns = sharedPrefs.getInt("nbOfColumns", getDefaultNbOfColumns())
        var nbOfTables = sharedPrefs.getInt("nbOfTables", getDefaultNbOfTables())
        // With auto columns on, ColumnQty derives the column count from the grid item layout;
        // otherwise the configured nbOfColumns is used.
        if (sharedPrefs.getBoolean("enableAutoColumn", getDefaultEnableAutoColumn())) {
            gridView.numColumns = ColumnQty(context!!, R.layout.first_tab____table_grid_item).calculateNoOfColumns()
        } else {
            gridView.numColumns = nbOfColumns
        }
        tableList!!.clear()
        val jsonTableNames = prefs!!.getString("com.brimetia.waiterapp.table_names", null)
        var i: Int
        // With nothing stored and nbOfTables 3, the list becomes the table string followed by 1, 2
        // and 3.
        if (jsonTableNames == null) {
            i = 1
            while (i <= nbOfTables) {
                tableList!!.add(getString(R.string.table) + " " + i)
                i++
            }
        } else{
            val storedTableNames = Gson().fromJson(jsonTableNames,Array<String>::class.java)
            // With 5 stored names and nbOfTables 3, the first 3 are kept. The other 2 are lost
            // when the list is written back below.
            if (storedTableNames.size >= nbOfTables){
                for (i in 0 until nbOfTables) {
                    tableList!!.add(storedTableNames[i])
                }
            } else {
                // Keep the stored names and give the remaining tables a default name
                for (s in storedTableNames) {
                    tableList!!.add(s)
                }
                // This branch is reached only when fewer names are stored than tables, so the
                // do-while adds at least one entry. For example, 2 stored names and nbOfTables 4
                // start i at 3 and add default names 3 and 4.
                i = storedTableNames.size + 1
                do {
                    tableList!!.add(getString(R.string.table)+" "+i)
                    i++
                } while (i <= nbOfTables)
            }
        }
        // Writing back makes the stored array length equal the current table count.
        val tableNamesJson = Gson().toJson(tableList)
        commit("com.brimetia.waiterapp.table_names", tableNamesJson)
        val adapter = FirstFragmentItemAdapter(context!!, tableList!!)
        gridView.adapter = adapter
        gridView.deferNotifyDataSetChanged()
    }

    /**
     * Selects the given position rather than the last one. It runs after the current message, so
     * after the syncTables call in the rename handler has replaced the adapter.
     */
    fun scrollMyListViewToBottom(position: Int) {
        gridView.post { gridView.setSelection(position) }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finishCustom()
    }

    private fun finishCustom() {
        finish()
    }
}
