/*
 * Builds a grid of square text tiles from titles and colours the selected one. Each newly inflated
 * tile gets a CustomScrollOnTouchListener, which is also kept in otls so that setScrolled and
 * setUp can pass a flag to every listener at once. On the first bind of position 0, that tile is
 * coloured and handed to Order through set_prev_select_view. On every other bind, a tile is
 * coloured by comparing its position with selected. setSelected only stores the index, so colours
 * change only when tiles are bound again.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.Helper.CustomScrollOnTouchListener
import com.brimetia.waiterapp.Order.Order
import com.brimetia.waiterapp.R

import java.util.ArrayList

class ItemAdapterMenuGrid(private val context: Order, private val titles:ArrayList<String>, private var selected:Int):BaseAdapter() {

    private var viewHolder: ViewHolder? = null
    /**
     * Stays true until position 0 is first bound, so the forced highlight and the call back into
     * Order happen once.
     */
    private var first = true
    /**
     * Grows by one listener per inflated tile. Reused tiles keep the listener they already have
     * and add none.
     */
    private val otls = ArrayList<CustomScrollOnTouchListener>()

    fun setScrolled(scroll:Boolean){
        for(ls in otls){
            ls.setScroll(scroll)
        }
    }

    fun setUp(up:Boolean){
        for(ls in otls) {
            ls.setUp(up)
        }
    }

    fun setSelected(select:Int){
        selected = select
    }

    override fun getCount(): Int {
        return titles.size
    }


    override fun getItem(position: Int): String {
        return titles[position]
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        if (convertView == null) {

            convertView = (LayoutInflater.from(context)).inflate(R.layout.order____types_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertView.findViewById(R.id.text1)

            if(parent!=null){
                // Assumes the parent is a GridView. With a requested column width of 200 px, each
                // tile's text view becomes 200 by 200.
                val size = (parent as GridView).requestedColumnWidth

                viewHolder!!.itemView!!.layoutParams = LinearLayout.LayoutParams(size, size)
                val otl = CustomScrollOnTouchListener(context, R.color.myClickedOrange,  R.color.myOrange)
                otls.add(otl)
                convertView!!.setOnTouchListener(otl)
            }

            convertView!!.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        viewHolder!!.itemView!!.text = titles[position]

        // Example: with selected = 3 at creation, the first bind of position 0 still gets
        // myOrange, and position 3 also gets myOrange through the else branch.
        if(position==0 && first){
            // SRC mode replaces the background's pixels with the solid colour instead of tinting
            // them.
            convertView!!.background.setColorFilter(ContextCompat.getColor(context,R.color.myOrange), PorterDuff.Mode.SRC)
            first = false
            context.set_prev_select_view(convertView)
        } else {
            if(selected == position) {
                convertView!!.background.setColorFilter(ContextCompat.getColor(context,R.color.myOrange), PorterDuff.Mode.SRC)
            } else{
                convertView!!.background.setColorFilter(ContextCompat.getColor(context,R.color.myClickedOrange), PorterDuff.Mode.SRC)
            }
        }

        return convertView
    }

    private class ViewHolder{
        internal var itemView: TextView? = null
    }

}
