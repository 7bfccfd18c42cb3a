/*
 * Delays the pressed colour on touch-down so that an item being scrolled does not flash. Other
 * code reports scrolling or release through setScroll and setUp, and both flags are cleared at
 * each new touch.
 */
package com.brimetia.waiterapp.Helper

import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat

class CustomScrollOnTouchListener(private val context: Context, private val def: Int, private val pres: Int) : View.OnTouchListener {



    private var scrolled = false
    private var up = false

     fun setScroll(bool: Boolean) {
        this.scrolled = bool
    }

     fun setUp(bool: Boolean) {
        this.up = bool
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        val action = event.action




        val id = v.id



        when (action) {
            MotionEvent.ACTION_DOWN ->{
                scrolled = false
                up = false

                // After 65 ms the colour is applied only if neither flag was set in the meantime.
                // Both flags are then reset for the next touch.
                Handler().postDelayed({
                    if (!scrolled && !up) {
                        v.findViewById<View>(id).background.setColorFilter(ContextCompat.getColor(context, pres), PorterDuff.Mode.SRC)
                    }
                    scrolled = false
                    up = false

                }, 65)

            }

        }



        // Returning false leaves the event to the view, so its normal click and scroll handling
        // still runs.
        return false
    }

}
