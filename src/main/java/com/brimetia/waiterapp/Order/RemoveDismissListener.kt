package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Listener for the dismiss button in a dialog
 */
internal object RemoveDismissListener : DialogInterface.OnClickListener {
    /**
     * Stateless singleton, so one instance can serve any number of dialogs.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
