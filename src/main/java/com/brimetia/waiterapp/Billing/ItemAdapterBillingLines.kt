/*
 * Shows each Bill of a list as a row with its name, id and paid amount, and lets the user delete a
 * row after confirming in a dialog. getView inflates a row only when no recycled view is passed,
 * caches its three text views in a ViewHolder stored as the view's tag, and on reuse only rebinds
 * the texts. A confirmed deletion passes the row's shown id to BillActivity.removeBill.
 */
package com.brimetia.waiterapp.Billing

import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.brimetia.waiterapp.R

import java.util.Locale

/**
 * The caller's bills list is read directly on every call, so count and row contents follow it as
 * it changes.
 */
class ItemAdapterBillingLines(private val context: Context, private val activity: BillActivity, private val bills: ArrayList<Bill>) : BaseAdapter() {

    /**
     * Holds the row being bound; it is shared across getView calls and replaced on each one, so it
     * only means something within a single call.
     */
    private var viewHolder: ViewHolder? = null

    override fun getCount(): Int {
        return bills.size
    }

    /**
     * Returns the bill's name, not the Bill object itself.
     */
    override fun getItem(position: Int): String? {
        return bills[position].name
    }

    /**
     * The position doubles as the id, so ids shift when a bill before a row is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.bill____billing_lines_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = view.findViewById(R.id.bill_name)
            viewHolder!!.paidView = view.findViewById(R.id.bill_paid)
            viewHolder!!.idView = view.findViewById(R.id.bill_id)

            // The listener is attached only when a row is first inflated and stays with recycled
            // rows; this works because the bill id is read from the row at click time rather than
            // captured from position.
            val deleteImage = view.findViewById<ImageView>(R.id.cancel)
            deleteImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                // The id comes from the sibling bill_id text view in the clicked
                                // row, so it matches whatever bill that row shows when the delete
                                // is confirmed.
                                val linearLayout = v.parent as LinearLayout
                                val billId = linearLayout.findViewById<TextView>(R.id.bill_id).text.toString()
                                activity.removeBill(billId)
                                dialog.dismiss()
                            }

                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    }

                    val dialog = AlertDialog.Builder(context)
                            .setMessage(context.getString(R.string.deleteAreYouSureBill))
                            .setPositiveButton(context.resources.getString(R.string.deletecaps), dialogClickListener)
                            .setNegativeButton(context.resources.getString(R.string.cancelcaps), dialogClickListener)
                            .show()
                    // The dialog background follows the enableNightMode preference, which defaults
                    // to off, and is applied after show().
                    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                    if (preferences.getBoolean("enableNightMode", false)) {
                        dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                    } else {
                        dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
                    }
                }
            })

            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        viewHolder!!.itemView!!.text = bills[position].name
        viewHolder!!.idView!!.text = bills[position].id
        // The paid amount is shown with two decimals and a dot, e.g. 12.5 becomes "12.50",
        // whatever the device locale.
        viewHolder!!.paidView!!.text = String.format(Locale.US, "%.2f", bills[position].paidAmount)

        return view
    }

    private class ViewHolder {
        internal var itemView: TextView? = null
        internal var paidView: TextView? = null
        internal var idView: TextView? = null
    }
}
