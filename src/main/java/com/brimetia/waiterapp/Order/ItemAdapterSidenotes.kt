/*
 * Supplies grid cells for a list of MenuSidenote entries, showing each entry's sidenote text and
 * id. Cells whose entry is in the selected list get a darker background than the rest. getView
 * inflates a cell once, caches its two text views in a ViewHolder stored as the cell's tag, and
 * reuses them for recycled cells. Each touch listener attached to a newly inflated cell is kept in
 * otls, so setScrolled and setUp can pass scroll state to all of them at once.
 */
package com.brimetia.waiterapp.Order

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.DTO.MenuSidenote
import com.brimetia.waiterapp.Helper.CustomScrollOnTouchListener
import com.brimetia.waiterapp.R

import java.util.ArrayList

//Creates the items in the right "bijnoten" section
internal class ItemAdapterSidenotes : BaseAdapter {
    /**
     * titles and selectedList keep the list references passed in, so changes made to those lists
     * appear on the next getView call.
     */
    private var titles : ArrayList<MenuSidenote>
    private var selectedList : ArrayList<MenuSidenote>
    private val context : Context
    /**
     * A single field that each getView call overwrites, so it only refers to the cell currently
     * being bound.
     */
    private var viewHolder: ViewHolder? = null
    private val otls = ArrayList<CustomScrollOnTouchListener>()
    private val order: Order

    constructor(order: Order, context: Context, list: ArrayList<MenuSidenote>, selectedList: ArrayList<MenuSidenote>) {
        this.order = order
        this.context=context
        this.titles=list
        this.selectedList=selectedList
    }

    override fun getItem(position: Int): String {
        // Returns the sidenote text and throws if it is null.
        return titles[position].sidenote!!
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so the third cell gives 2.
        return position.toLong()
    }

    //Triggers when a scroll occurs
    fun setScrolled(scrolled: Boolean) {
        // Passes the flag to every listener collected so far, including those on cells that have
        // since been recycled.
        for(otl in otls){
            otl.setScroll(scrolled)
        }
    }

    //Triggers when a scroll occurs
    fun setUp (up: Boolean) {
        for(otl in otls){
            otl.setUp(up)
        }
    }



    override fun getCount(): Int {
        return titles.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var row : View? = convertView
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.order____items_and_seating_list_item, parent, false)
            viewHolder = ViewHolder()

            viewHolder!!.itemView = row!!.findViewById(R.id.text1)
            viewHolder!!.itemViewId = row!!.findViewById(R.id.id1)
            // A listener is only created and collected when a parent is given, and the cast
            // requires that parent to be a GridView.
            if( parent != null){
                val width: Int = (parent as GridView).requestedColumnWidth
                // Makes the text view square, for example 120 by 120 when the requested column
                // width is 120.
                viewHolder!!.itemView!!.layoutParams = LinearLayout.LayoutParams(width, width)
                val otl : CustomScrollOnTouchListener = CustomScrollOnTouchListener(context, R.color.lightgrey, R.color.darkgrey)
                otls.add(otl)
                row!!.setOnTouchListener(otl)
            }
            row.setTag(viewHolder)
        } else {
            viewHolder = row.getTag() as ViewHolder
        }

        // Selection is matched with contains, so it depends on MenuSidenote's equals. The
        // background is set on the text view's parent, which must be a LinearLayout.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)) {
            //Set the right background colours
            if (selectedList.contains(titles[position])) {
                (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapedarkgrey)
            } else {
                (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapelightgrey)
            }

            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(context, R.color.hint_foreground_dark))
        }else{
            //Set the right background colours
            if (selectedList.contains(titles[position])) {
                (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapedarkgrey)
            } else {
                (viewHolder!!.itemView!!.parent as LinearLayout).background = ContextCompat.getDrawable(context, R.drawable.buttonshapelightgrey)
            }
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(context, R.color.hint_foreground_dark))
        }

        //Set the text of the items
        viewHolder!!.itemView!!.text = titles[position].sidenote!!
        // The second text view shows the entry's id and throws if it is null.
        viewHolder!!.itemViewId!!.text = titles[position].id!!



        return row


    }

    private class ViewHolder {
        internal var itemView : TextView? = null
        internal var itemViewId : TextView? = null
    }
}
