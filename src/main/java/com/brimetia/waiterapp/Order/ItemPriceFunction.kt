package com.brimetia.waiterapp.Order

import com.annimon.stream.function.ToDoubleFunction
import com.brimetia.waiterapp.DTO.MenuSidenoteOrderItem

/**
 * Class representing a function between an item and its price
 */
internal object ItemPriceFunction : ToDoubleFunction<MenuSidenoteOrderItem> {
    /**
     * Gets the price of an item
     * @param item the item to get the price of
     * @return the price of the item
     */
    override fun applyAsDouble(item: MenuSidenoteOrderItem): Double {
        // orderItem must be non-null; the price goes through java.lang.Double.valueOf before being
        // returned as a primitive.
        return java.lang.Double.valueOf(item.orderItem!!.price)
    }
}
