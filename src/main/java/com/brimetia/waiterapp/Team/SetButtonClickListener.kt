/*
 * Builds the add-waiter dialog in code: an e-mail EditText inside a padded FrameLayout, and a
 * positive button that sends the trimmed address to team.cloud_link_user only if
 * Replace.valid_email accepts it. The shared CancelClickListener serves as the negative button.
 */
package com.brimetia.waiterapp.Team

import android.preference.PreferenceManager
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.R

/**
 * The add button of a loaded team: asks for the e-mail address of the waiter to add and, when it
 * is a valid address, links that waiter to the team.
 */
class SetButtonClickListener(private val team: Team) : View.OnClickListener {

    override fun onClick(v: View) {
        val context = team.context
        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.hint = "E-mail address"
        input.setSingleLine()
        // 20 dp in pixels. At density 2 this gives 40 px on the left and right, 20 px on top and
        // none below.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context.resources.displayMetrics).toInt()
        val frame = FrameLayout(context)
        frame.setPadding(padding, padding / 2, padding, 0)
        frame.addView(input)

        val builder = AlertDialog.Builder(context)
        builder.setView(frame)
        builder.setTitle("Add a waiter")
        // Like any AlertDialog button, this one closes the dialog in both branches, so an invalid
        // address means opening the dialog again.
        builder.setPositiveButton(context.resources.getString(R.string.okcaps)) { _, _ ->
            val mail = input.text.toString().trim()
            if (Replace.valid_email(mail)) {
                team.cloud_link_user(mail)
            } else {
                team.showToast("Please enter a valid e-mail address.", Toast.LENGTH_SHORT, ShowToast.ERROR, true)
            }
        }
        builder.setNegativeButton(context.resources.getString(R.string.cancelcaps), CancelClickListener)
        val dialog = builder.show()
        // The background is set after show(), once the dialog's window exists, and it follows the
        // same enableNightMode preference as the main screen.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false))
            dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        else
            dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
        // The listener is attached before requestFocus, so that very focus change already opens
        // the keyboard.
        input.onFocusChangeListener = InputFocusChangeListener(team, input)
        input.requestFocus()
    }
}
