/*
 * Acts on the EditText passed in, not on the view argument, and only when the focus arrives;
 * losing the focus leaves the cursor and keyboard alone. Example: with "ab" typed, the cursor goes
 * to index 2.
 */
package com.brimetia.waiterapp.Team

import android.view.View
import android.widget.EditText

/**
 * Opens the soft keyboard when a dialog's text field gets the focus, with the cursor after the
 * text already in it.
 */
class InputFocusChangeListener(private val team: Team, private val input: EditText) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            input.setSelection(input.text.length)
            // Posted, so the keyboard is asked for once the dialog's window has the focus.
            input.post { team.showKeyboard(input) }
        }
    }
}
