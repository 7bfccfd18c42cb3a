package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Listener that dismisses the options dialog
 */
internal object OptionsDismissListener : DialogInterface.OnClickListener {
    /**
     * Shared singleton that ignores which button i was pressed and just dismisses.
     */
    override fun onClick(dialog: DialogInterface, i: Int) {
        dialog.dismiss()
    }
}
