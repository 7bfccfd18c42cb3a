/*
 * Holds a side note text with its own id and an optional menu item id; equality and hashing use
 * only the note text.
 */
package com.brimetia.waiterapp.DTO

import java.io.Serializable
import java.util.UUID

class MenuSidenote : Serializable, Cloneable {
    var id: String? = null
    var menuItemId: String? = null
    var sidenote: String? = null

    constructor(sidenote: String) {
        // A fresh random UUID becomes the id, so two notes made from the same text get different
        // ids yet still compare equal.
        this.id = UUID.randomUUID().toString()
        this.sidenote = sidenote
    }

    constructor(id: String, sidenote: String) {
        this.id = id
        this.sidenote = sidenote
    }

    constructor(id: String?, sidenote: String, menuItemId: String) {
        this.id = id
        this.sidenote = sidenote
        this.menuItemId = menuItemId
    }

    public
    /**
     * Makes a shallow copy; if cloning fails, the same instance is returned.
     */
    override fun clone(): Any {
        return try {
            super.clone()
        } catch (e: CloneNotSupportedException) {
            this
        }

    }

    override fun equals(o: Any?): Boolean {
        if (o !is MenuSidenote) {
            return false
        }
        return this.sidenote == o.sidenote
    }

    override fun hashCode(): Int {
        return sidenote?.hashCode() ?: 0
    }
}
