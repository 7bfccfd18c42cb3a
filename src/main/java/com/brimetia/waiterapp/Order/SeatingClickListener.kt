package com.brimetia.waiterapp.Order

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.annimon.stream.Stream
import com.brimetia.waiterapp.R

import java.util.Arrays

/**
 * Applies a seat-count change, first warning when seats being removed still hold orders, unless
 * the user opted out.
 */
internal class SeatingClickListener
/**
 * Constructor
 * @param order           Order that is modified
 * @param forceShow       True if the warning may be shown and the current seat updated, false otherwise
 * @param dialog          The dialog
 * @param numberPickerLayout Layout of the number picker, used to hide the keyboard
 */
(val order: Order, private val forceShow: Boolean, val dialog: AlertDialog, private val numberPickerLayout: View) : View.OnClickListener {

    /**
     * Method that is called when view is clicked
     *
     * @param view The clicked button
     */
    override fun onClick(view: View) {
        // The warning appears only when forceShow is true, the opt-out preference is unset, and
        // removed seats have orders; otherwise changes apply at once.
        if (forceShow &&
                !order.prefs!!.getBoolean("com.brimetia.waiterapp.dont_show_me_again_people", false) // We must show warning
                && order.removingSeatsContainOrders()) {
            // Hidden, not dismissed, so the confirm or cancel listener can still dismiss this
            // seating dialog afterwards.
            dialog.hide()
            order.hideKeyboard(numberPickerLayout)
            val builder = AlertDialog.Builder(order.context!!) // Initialize builder
            val layoutView = order.layoutInflater.inflate(R.layout.menu____dont_show_me_again_dialog, null) // Inflate the layout
            builder.setView(layoutView)

            val dontShowAgainLayout = layoutView.findViewById<View>(R.id.dontShowMeAgainCheckboxLayout) // Get the layout
            dontShowAgainLayout.setOnClickListener(DontShowAgainToggleListener(this)) //Set the listener

            //Create the warning message telling the user that removing the seating have orders
            val message = order.getString(R.string.removing_seats_warning_1) + " " + Arrays.toString(Stream.rangeClosed(order.numberOfPeople + 1, order.numberOfPeoplePrev).toArray()) + " " + order.getString(R.string.removing_seats_warning_2)

            //Show the alert dialog and store reference
            val notAskAgainDialog = builder.setTitle(order.getString(R.string.warning))
                    .setMessage(message)
                    .setPositiveButton(order.resources.getString(R.string.okcaps), ConfirmRemoveSeatsListener(this))
                    .setNegativeButton(order.resources.getString(R.string.cancelcaps), CancelRemoveSeatsListener(this))
                    .setOnCancelListener { CancelRemoveSeatsListener(this).onClick(it, DialogInterface.BUTTON_NEGATIVE) }
                    .show()

            //If night mode is enabled, set popup dark
            if (PreferenceManager.getDefaultSharedPreferences(order.context).getBoolean("enableNightMode", false)) {
                notAskAgainDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                notAskAgainDialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
        } else {
            //Remove the seats without showing a warning
            if (order.removingSeatsContainOrders()) {
                // Seats are only removed when they hold orders; this path runs when forceShow is
                // false or the warning was opted out.
                order.removeSeats()
            }
            //Update exact number of people
            order.setNumberOfPeople(order.numberOfPeople)
            order.updateNumberOfPeople()
            if (forceShow) {
                // Without forceShow the current seat is left unchanged.
                order.setCurrentSeat(order.numberOfPeople) //Must be on the new selected seat
            }
            order.setSeatingText()
            order.setPrice()
            dialog.dismiss()
        }
    }
}
