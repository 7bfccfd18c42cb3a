package com.brimetia.waiterapp.Order

import com.annimon.stream.function.Predicate
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

/**
 * Class representing a predicate for an item and if it is the same name or not
 */
internal class IsSameItemPredicate(private val menuSidenoteOrderItem: MenuSidenoteOrderItem) : Predicate<MenuSidenoteOrderItem> {
    /**
     * Tests if both items are the same
     * @param item The item to test against
     * @return True if item is the same as the item provided in the constructor
     */
    override fun test(item: MenuSidenoteOrderItem): Boolean {
        // Compares with equals, not identity, so the match depends on how MenuSidenoteOrderItem
        // defines equality.
        return item == menuSidenoteOrderItem
    }
}
