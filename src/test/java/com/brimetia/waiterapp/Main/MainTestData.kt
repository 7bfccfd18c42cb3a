/*
 * Test helpers that work on the app's SQLite store directly. One closes the helper instance held
 * in a static field and then clears that field. The other writes a one-item order for a table into
 * the order and statistics tables and can mark the item served.
 */
package com.brimetia.waiterapp.Main

import android.content.Context
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.SQL.SQLiteHelper
import java.util.UUID

/** SQLiteHelper keeps one instance for the whole JVM: each test starts on its own database. */
fun resetDatabaseHelper() {
    // The field is static, so both get and set take a null receiver.
    val field = SQLiteHelper::class.java.getDeclaredField("sqLiteHelper")
    field.isAccessible = true
    (field.get(null) as SQLiteHelper?)?.close()
    field.set(null, null)
}

/** An open order for [table] with one item, written as the Order screen writes it; returns the item id. */
fun addOrderItem(context: Context, table: String, served: Boolean): String {
    val db = SQLiteAdapter(context).openToWrite()
    val orderId = UUID.randomUUID().toString()
    val itemId = UUID.randomUUID().toString()
    val time = System.currentTimeMillis().toString()
    db.insert_order(orderId, 1)
    // The same itemId keys the item row and its statistics row.
    db.insert_order_item(itemId, table, "Beer", "2.50", 0, 0, "Drinks", time, orderId, 1, 0)
    db.insert_order_item_statistics(itemId, table, "Beer", "2.50", 0, 0, "Drinks", time, orderId, 1, 0)
    if (served) db.update_served_order_item(itemId, true)
    return itemId
}
