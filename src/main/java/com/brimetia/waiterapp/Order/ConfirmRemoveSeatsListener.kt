package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Class to handle the ok button in the dialogue when deleting seats with orders
 * @param seating The OnClickListener
 */
internal class ConfirmRemoveSeatsListener(private val seating: SeatingClickListener) : DialogInterface.OnClickListener {
    /**
     * Method that is called when ok is clicked
     *
     * @param di The dialog
     * @param i  The clicked button
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // Seats are removed before the count is committed, then the current seat moves to seat
        // numberOfPeople and the seating dialog closes.
        seating.order.removeSeats()
        seating.order.setNumberOfPeople(seating.order.numberOfPeople)
        seating.order.updateNumberOfPeople()
        seating.order.setCurrentSeat(seating.order.numberOfPeople)
        seating.order.setSeatingText()
        seating.order.setPrice()
        seating.dialog.dismiss()
    }
}
