/*
 * Only the height spec is replaced. With AT_MOST and a size far beyond any real list, ListView's
 * own measurement adds up every row's height instead of stopping at the visible space, while the
 * parent's width spec passes through unchanged.
 */
package com.brimetia.waiterapp.Statistics

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * The totals list of the statistics page. It sits inside the scrolling page, so it does not
 * scroll itself: it measures to the full height of all its rows.
 */
class CustomListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest size a MeasureSpec can carry, with AT_MOST, lets the list measure every row.
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
