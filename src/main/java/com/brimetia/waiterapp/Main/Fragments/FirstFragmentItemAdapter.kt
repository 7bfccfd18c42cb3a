/*
 * Renders each table name as a grid tile whose icon tint shows the table's order state. Dark grey
 * or dim black means no unfinished order row. Green means unfinished rows exist and all are
 * served. Dim orange means at least one unfinished row is unserved. Every getView reads the
 * night-mode preference and scans all order rows through queue_all_order_item: once via exists,
 * and a second time via allItemsServed when an order is found. The titles list is the caller's own
 * object, so changes made to it elsewhere show up here.
 */
package com.brimetia.waiterapp.Main.Fragments

import android.content.Context
import android.database.Cursor
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter

import java.util.ArrayList

class FirstFragmentItemAdapter(private val _context: Context, list: ArrayList<String>) :
    BaseAdapter() {

    private var titles = ArrayList<String>()
    /**
     * Reassigned on every getView call, so it only refers to the current tile while that call
     * runs.
     */
    private var viewHolder: ViewHolder? = null

    init {
        this.titles = list
    }

    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): String {
        return titles[position]
    }

    /**
     * Position doubles as the id because titles carry no separate key.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(index: Int, view: View?, viewGroup: ViewGroup): View {
        var currentView = view
        // A null view is inflated and given a new holder stored in its tag. A recycled view reuses
        // the holder from its tag.
        if (currentView == null) {
            currentView =
                LayoutInflater.from(_context).inflate(R.layout.first_tab____table_grid_item, viewGroup, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = currentView!!.findViewById(R.id.text1)
            viewHolder!!.imageView = currentView!!.findViewById(R.id.image1)
            currentView!!.tag = viewHolder
        } else {
            viewHolder = currentView!!.tag as ViewHolder
        }

        viewHolder!!.itemView!!.text = titles.get(index)
        // Night mode only changes the icon drawable here and the tint in the no-order case.
        if(PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
            viewHolder!!.imageView!!.setImageResource(R.mipmap.table_white)
        } else {
            viewHolder!!.imageView!!.setImageResource(R.mipmap.table)
        }
        if(orderFor(titles.get(index))) {
            // allItemsServed returns true for a table with no rows, so it is only consulted after
            // orderFor finds at least one.
            if(allItemsServedFor(titles.get(index))) {
                // Both branches apply green, so night mode does not change the served tint.
                if(PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
                    viewHolder!!.imageView!!.setColorFilter(
                        ContextCompat.getColor(_context, R.color.green),
                        android.graphics.PorterDuff.Mode.SRC_ATOP
                    );
                } else {
                    viewHolder!!.imageView!!.setColorFilter(
                        ContextCompat.getColor(_context, R.color.green),
                        android.graphics.PorterDuff.Mode.SRC_ATOP
                    );
                }
            } else {
                // Both branches apply dim orange, so night mode does not change the pending tint.
                if(PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
                    viewHolder!!.imageView!!.setColorFilter(
                        ContextCompat.getColor(_context, R.color.dimorange),
                        android.graphics.PorterDuff.Mode.SRC_ATOP
                    );
                } else {
                    viewHolder!!.imageView!!.setColorFilter(
                        ContextCompat.getColor(_context, R.color.dimorange),
                        android.graphics.PorterDuff.Mode.SRC_ATOP
                    );
                }
            }
        } else {
            // Every path sets a color filter, so a recycled view never keeps the tint of the tile
            // it showed before.
            if(PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode", false)) {
                viewHolder!!.imageView!!.setColorFilter(
                    ContextCompat.getColor(_context, R.color.darkgrey),
                    android.graphics.PorterDuff.Mode.SRC_ATOP
                );
            } else {
                viewHolder!!.imageView!!.setColorFilter(
                    ContextCompat.getColor(_context, R.color.dimblack),
                    android.graphics.PorterDuff.Mode.SRC_ATOP
                );
            }
        }
        return currentView!!
    }

    /**
     * Each call creates and opens its own SQLiteAdapter for reading.
     */
    private fun orderFor(string: String): Boolean {
        var mySQLiteAdapter = SQLiteAdapter(_context)
        mySQLiteAdapter.openToRead()
        return exists(mySQLiteAdapter, string)
    }
    private fun allItemsServedFor(string: String): Boolean {
        var mySQLiteAdapter = SQLiteAdapter(_context)
        mySQLiteAdapter.openToRead()
        return allItemsServed(mySQLiteAdapter, string)
    }
    /**
     * Column 1 holds the table name and column 5 the finished flag. It returns true on the first
     * unfinished row for the table and closes the cursor on both exits.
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
    /**
     * Example: for rows of "<table> 1" with (finished 0, served 1) and (finished 0, served 0), the
     * second row returns false. If every unfinished row has a non-zero column 4, or the table has
     * no rows at all, the result is true.
     */
    private fun allItemsServed(mySQLiteAdapter: SQLiteAdapter, field: String) : Boolean {
        var c: Cursor = mySQLiteAdapter.queue_all_order_item()
        if (c.moveToFirst()) {
            do {
                var table: String? = c.getString(1)
                var isFinished: Boolean? = c.getInt(5) == 1
                // A column 4 value of zero marks an unserved item. Any such unfinished row for
                // the table makes the result false.
                var served: Int? = c.getInt(4)
                if (table.equals(field) && !isFinished!! && served == 0) {
                    c.close()
                    return false
                }
            } while (c.moveToNext())
        }
        c.close()
        return true
    }

    /**
     * Kept in each tile's tag so a recycled view skips the findViewById lookups.
     */
    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var imageView: ImageView? = null
    }
}
