/*
 * Lets ImageView measure as usual, then overwrites the result with a square of one side.
 * setMeasuredDimension does not clamp, so the height may exceed what the parent's height spec
 * allowed.
 */
package com.brimetia.waiterapp.Helper

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * The "+" icon of the order screen: an ImageView that is always as high as it is wide.
 */
class SquareImage(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The width decides; a zero width (e.g. weight-based) falls back to the height.
        val side = if (measuredWidth > 0) measuredWidth else measuredHeight
        setMeasuredDimension(side, side)
    }
}
