/*
 * Holds one menu entry's id, name, price and type as strings, serializable and cloneable, with
 * identity defined by the name alone.
 */
package com.brimetia.waiterapp.DTO

import java.io.Serializable

class MenuItem : Serializable, Cloneable {
    var id: String? = null
    var item: String? = null
    var price: String? = null
    var type: String? = null

    constructor(item: String) {
        this.item = item
    }

    constructor(id: String, item: String) {
        this.id = id
        this.item = item
    }

    constructor(id: String, item: String, price: String) {
        this.id = id
        this.item = item
        this.price = price
    }

    constructor(id: String, item: String, price: String, type: String) {
        this.id = id
        this.item = item
        this.price = price
        this.type = type
    }

    /**
     * Makes a shallow copy through Object.clone; if cloning fails, the same instance is returned.
     */
    public override fun clone(): Any {
        return try {
            super.clone()
        } catch (e: CloneNotSupportedException) {
            this
        }

    }

    /**
     * Only item is compared, so entries with different id or price but the same name are equal,
     * and two entries with null names are equal too.
     */
    override fun equals(o: Any?): Boolean {
        if (o !is MenuItem) {
            return false
        }
        return this.item == o.item
    }

    /**
     * Hashes only item to match equals; a null item gives 0.
     */
    override fun hashCode(): Int {
        return item?.hashCode() ?: 0
    }
}
