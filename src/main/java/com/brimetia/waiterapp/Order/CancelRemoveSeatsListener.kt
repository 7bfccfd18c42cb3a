package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Class to handle the cancel button in the dialogue when deleting seats with orders
 * @param seating The OnClickListener
 */
internal class CancelRemoveSeatsListener(private val seating: SeatingClickListener) : DialogInterface.OnClickListener {
    /**
     * Method that is called when cancel is clicked
     *
     * @param di The dialog
     * @param i  The clicked button
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // Restores numberOfPeoplePrev; no seats are removed, and neither the current seat nor the
        // price is updated.
        seating.order.setNumberOfPeople(seating.order.numberOfPeoplePrev)
        seating.order.updateNumberOfPeople()
        seating.order.setSeatingText()
        seating.dialog.dismiss()
    }
}
