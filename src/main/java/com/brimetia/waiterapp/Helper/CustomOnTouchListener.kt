/*
 * Shows a pressed colour on a view while a finger is down and restores the default colour when the
 * finger lifts or the touch is cancelled. def and pres are colour resource ids, resolved through
 * the context on each event.
 */
package com.brimetia.waiterapp.Helper

import android.content.Context
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

class CustomOnTouchListener(private val context: Context, private val def: Int, private val pres: Int) : View.OnTouchListener {


    override fun onTouch(v: View, event: MotionEvent): Boolean {

        val action = event.action


        val id = v.id



        when (action) {
            // A LinearLayoutCompat gets its background replaced by a flat colour. Any other view
            // keeps its background drawable, and SRC mode paints the colour over it.
            MotionEvent.ACTION_DOWN ->

                if (v is LinearLayoutCompat) {
                    v.findViewById<View>(id).setBackgroundColor(ContextCompat.getColor(context, pres))
                } else {
                    v.findViewById<View>(id).background.setColorFilter(ContextCompat.getColor(context, pres), PorterDuff.Mode.SRC)
                }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (v is LinearLayoutCompat) {
                    v.findViewById<View>(id).setBackgroundColor(ContextCompat.getColor(context, def))
                } else {
                    v.findViewById<View>(id).background.setColorFilter(ContextCompat.getColor(context, def), PorterDuff.Mode.SRC)
                }
                // Returning true consumes the touch, so the click is fired here, on UP only: a
                // cancelled touch clicks nothing.
                if (action == MotionEvent.ACTION_UP) v.performClick()
            }
        }

        // Every event, moves included, is reported as handled, so the view's own touch handling
        // never sees it.
        return true
    }

}
