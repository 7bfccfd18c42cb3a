package com.brimetia.waiterapp.Order

import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

import java.util.Comparator

/**
 * Comparator ordering items by their served status, unserved items first.
 */
class ServedFirstComparator : Comparator<MenuSidenoteOrderItem> {
    /**
     * Compares two MenuSidenoteOrderItems
     * @param o0 the first item that is compared
     * @param o1 the second item that is compared
     */
    override fun compare(o0: MenuSidenoteOrderItem, o1: MenuSidenoteOrderItem): Int {
        // Boolean ordering puts false before true, so unserved items sort first; both orderItems
        // must be non-null.
        return compareValues(o0.orderItem!!.isServed, o1.orderItem!!.isServed)
    }
}
