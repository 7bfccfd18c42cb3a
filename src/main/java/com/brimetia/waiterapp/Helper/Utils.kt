/*
 * Gives a view equal top and bottom margins of either 0 or 4 dp in pixels, truncated by toInt. At
 * density 1 that is 4 px, and at 2.625 it is 10 px.
 */
package com.brimetia.waiterapp.Helper

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Margins of the sidenote containers in the list rows: a row without sidenotes shows no gap,
 * a row with sidenotes a small one above and below them.
 */
object Utils {

    fun removeMargins(view: View) {
        setVerticalMargins(view, 0)
    }

    fun addMargins(view: View, context: Context) {
        setVerticalMargins(view, (4 * context.resources.displayMetrics.density).toInt())
    }

    private fun setVerticalMargins(view: View, margin: Int) {
        // The cast throws unless layoutParams is already a MarginLayoutParams. Assigning the
        // params back asks for a new layout.
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = margin
        params.bottomMargin = margin
        view.layoutParams = params
    }
}
