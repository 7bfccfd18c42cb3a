/*
 * Shows styled Toasty toasts on the main thread, with at most one toast from this helper kept on
 * screen. Each new toast cancels the one before it. The type constants pick the style.
 */
package com.brimetia.waiterapp.Helper

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import es.dmoral.toasty.Toasty

class ShowToast {
    companion object {

        var ERROR = 2
        var WARNING = 1
        var SUCCESS = 3
        /**
         * Keeps the last toast shown so that the next call can cancel it. It is only read and
         * written inside the posted block, on the main thread.
         */
        internal var toast: Toast? = null
        var INFO = 0

        @SuppressLint("CheckResult")
        fun show(context: Context, msg: String, shortOrLong: Int, type: Int, show: Boolean) {
            // Posting to the main looper lets callers use this from any thread. The toast appears
            // once the main thread runs the block.
            Handler(Looper.getMainLooper()).post {
                if (show) {

                    if (toast != null) {
                        toast!!.cancel()
                    }
                    var length = Toast.LENGTH_SHORT
                    // Any value other than LENGTH_LONG, including invalid ones, gives a short
                    // toast.
                    if (shortOrLong == Toast.LENGTH_LONG) {
                        length = Toast.LENGTH_LONG
                    }
                    when (type) {
                        WARNING -> {
                            toast = Toasty.warning(context, msg, length, true)
                            toast!!.show()
                        }
                        ERROR -> {
                            toast = Toasty.error(context, msg, length, true)
                            toast!!.show()
                        }
                        SUCCESS -> {
                            toast = Toasty.success(context, msg, length, true)
                            toast!!.show()
                        }
                        else -> {
                            toast = Toasty.info(context, msg, length, true)
                            toast!!.show()
                        }
                    }
                }
            }


        }
    }
}
