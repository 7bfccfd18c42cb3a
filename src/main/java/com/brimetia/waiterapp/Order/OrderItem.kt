/*
 * A mutable record for one ordered item, filled either by one of several constructors that each
 * set a different subset of fields, or from a database row by fromCursor. Fields a constructor
 * does not name keep their defaults of null, false or 0. The class is Serializable, and clone
 * falls back to returning the same instance.
 */
package com.brimetia.waiterapp.Order

import android.database.Cursor

import java.io.Serializable

class OrderItem : Serializable, Cloneable {
    var id: String? = null
    var table: String? = null
    var item: String? = null
    var price: String? = null
    var isServed: Boolean = false
    var isFinished: Boolean = false
    var type: String? = null
    var timestamp: String? = null
    /**
     * Stays 0 when a constructor without a seat argument is used, including the six-argument one
     * with paid and finished.
     */
    var seat: Int = 0
    var orderId: String? = null
    var billId: String? = null
    var isPaid: Boolean = false

    constructor() {}

    constructor(item: String) {
        this.item = item
    }

    constructor(item: String, price: String) {
        this.item = item
        this.price = price

    }

    constructor(id: String, item: String, served: Boolean, seat: Int) {
        this.id = id
        this.item = item
        this.isServed = served
        this.seat = seat
    }

    constructor(id: String, item: String, price: String, served: Boolean, seat: Int) {
        this.id = id
        this.item = item
        this.price = price
        this.isServed = served
        this.seat = seat
    }

    /**
     * This is the only constructor that accepts a null id, and it leaves seat, type, timestamp,
     * table, orderId and billId unset.
     */
    constructor(id: String?, item: String, price: String, served: Boolean, paid: Boolean, finished: Boolean) {
        this.id = id
        this.item = item
        this.price = price
        this.isServed = served
        this.isFinished = finished
        this.isPaid = paid
    }

    constructor(id: String, item: String, price: String, served: Boolean, finished: Boolean, seat: Int, paid: Boolean) {
        this.id = id
        this.item = item
        this.price = price
        this.isServed = served
        this.isFinished = finished
        this.seat = seat
        this.isPaid = paid
    }

    /**
     * Here orderId comes before table in the argument order, which differs from the column order
     * fromCursor reads.
     */
    constructor(id: String, item: String, price: String, served: Boolean, finished: Boolean, type: String?, timestamp: String, seat: Int, orderId: String, table: String, billId: String?, paid: Boolean) {
        this.id = id
        this.item = item
        this.price = price
        this.isServed = served
        this.isFinished = finished
        this.type = type
        this.timestamp = timestamp
        this.seat = seat
        this.table = table
        this.orderId = orderId
        this.billId = billId
        this.isPaid = paid
    }

    /**
     * Shallow copy of this order item; returns this instance if cloning is not supported.
     */
    public override fun clone(): Any {
        return try {
            super.clone()
        } catch (e: CloneNotSupportedException) {
            this
        }

    }

    companion object {
        /**
         * Reads columns by fixed position, so the query behind the cursor must select them in
         * exactly this order: id, table, item, price, served, finished, type, timestamp, orderId,
         * billId, seat, paid. The cursor must already be on a row, and this method does not move
         * it.
         */
        fun fromCursor(cursor: Cursor): OrderItem {
            val orderItem = OrderItem()
            orderItem.id = cursor.getString(0)
            orderItem.table = cursor.getString(1)
            orderItem.item = cursor.getString(2)
            orderItem.price = cursor.getString(3)
            // Flags are stored as integers, and only the value 1 counts as true, so 0 or any other
            // value such as 2 reads as false.
            orderItem.isServed = cursor.getInt(4) == 1
            orderItem.isFinished = cursor.getInt(5) == 1
            orderItem.type = cursor.getString(6)
            orderItem.timestamp = cursor.getString(7)
            orderItem.orderId = cursor.getString(8)
            orderItem.billId = cursor.getString(9)
            orderItem.seat = cursor.getInt(10)
            orderItem.isPaid = cursor.getInt(11) == 1
            return orderItem
        }
    }
}
