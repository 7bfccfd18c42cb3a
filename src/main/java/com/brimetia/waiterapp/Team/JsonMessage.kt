/*
 * Holds a result string and a message payload with chainable setters, and uses Gson to parse JSON
 * into one Waiter or an array of them.
 */
package com.brimetia.waiterapp.Team

import com.google.gson.Gson

class JsonMessage {
    var result: String = ""
        private set
    private var data: String = ""

    companion object {
        fun messageToWaiter(data: String): Waiter {
            return Gson().fromJson(data, Waiter::class.java)
        }

        fun messageToWaiterArray(data: String): Array<Waiter> {
            return  Gson().fromJson(data, Array<Waiter>::class.java)
        }
    }

    fun setResult(result: String): JsonMessage {
        this.result = result
        return this
    }

    val message: String
        get() = data

    fun setMessage(message: String): JsonMessage {
        data = message
        return this
    }

    /**
     * Inner class, so every instance needs an outer JsonMessage; equality and hashCode use mail
     * alone, so list lookups match on the address.
     */
    inner class Waiter(mail: String) {
        // Mail is tag being used!
        var mail: String? = mail
        var name: String? = null
        var isInvited: Boolean = false
        var isActive: Boolean = false

        override fun equals(other: Any?): Boolean {
            if (other !is Waiter) {
                return false
            }

            return this.mail == other.mail
        }

        override fun hashCode(): Int {
            return mail?.hashCode() ?: 0
        }
    }
}
