/*
 * Holds a bill's name, paid amount, billing type and assigned order item ids.
 */
package com.brimetia.waiterapp.Billing

class Bill(var id: String, var name: String, itemIds: ArrayList<String>, var paidAmount: Double, var billingType: BillingType) {

    var itemIds: ArrayList<String>? = itemIds

    fun addItemId(itemId: String) {
        itemIds!!.add(itemId)
    }
}
