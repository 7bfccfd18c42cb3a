package com.brimetia.waiterapp.Order

import android.view.View
import android.widget.CheckBox

import com.brimetia.waiterapp.R

/**
 * Class to toggle the "don't show me again" checkbox of the seat removal warning
 * @param seating The OnClickListener that calls this dialog
 */
internal class DontShowAgainToggleListener(private val seating: SeatingClickListener) : View.OnClickListener {
    /**
     * Method that is called when checkbox is checked or unchecked
     *
     * @param view The layout that was clicked
     */
    override fun onClick(view: View) {
        val checkBox = view.findViewById<CheckBox>(R.id.dontShowMeAgainCheckbox) //Find the checkBox
        // The listener sits on the surrounding layout, so the checkbox state is flipped manually
        // and then saved as the opt-out flag.
        checkBox.isChecked = !checkBox.isChecked //Invert checked status
        seating.order.editor!!.putBoolean("com.brimetia.waiterapp.dont_show_me_again_people", checkBox.isChecked) //Store boolean in preferences
        seating.order.editor!!.commit()
    }
}
