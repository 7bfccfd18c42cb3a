/*
 * Works out how many copies of a layout fit across the screen. The layout is inflated once in the
 * constructor and measured at its natural size, and calculateNoOfColumns divides the screen width
 * by that width.
 */
package com.brimetia.waiterapp.Helper

import android.content.Context
import android.util.DisplayMetrics
import android.view.View

class ColumnQty (context: Context, viewId: Int) {
    private val width: Int
    private val height: Int
    private val displayMetrics: DisplayMetrics
    private var remaining: Int = 0
    init {
        val v = View.inflate(context, viewId, null)
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        width = v.measuredWidth
        height = v.measuredHeight
        val resources = context.resources
        displayMetrics = resources.displayMetrics
    }
    fun calculateNoOfColumns(): Int {
        // Integer division rounds down, so a 1080-pixel screen and a 300-pixel item give 3
        // columns, with 180 pixels left over.
        val columns = displayMetrics.widthPixels / width
        remaining = displayMetrics.widthPixels - width * columns
        return columns

    }



}
