package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Listener for the dismiss button in a dialog
 */
internal object AddOrderItemDismissListener : DialogInterface.OnClickListener {
    /**
     * Closes the dialog whichever button index i is; i is ignored.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
