package com.brimetia.waiterapp.Order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.R

/**
 * Dialog to check off the served items of an order
 * @param context   Current context
 * @param order     Order that the items belong to
 */
class OrderCompletedDialog(context: Context, order: Order) : AlertDialog.Builder(context) {
    /**
     * Builder only: the view is set here, but the caller still has to create or show the dialog.
     */
    init {
        // Create inflater and create the check completed label
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent because the builder's setView attaches it to the dialog.
        val servedLabel = inflater.inflate(R.layout.order____check_completed_parts, null, false)
        val servedListview = servedLabel.findViewById<ListView>(R.id.checkListview)
        val checkAllButton = servedLabel.findViewById<Button>(R.id.checkAllButton)
        order.setServedDialogListview(servedListview, checkAllButton)
        order.checkChecks(checkAllButton)
        checkAllButton.setOnTouchListener(CustomOnTouchListener(context, R.color.hint_foreground_dark, R.color.hint_foreground_light))
        checkAllButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // if not checked, set all checked
                if (!order.isAllChecked) {
                    // The button toggles: when not all are checked it checks all and then offers
                    // Check None, and the reverse otherwise.
                    checkAllButton.text = context.resources.getString(R.string.checkNone)
                    order.setAllChecked()
                } else {
                    checkAllButton.text = context.resources.getString(R.string.checkAll)
                    order.setNoneChecked()
                }
            }
        })
        setView(servedLabel)
    }
}
