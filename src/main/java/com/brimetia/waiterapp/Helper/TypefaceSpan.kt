/*
 * A text span that draws and measures text in a font loaded from the app's assets. Typefaces are
 * shared through a process-wide cache, so many spans with the same font name load the file only
 * once.
 */
package com.brimetia.waiterapp.Helper

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.util.LruCache

class TypefaceSpan(context: Context, typefaceName: String) : MetricAffectingSpan() {
    private var mTypeface: Typeface? = sTypefaceCache.get(typefaceName)

    init {
        // On a cache miss the font is read from assets through the application context and stored
        // for later spans.
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.applicationContext
                    .assets, String.format("%s", typefaceName))

            sTypefaceCache.put(typefaceName, mTypeface)
        }
    }

    override fun updateMeasureState(p: TextPaint) {
        p.typeface = mTypeface
        // The subpixel flag is added to the paint's existing flags, both for measuring and for
        // drawing.
        p.flags = p.flags or Paint.SUBPIXEL_TEXT_FLAG
    }

    override fun updateDrawState(tp: TextPaint) {
        tp.typeface = mTypeface
        tp.flags = tp.flags or Paint.SUBPIXEL_TEXT_FLAG
    }

    companion object {
        /**
         * Holds at most 12 typefaces, and the least recently used one is dropped first.
         */
        private val sTypefaceCache = LruCache<String, Typeface>(12)
    }
}
