package com.brimetia.waiterapp.Order

import com.annimon.stream.function.Function
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

/**
 * Class representing a function between an item and its name
 */
internal object ItemNameFunction : Function<MenuSidenoteOrderItem, String> {
    /**
     * Gets the name of an item
     * @param item the item to get the name from
     * @return the name of the item
     */
    override fun apply(item: MenuSidenoteOrderItem): String {
        // orderItem must be non-null; the name returned is the orderItem's item field.
        return item.orderItem!!.item!!
    }
}
