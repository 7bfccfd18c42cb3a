package com.brimetia.waiterapp.Helper

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

/**
 * Margins of the sidenote containers in the list rows. A row without sidenotes has its (empty)
 * container's margins removed so no gap is shown; a recycled row that gets sidenotes again has
 * them put back.
 */
object Utils {

    // Margins a container had before removeMargins, so addMargins can put back what the layout set.
    private val savedMargins = WeakHashMap<View, IntArray>()

    // Used by addMargins for a container whose margins were never removed: a small gap above and
    // below the sidenotes.
    private const val DEFAULT_MARGIN_DP = 4f

    fun removeMargins(view: View) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (!savedMargins.containsKey(view)) {
            savedMargins[view] = intArrayOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
        }
        params.setMargins(0, 0, 0, 0)
        view.layoutParams = params
    }

    fun addMargins(view: View, context: Context) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val saved = savedMargins[view]
        if (saved != null) {
            params.setMargins(saved[0], saved[1], saved[2], saved[3])
        } else if (params.topMargin == 0 && params.bottomMargin == 0) {
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_MARGIN_DP,
                    context.resources.displayMetrics).toInt()
            params.setMargins(params.leftMargin, margin, params.rightMargin, margin)
        }
        view.layoutParams = params
    }
}
