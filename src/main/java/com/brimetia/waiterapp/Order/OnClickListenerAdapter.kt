package com.brimetia.waiterapp.Order

import android.content.DialogInterface

/**
 * Adapter for handling listers with a function as a parameter
 */
internal class OnClickListenerAdapter
/**
 * Stores the function in a local variable
 * @param function The function to be executed when clicked
 */
(private val function: (DialogInterface, Int) -> Unit) : DialogInterface.OnClickListener {

    /**
     * Executes the function passed in the constructor when clicked
     * @param di the Dialogue on which the button is
     * @param i the clicked button
     */
    override fun onClick(di: DialogInterface, i: Int) {
        // Passes the dialog and button index through unchanged, letting a lambda stand in for a
        // listener object.
        function(di, i)
    }
}
