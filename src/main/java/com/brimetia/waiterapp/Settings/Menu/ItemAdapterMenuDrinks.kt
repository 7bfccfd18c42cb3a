/*
 * Supplies a list with one row per drink title, showing the title beside the price at the same
 * index, a drag icon and a cancel icon. Rows are inflated once and then reused, with their child
 * views cached in a ViewHolder kept in the row's tag. A tap on cancel reads the title back from
 * the row's own text and passes it to the dialog's remove, so the dialog decides how the lists
 * change. The titles and prices lists are both read by position, so they must stay the same
 * length.
 */
package com.brimetia.waiterapp.Settings.Menu

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.brimetia.waiterapp.R

import java.util.ArrayList

class ItemAdapterMenuDrinks(private val dialog: MenuAbstract, private val context: Context, private var titles:ArrayList<String>, private val prices:ArrayList<String>):BaseAdapter() {

    /**
     * Reassigned on every getView call, so it only ever holds the holder of the row currently
     * being bound.
     */
    private var viewHolder: ViewHolder? = null
    override fun getCount(): Int {
        return titles.size
    }


    override fun getItem(position: Int): String {
        return titles[position]
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        if (convertView == null) {

            // Passing parent with attachToRoot false takes layout params from the list while
            // leaving the list to attach the row itself.
            convertView = (LayoutInflater.from(context)).inflate(R.layout.menu____list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertView.findViewById(R.id.text1)
            viewHolder!!.itemViewPrice = convertView.findViewById(R.id.price)
            viewHolder!!.imageView = convertView.findViewById(R.id.drag)

            // The listener is set only when a row is first inflated. It reads the title at click
            // time rather than capturing position, so it stays correct after the row is reused for
            // another position.
            val cancel: ImageView = convertView.findViewById(R.id.cancel)
            cancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Relies on the cancel icon's direct parent being a LinearLayout that also
                    // holds text1; any other parent type makes this cast throw.
                    val layout = v!!.parent as LinearLayout
                    val view = layout.findViewById<TextView>(R.id.text1)
                    val str = view.text.toString()
                    dialog.remove(str)

                }

            })
            convertView.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }

        // The preference is read on every bind, so a change shows on the next redraw without
        // rebuilding the adapter.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode",false)){
            viewHolder!!.imageView!!.setImageResource(R.drawable.drag_white)
        } else{
            viewHolder!!.imageView!!.setImageResource(R.drawable.hamburger)
        }

        viewHolder!!.itemView!!.text = titles[position]
        // If prices is shorter than titles, this throws IndexOutOfBoundsException.
        viewHolder!!.itemViewPrice!!.text = prices[position]

        return convertView
    }
    private class ViewHolder{
        internal var itemView: TextView? = null
        internal var itemViewPrice: TextView? = null
        internal var imageView: ImageView? = null
    }

}
