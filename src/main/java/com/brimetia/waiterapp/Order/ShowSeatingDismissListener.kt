package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Class representing a dismiss listener for the seating options dialog
 */
internal object ShowSeatingDismissListener : DialogInterface.OnClickListener {
    /**
     * Dismisses the dialog
     * @param di The dialog
     * @param i  The clicked button
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // Only closes the dialog; no seating change is applied by this button.
        di.dismiss()
    }
}
