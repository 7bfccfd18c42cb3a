package com.brimetia.waiterapp.Order

import com.annimon.stream.function.Predicate
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

/**
 * Class representing a predicate for an item and if it is the same name or not
 */
internal class RemoveAllSameItemPredicate(private val menuSidenoteOrderItem: MenuSidenoteOrderItem) : Predicate<MenuSidenoteOrderItem> {
    /**
     * Tests if both items are the same
     * @param item The item to test against
     * @return True if item is the same as the item provided in the constructor
     */
    override fun test(item: MenuSidenoteOrderItem): Boolean {
        // Matches by equals, not by identity, so every element equal to the stored item passes the
        // filter.
        return item == menuSidenoteOrderItem
    }
}
