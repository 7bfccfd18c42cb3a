package com.brimetia.waiterapp.Order

import com.annimon.stream.function.Predicate
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

/**
 * Class representing a predicate for an item and if it is served with the same name or not
 */
internal class ServedSameItemPredicate(private val menuSidenoteOrderItem: MenuSidenoteOrderItem) : Predicate<MenuSidenoteOrderItem> {
    /**
     * Tests if menuSidenoteOrderItem is served and same item
     * @param item the item to test against
     * @return True if the item is served and the same item
     */
    override fun test(item: MenuSidenoteOrderItem): Boolean {
        // The served check runs first, so orderItem must be non-null even for items unequal to the
        // stored one.
        return item.orderItem!!.isServed && item == menuSidenoteOrderItem
    }
}
