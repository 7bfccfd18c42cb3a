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
        val thisSidenotes = this.sidenotes!!.sortedBy { it.sidenote }
        val oSidenotes = o.sidenotes!!.sortedBy { it.sidenote }


        // Sorted copies are joined, so the strings do not depend on order and the lists keep
        // theirs, e.g. [b, a] and [a, b] both become "a,b".
        val oStringSidenotes = Stream.of<MenuSidenote>(oSidenotes).map<String?>({ menuSideNote -> menuSideNote.sidenote }).collect(Collectors.joining(","))
        val thisStringSidenotes = Stream.of<MenuSidenote>(thisSidenotes).map<String?>({ menuSideNote -> menuSideNote.sidenote }).collect(Collectors.joining(","))
        val equalSidenotes = oStringSidenotes == thisStringSidenotes
        return equalItem && equalType && equalSidenotes
    }

    override fun hashCode(): Int {
        var result = orderItem?.item?.hashCode() ?: 0
        result = 31 * result + (orderItem?.type?.hashCode() ?: 0)
        result = 31 * result + (sidenotes?.map { it.sidenote }?.sortedBy { it }?.hashCode() ?: 0)
        return result
    }
}
