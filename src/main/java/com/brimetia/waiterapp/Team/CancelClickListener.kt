/*
 * One shared, stateless listener for the negative button of every dialog. cancel() closes the
 * dialog, and a null dialog is ignored.
 */
package com.brimetia.waiterapp.Team

import android.content.DialogInterface

/**
 * Negative button of the team dialogs: closes the dialog without doing anything.
 */
object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }
}
