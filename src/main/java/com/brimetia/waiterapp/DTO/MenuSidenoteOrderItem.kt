package com.brimetia.waiterapp.DTO

import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import com.brimetia.waiterapp.Order.OrderItem

import java.io.Serializable
import java.util.UUID

class MenuSidenoteOrderItem(sidenotes: ArrayList<MenuSidenote>, orderItem: OrderItem) : Serializable, Cloneable {
    var id: String? = UUID.randomUUID().toString()
    var sidenotes: ArrayList<MenuSidenote>? = sidenotes
    var orderItem: OrderItem? = orderItem


    public override fun clone(): Any {
        return try {
            // The order item is copied too, so a copy's paid flag can change without the original's.
            (super.clone() as MenuSidenoteOrderItem).also { it.orderItem = orderItem?.clone() as OrderItem? }
        } catch (e: CloneNotSupportedException) {
            this
        }

    }

    override fun equals(o: Any?): Boolean {
        if (o !is MenuSidenoteOrderItem) {
            return false
        }
        // Equal means the same item and type plus the same set of sidenote texts in any order. A
        // null orderItem or sidenotes list on either side throws.
        val equalItem = o.orderItem!!.item == this.orderItem!!.item
        val equalType = o.orderItem!!.type == this.orderItem!!.type

        //ordering
        this.sidenotes!!.sortBy { it.sidenote }
        o.sidenotes!!.sortBy { it.sidenote }


        // Both lists were sorted in place above, so the joined strings do not depend on order,
        // e.g. [b, a] and [a, b] both become "a,b".
        val oStringSidenotes = Stream.of<MenuSidenote>(o.sidenotes!!).map<String?>({ menuSideNote -> menuSideNote.sidenote }).collect(Collectors.joining(","))
        val thisStringSidenotes = Stream.of<MenuSidenote>(this.sidenotes!!).map<String?>({ menuSideNote -> menuSideNote.sidenote }).collect(Collectors.joining(","))
        val equalSidenotes = oStringSidenotes == thisStringSidenotes
        return equalItem && equalType && equalSidenotes
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (sidenotes?.hashCode() ?: 0)
        result = 31 * result + (orderItem?.hashCode() ?: 0)
        return result
    }
}
