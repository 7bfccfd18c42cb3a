package com.brimetia.waiterapp.Order

import com.annimon.stream.function.Predicate
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

/**
 * Predicate for filters: test if item is served
 */
internal object IsServedPredicate : Predicate<MenuSidenoteOrderItem> {
    override fun test(item: MenuSidenoteOrderItem): Boolean {
        // orderItem must be non-null, or this throws NullPointerException.
        return item.orderItem!!.isServed
    }
}
