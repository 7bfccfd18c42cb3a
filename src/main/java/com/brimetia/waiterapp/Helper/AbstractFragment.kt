/*
 * Fragment base whose subclasses must remove an order by id and refresh themselves.
 */
package com.brimetia.waiterapp.Helper

import android.view.View
import androidx.fragment.app.Fragment

abstract class AbstractFragment : Fragment() {

    abstract fun removeFromDatabase(orderId: String, v: View)
    abstract fun refresh()

}
