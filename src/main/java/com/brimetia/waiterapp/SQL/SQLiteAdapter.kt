/*
 * Wraps one SQLite database with a method per table operation over bills, orders, order items, an
 * order_item_statistics table with the same columns, menu items, menu types, sidenotes and the
 * table linking sidenotes to order items. openToRead or openToWrite must run first, because every
 * method uses the shared sqLiteDatabase field through !!. Menu items and types are matched by
 * their text, and order rows copy the item name and category by value, so a rename needs separate
 * calls for menu_item, order_item and order_item_statistics. Flags are stored as 0 or 1. Callers
 * close the Cursors they get back, while scalar getters close their own.
 */
package com.brimetia.waiterapp.SQL

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import com.brimetia.waiterapp.Billing.BillingType
import com.brimetia.waiterapp.DTO.MenuSidenote
import java.util.UUID

class SQLiteAdapter(private val context: Context) {

    /**
     * Both fields stay null until openToRead or openToWrite assigns them. Every other method
     * dereferences sqLiteDatabase with !!, so calling any of them first throws
     * NullPointerException.
     */
    private var sqLiteHelper: SQLiteHelper? = null
    /**
     * This is the single connection that every query, insert, update and delete goes through.
     * forceClose closes it but leaves the field set, so a later call reaches a closed database
     * until one of the open methods runs again.
     */
    private var sqLiteDatabase: SQLiteDatabase? = null
    /**
     * Adds one bill row. paidAmount is stored as text, so any arithmetic on it happens after
     * reading it back, as with the other price columns in this class.
     */
    fun insert_bill(id: String?, paidAmount: String, billType: BillingType, billName: String) {
        val values = ContentValues()
        // A null id gets a new random UUID string. A given id is stored unchanged, so a caller can
        // create a row under an id it already holds and refer to it before reading anything back.
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("paid_amount", paidAmount)
        // The enum constant's name is what gets stored, so renaming a BillingType constant changes
        // the text written for new bills.
        values.put("bill_type", billType.name)
        values.put("name", billName)
        // SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing, and
        // that value is not passed on to the caller.
        sqLiteDatabase!!.insert("bill", null, values)
    }

    /**
     * Adds a menu item whose type holds a menu_type's text, not its _id. Other methods find menu
     * items by the _item text, so that name acts as the lookup key.
     */
    fun insert_menu_item(id: String?, item: String, price: String, type: String) {
        val values = ContentValues()
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("_item", item)
        values.put("price", price)
        values.put("type", type)
        sqLiteDatabase!!.insert("menu_item", null, values)
    }

    fun insert_menu_type(id: String?, type: String) {
        val values = ContentValues()
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("type", type)
        sqLiteDatabase!!.insert("menu_type", null, values)
    }

    /**
     * A sidenote points at its menu item by menu_item_id, the menu item's _id. Order items, by
     * contrast, store the item's name.
     */
    fun insert_menu_sidenote(id: String?, sidenote: String, menuItemId: String) {
        val values = ContentValues()
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("sidenote", sidenote)
        values.put("menu_item_id", menuItemId)
        sqLiteDatabase!!.insert("menu_sidenote", null, values)
    }

    /**
     * Adds one link row between a sidenote and an order item. One order item can carry several
     * sidenotes, and one sidenote can be used by many order items.
     */
    fun insert_menu_sidenote_order_item(id: String?, sidenoteId: String, orderItemId: String) {
        val values = ContentValues()
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("sidenote_id", sidenoteId)
        values.put("order_item_id", orderItemId)
        sqLiteDatabase!!.insert("menu_sidenote_order_item", null, values)
    }

    /**
     * Adds an order item that copies the item name, price and category as text at the time of
     * ordering. served, finished and paid are expected as 0 or 1 so that the boolean getters read
     * them back correctly.
     */
    fun insert_order_item(
        id: String?, table: String, item: String, price: String, served: Int, finished: Int, category: String,
        timestamp: String, order: String, seat: Int, paid: Int
    ) {
        val values = ContentValues()
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("_table", table)
        values.put("_item", item)
        values.put("price", price)
        values.put("served", served)
        values.put("finished", finished)
        values.put("category", category)
        values.put("timestamp", timestamp)
        values.put("order_id", order)
        // A new item belongs to no bill. update_bill_order_item sets bill_id later.
        values.putNull("bill_id")
        values.put("seat", seat)
        values.put("paid", paid)
        sqLiteDatabase!!.insert("order_item", null, values)
    }

    /**
     * Writes the same fields as insert_order_item, but into order_item_statistics. Passing the
     * same id to both methods lets the per-id *_statistics updaters reach the copy of that item.
     */
    fun insert_order_item_statistics(
        id: String?, table: String, item: String, price: String, served: Int, finished: Int, category: String,
        timestamp: String, order: String, seat: Int, paid: Int
    ) {
        val values = ContentValues()
        val uid = if (id == null) UUID.randomUUID().toString() else id
        values.put("_id", uid)
        values.put("_table", table)
        values.put("_item", item)
        values.put("price", price)
        values.put("served", served)
        values.put("finished", finished)
        values.put("category", category)
        values.put("timestamp", timestamp)
        values.put("order_id", order)
        values.putNull("bill_id")
        values.put("seat", seat)
        values.put("paid", paid)
        sqLiteDatabase!!.insert("order_item_statistics", null, values)
    }

    /**
     * Has the same effect as remove_order: it deletes the _order row with this _id.
     */
    fun remove_by_order_id_order(id: String) {
        sqLiteDatabase!!.delete("_order", "_id=?", arrayOf(id))
    }

    /**
     * The subquery finds link rows through order_item.order_id. This must therefore run before
     * remove_by_order_id_order_item, because once those items are gone the subquery matches
     * nothing and their link rows stay behind.
     */
    fun remove_by_order_id_sidenotes(orderId: String): Long {
        val select_sidenote_order_item_ids =
            "(SELECT msoi._id" +
                    " FROM menu_sidenote_order_item msoi" +
                    " INNER JOIN order_item oi" +
                    " ON oi._id=msoi.order_item_id" +
                    " WHERE oi.order_id=?)"
        // Returns how many link rows were deleted, widened to Long. For example, two items of the
        // order with three sidenotes between them give 3.
        return sqLiteDatabase!!.delete(
            "menu_sidenote_order_item",
            "_id IN " + select_sidenote_order_item_ids,
            arrayOf(orderId)
        ).toLong()
    }

    /**
     * Matches by item name, so every statistics row for that menu item goes, whichever order or
     * table it came from. The return value is the deleted row count.
     */
    fun remove_by_menu_item_statistics(menuItem: String): Long {
        return sqLiteDatabase!!.delete("order_item_statistics", "_item=?", arrayOf(menuItem)).toLong()
    }

    fun remove_by_menu_item_order_item(menuItem: String): Long {
        return sqLiteDatabase!!.delete("order_item", "_item=?", arrayOf(menuItem)).toLong()
    }

    /**
     * In order_item the category column holds the menu type's text, so this deletes every ordered
     * item of that type.
     */
    fun remove_by_menu_type_order_item(menuType: String): Long {
        return sqLiteDatabase!!.delete("order_item", "category=?", arrayOf(menuType)).toLong()
    }

    fun remove_by_menu_type_statistics(menuType: String): Long {
        return sqLiteDatabase!!.delete("order_item_statistics", "category=?", arrayOf(menuType)).toLong()
    }

    /**
     * Deletes every item at the table, finished or not. Their sidenote link rows are not part of
     * this delete.
     */
    fun remove_by_table_order_item(table: String) {
        sqLiteDatabase!!.delete("order_item", "_table=?", arrayOf(table))
    }

    fun remove_by_table_order_item_statistics(table: String) {
        sqLiteDatabase!!.delete("order_item_statistics", "_table=?", arrayOf(table))
    }

    /**
     * Deletes the order's items only. Link rows to sidenotes must be removed beforehand with
     * remove_by_order_id_sidenotes, and the _order row is removed separately with remove_order.
     */
    fun remove_by_order_id_order_item(orderId: String) {
        sqLiteDatabase!!.delete("order_item", "order_id=?", arrayOf(orderId))
    }

    fun remove_bill(id: String) {
        sqLiteDatabase!!.delete("bill", "_id=?", arrayOf(id))
    }

    /**
     * Matches by name, so every menu_item row with that _item text is removed.
     */
    fun remove_menu_item(item: String) {
        sqLiteDatabase!!.delete("menu_item", "_item=?", arrayOf(item))
    }

    /**
     * Both the text and the owning menu item's _id must match, because the same sidenote text can
     * exist under several menu items.
     */
    fun remove_sidenote_menu_item(sidenote: String, menuItemId: String) {
        sqLiteDatabase!!.delete(
            "menu_sidenote",
            "sidenote=? and menu_item_id=?",
            arrayOf(sidenote, menuItemId)
        )
    }

    /**
     * Removes one sidenote from one order item. It leaves the sidenote itself in menu_sidenote.
     */
    fun remove_menu_sidenote_order_item(sidenoteId: String, orderItemId: String) {
        sqLiteDatabase!!.delete(
            "menu_sidenote_order_item",
            "sidenote_id=? and order_item_id=?",
            arrayOf(sidenoteId, orderItemId)
        )
    }

    /**
     * Deletes by type text. Menu items of that type are removed separately with
     * delete_all_menu_item_type or remove_all_menu_item_of_menu_type.
     */
    fun remove_menu_type(type: String) {
        sqLiteDatabase!!.delete("menu_type", "type=?", arrayOf(type))
    }

    fun remove_order_item(id: String) {
        sqLiteDatabase!!.delete("order_item", "_id=?", arrayOf(id))
    }

    fun remove_order_item_statistics(id: String) {
        sqLiteDatabase!!.delete("order_item_statistics", "_id=?", arrayOf(id))
    }

    fun remove_order(id: String) {
        sqLiteDatabase!!.delete("_order", "_id=?", arrayOf(id))
    }

    /**
     * A null where clause makes SQLiteDatabase.delete remove every row of the table. The
     * delete_all_* methods without arguments below work the same way.
     */
    fun delete_all_bill() {
        sqLiteDatabase!!.delete("bill", null, null)
    }

    fun delete_all_menu_item() {
        sqLiteDatabase!!.delete("menu_item", null, null)
    }

    fun delete_all_menu_type() {
        sqLiteDatabase!!.delete("menu_type", null, null)
    }

    fun delete_all_order_item() {
        sqLiteDatabase!!.delete("order_item", null, null)
    }

    fun delete_all_menu_sidenote_order_items() {
        sqLiteDatabase!!.delete("menu_sidenote_order_item", null, null)
    }

    fun delete_all_order_item_statistics() {
        sqLiteDatabase!!.delete("order_item_statistics", null, null)
    }

    fun delete_all_order() {
        sqLiteDatabase!!.delete("_order", null, null)
    }

    /**
     * Returns how many menu items of that type were deleted. For example, 0 means the type had no
     * items.
     */
    fun delete_all_menu_item_type(type: String): Int {
        return sqLiteDatabase!!.delete("menu_item", "type=?", arrayOf(type))
    }

    /**
     * Takes the menu item's _id, not its name, and returns the number of sidenotes deleted.
     */
    fun delete_all_menu_sidenote_item(menuItemId: String): Int {
        return sqLiteDatabase!!.delete("menu_sidenote", "menu_item_id=?", arrayOf(menuItemId))
    }

    /**
     * Only rows whose finished equals 1 match, so an item is kept unless
     * update_finished_order_item has set it to true.
     */
    fun delete_all_finished_order_item() {
        sqLiteDatabase!!.delete("order_item", "finished=1", null)
    }

    /**
     * The seat is bound as a string argument. The caller owns the returned cursor and must close
     * it. Rows come sorted by item name.
     */
    fun queue_all_seating_order_item(seat: String): Cursor {
        val select_all_order_item = "SELECT * FROM order_item" +
                " WHERE seat=? ORDER BY _item ASC"
        return sqLiteDatabase!!.rawQuery(select_all_order_item, arrayOf(seat))
    }

    /**
     * SELECT * over the join returns the menu_sidenote columns first, then the menu_item columns.
     * Both tables have an _id column, so reading by column name is ambiguous and reading by
     * position is not.
     */
    fun queue_all_menu_sidenote_menu_item(menuItem: String): Cursor {
        val selectAllMenuSidenote = "SELECT * FROM menu_sidenote ms" +
                " INNER JOIN menu_item mi" +
                " ON ms.menu_item_id=mi._id" +
                " WHERE mi._item=?"
        return sqLiteDatabase!!.rawQuery(selectAllMenuSidenote, arrayOf(menuItem))
    }

    /**
     * The projection fixes the column order as _id, paid_amount, bill_type, name, so callers can
     * read by index. No ordering is requested.
     */
    fun queue_all_bill(): Cursor {
        return sqLiteDatabase!!.query(
            "bill",
            arrayOf("_id", "paid_amount", "bill_type", "name"),
            null,
            null,
            null,
            null,
            null
        )
    }

    fun queue_all_menu_item(): Cursor {
        return sqLiteDatabase!!.query(
            "menu_item",
            arrayOf("_id", "_item", "price", "type"),
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Returns every menu item whose type text matches. The caller closes the cursor.
     */
    fun queue_all_menu_item_type(type: String): Cursor {
        val select_all_menu_item = "SELECT * FROM menu_item WHERE type=?"
        return sqLiteDatabase!!.rawQuery(select_all_menu_item, arrayOf(type))
    }

    fun queue_all_menu_sidenote(): Cursor {
        return sqLiteDatabase!!.query(
            "menu_sidenote",
            arrayOf("_id", "sidenote", "menu_item_id"),
            null,
            null,
            null,
            null,
            null
        )
    }

    fun queue_all_menu_type(): Cursor {
        return sqLiteDatabase!!.query("menu_type", arrayOf("_id", "type"), null, null, null, null, null)
    }

    /**
     * Selects all twelve order_item columns in a fixed order, sorted by item name, across every
     * table and order.
     */
    fun queue_all_order_item(): Cursor {
        return sqLiteDatabase!!.query(
            "order_item",
            arrayOf(
                "_id",
                "_table",
                "_item",
                "price",
                "served",
                "finished",
                "category",
                "timestamp",
                "order_id",
                "bill_id",
                "seat",
                "paid"
            ),
            null,
            null,
            null,
            null,
            "_item ASC"
        )
    }

    fun queue_all_order_item_statistics(): Cursor {
        return sqLiteDatabase!!.query(
            "order_item_statistics",
            arrayOf(
                "_id",
                "_table",
                "_item",
                "price",
                "served",
                "finished",
                "category",
                "timestamp",
                "order_id",
                "bill_id",
                "seat",
                "paid"
            ),
            null,
            null,
            null,
            null,
            "_item ASC"
        )
    }

    /**
     * Returns every order with its people count. The caller closes the cursor.
     */
    fun queue_all_order(): Cursor {
        return sqLiteDatabase!!.query("_order", arrayOf("_id", "people"), null, null, null, null, null)
    }

    /**
     * Unlike the queue_* methods, this reads the whole cursor into a list and closes it itself.
     * With no matching links it returns an empty list, not null.
     */
    fun get_sidenotes_order_item(orderItemId: String): ArrayList<MenuSidenote> {
        val sidenotes = ArrayList<MenuSidenote>()
        val select_sidenote_order_item = "SELECT * FROM menu_sidenote ms" +
                " INNER JOIN menu_sidenote_order_item msoi" +
                " ON ms._id=msoi.sidenote_id" +
                " WHERE msoi.order_item_id=?" + " ORDER BY ms.sidenote ASC"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_sidenote_order_item, arrayOf(orderItemId))
        if (cursor.moveToFirst()) {
            do {
                // Positions 0 to 2 are the first three columns of the join, which come from
                // menu_sidenote because it is named first. They are read as its id, text and menu
                // item id.
                val menu_sidenote_id = cursor.getString(0)
                val menu_sidenote = cursor.getString(1)
                val menu_item_id = cursor.getString(2)
                sidenotes.add(MenuSidenote(menu_sidenote_id, menu_sidenote, menu_item_id))
            } while (cursor.moveToNext())
        }
        cursor.close()
        return sidenotes
    }

    /**
     * The subquery collects the bill_id of every item in the order. IN returns each bill once even
     * when several items share it, and items whose bill_id is null match no bill.
     */
    fun get_bills_from_order_id(orderId: String): Cursor {
        val select_bills_order = "SELECT * FROM bill" +
                " WHERE _id" +
                " IN (SELECT bill_id" +
                " FROM order_item" +
                " WHERE order_id" +
                "=?)"
        return sqLiteDatabase!!.rawQuery(select_bills_order, arrayOf(orderId))
    }

    /**
     * Returns a cursor over the bill with this id. It is empty when none exists.
     */
    fun get_bill(id: String): Cursor {
        val select_bill = "SELECT * FROM bill" +
                " WHERE _id" +
                "=?"
        return sqLiteDatabase!!.rawQuery(select_bill, arrayOf(id))
    }

    /**
     * Looks the menu item up by name, not by _id.
     */
    fun get_menu_item(item: String): Cursor {
        val select_menu_item = "SELECT * FROM menu_item" +
                " WHERE _item" +
                "=?"
        return sqLiteDatabase!!.rawQuery(select_menu_item, arrayOf(item))
    }

    fun get_menu_type(type: String): Cursor {
        val select_menu_type = "SELECT * FROM menu_type" +
                " WHERE type" +
                "=?"
        return sqLiteDatabase!!.rawQuery(select_menu_type, arrayOf(type))
    }

    fun get_order_item_statistics(id: String): Cursor {
        val select_order_item_statistics = "SELECT * FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        return sqLiteDatabase!!.rawQuery(select_order_item_statistics, arrayOf(id))
    }

    fun get_order(id: String): Cursor {
        val select_order = "SELECT * FROM _order" +
                " WHERE _id" +
                "=?"
        return sqLiteDatabase!!.rawQuery(select_order, arrayOf(id))
    }

    /**
     * Returns null, not an empty list, when the seat has no items in this order, so callers must
     * check for null.
     */
    fun get_order_items_by_seat(seat: Int, orderId: String): ArrayList<String>? {
        val selectOrderItems = "SELECT _item FROM order_item" +
                " WHERE seat=" + seat + " and order_id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(selectOrderItems, arrayOf(orderId))
        val items = ArrayList<String>()
        if (cursor.moveToFirst()) {
            do {
                items.add(cursor.getString(0))
            } while (cursor.moveToNext())
            cursor.close()
            return items
        }
        cursor.close()
        return null
    }

    fun get_order_items_by_orderId(orderId: String): Cursor {
        val selectOrderItems = "SELECT * " +
                " FROM order_item" +
                " WHERE order_id" +
                "=?"
        return sqLiteDatabase!!.rawQuery(selectOrderItems, arrayOf(orderId))
    }

    fun get_field_from_id_bill(id: String, field: String): String? {
        // The column name cannot be bound as an argument, only the id is
        val select_bills_order = "SELECT " + field +
                " FROM bill" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_bills_order, arrayOf(id))
        // Returns the first column of the first matching row as text, or null when no bill has
        // that id.
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    /**
     * Behaves like get_field_from_id_bill with the paid_amount column.
     */
    fun get_paidamount_bill(id: String): String? {
        val select_paidamount_bill = "SELECT paid_amount" +
                " FROM bill" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_paidamount_bill, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_name_bill(id: String): String? {
        val select_name_bill = "SELECT name" +
                " FROM bill" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_name_bill, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    /**
     * This getter and the ones that follow for order_item share one shape: they read one column of
     * the row with this _id and close the cursor on both paths. Text getters return null when the
     * id is not found.
     */
    fun get_item_order_item(id: String): String? {
        val select_item_order_item = "SELECT _item" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_item_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_table_order_item(id: String): String? {
        val select_table_order_item = "SELECT _table" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_table_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_price_order_item(id: String): String? {
        val select_price_order_item = "SELECT price" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_price_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_category_order_item(id: String): String? {
        val select_category_order_item = "SELECT category" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_category_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    /**
     * Returns true only when the stored value is 1. A missing row, a 0 or any other number gives
     * false.
     */
    fun get_finished_order_item(id: String): Boolean {
        val select_finished_order_item = "SELECT finished" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_finished_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return intToBoolean(temp)
        }
        cursor.close()
        return false
    }

    fun get_served_order_item(id: String): Boolean {
        val select_served_order_item = "SELECT served" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_served_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return intToBoolean(temp)
        }
        cursor.close()
        return false
    }

    /**
     * Returns null both for an unknown id and for an item that has no bill yet, so a null result
     * alone does not show that the item exists.
     */
    fun get_billid_order_item(id: String): String? {
        val select_billid_order_item = "SELECT bill_id" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_billid_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_orderid_order_item(id: String): String? {
        val select_orderid_order_item = "SELECT order_id" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_orderid_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    /**
     * A missing row gives seat 1, the same value reset_seating_order_item writes, so an unknown id
     * looks like an item at the first seat.
     */
    fun get_seat_order_item(id: String): Int {
        val select_seat_order_item = "SELECT seat" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_seat_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return 1
    }

    fun get_paid_order_item(id: String): Boolean {
        val select_paid_order_item = "SELECT paid" +
                " FROM order_item" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_paid_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return intToBoolean(temp)
        }
        cursor.close()
        return false
    }

    /**
     * The getters from here on mirror the order_item getters against order_item_statistics, with
     * the same null, false and 1 defaults for a missing row.
     */
    fun get_item_order_item_statistics(id: String): String? {
        val select_item_order_item = "SELECT _item" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_item_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_table_order_item_statistics(id: String): String? {
        val select_table_order_item = "SELECT _table" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_table_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_price_order_item_statistics(id: String): String? {
        val select_price_order_item = "SELECT price" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_price_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_category_order_item_statistics(id: String): String? {
        val select_category_order_item = "SELECT category" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_category_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_finished_order_item_statistics(id: String): Boolean {
        val select_finished_order_item = "SELECT finished" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_finished_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return intToBoolean(temp)
        }
        cursor.close()
        return false
    }

    fun get_served_order_item_statistics(id: String): Boolean {
        val select_served_order_item = "SELECT served" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_served_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return intToBoolean(temp)
        }
        cursor.close()
        return false
    }

    fun get_billid_order_item_statistics(id: String): String? {
        val select_billid_order_item = "SELECT bill_id" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_billid_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_orderid_order_item_statistics(id: String): String? {
        val select_orderid_order_item = "SELECT order_id" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_orderid_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_seat_order_item_statistics(id: String): Int {
        val select_seat_order_item = "SELECT seat" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_seat_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return 1
    }

    fun get_paid_order_item_statistics(id: String): Boolean {
        val select_paid_order_item = "SELECT paid" +
                " FROM order_item_statistics" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_paid_order_item, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return intToBoolean(temp)
        }
        cursor.close()
        return false
    }

    /**
     * Returns its own argument when such a type exists and null otherwise, so callers use it as an
     * existence check.
     */
    fun get_type_menu_type(type: String): String? {
        val select_type_menu_type = "SELECT type" +
                " FROM menu_type" +
                " WHERE type" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_type_menu_type, arrayOf(type))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    /**
     * A missing order reads as 1 person, not 0.
     */
    fun get_people_order(id: String): Int {
        val select_people_order = "SELECT people" +
                " FROM _order" +
                " WHERE _id" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_people_order, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return 1
    }

    /**
     * Returns the name when a menu item with it exists, otherwise null.
     */
    fun get_item_menu_item(item: String): String? {
        val select_item_menu_item = "SELECT _item" +
                " FROM menu_item" +
                " WHERE _item" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_item_menu_item, arrayOf(item))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_price_menu_item(item: String): String? {
        val select_price_menu_item = "SELECT price" +
                " FROM menu_item" +
                " WHERE _item" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_price_menu_item, arrayOf(item))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun get_type_menu_item(item: String): String? {
        val select_type_menu_item = "SELECT type" +
                " FROM menu_item" +
                " WHERE _item" +
                "=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_type_menu_item, arrayOf(item))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    fun update_menu_type(type: String) {
        val values = ContentValues()
        values.put("type", type)
        sqLiteDatabase!!.update("menu_type", values, "type=?", arrayOf(type))
    }

    /**
     * Renames and reprices every statistics row that carries the old item name. It has the same
     * effect as update_changed_menu_item_order_item_statistics.
     */
    fun update_changed_menu_item_statistics(oldMenuItem: String, newMenuItem: String, price: String) {
        val values = ContentValues()
        values.put("price", price)
        values.put("_item", newMenuItem)
        sqLiteDatabase!!.update("order_item_statistics", values, "_item=?", arrayOf(oldMenuItem))
    }

    /**
     * Moves statistics rows from the old category text to the new one. It has the same effect as
     * update_changed_menu_type_order_item_statistics.
     */
    fun update_changed_menu_type_statistics(oldMenuType: String, newMenuType: String) {
        val values = ContentValues()
        values.put("category", newMenuType)
        sqLiteDatabase!!.update("order_item_statistics", values, "category=?", arrayOf(oldMenuType))
    }

    /**
     * ContentValues.put with a null String stores SQL NULL, so passing null detaches the item from
     * its bill.
     */
    fun update_bill_order_item(id: String, billId: String?) {
        val values = ContentValues()
        values.put("bill_id", billId)
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    /**
     * Stores the flag as 1 or 0 so that intToBoolean reads true back only for 1.
     */
    fun update_served_order_item(id: String, served: Boolean) {
        val values = ContentValues()
        values.put("served", booleanToInt(served))
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    fun update_table_order_item(id: String, table: String) {
        val values = ContentValues()
        values.put("_table", table)
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    fun update_finished_order_item(id: String, finished: Boolean) {
        val values = ContentValues()
        values.put("finished", booleanToInt(finished))
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    fun update_paid_order_item(id: String, paid: Boolean) {
        val values = ContentValues()
        values.put("paid", booleanToInt(paid))
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    /**
     * Sets the flag on every item of the order in one statement, for example when the whole order
     * is closed.
     */
    fun update_finished_order_item_by_order_id(orderId: String, finished: Boolean) {
        val values = ContentValues()
        values.put("finished", booleanToInt(finished))
        sqLiteDatabase!!.update("order_item", values, "order_id=?", arrayOf(orderId))
    }

    fun update_orderid_order_item(id: String, orderId: String) {
        val values = ContentValues()
        values.put("order_id", orderId)
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    fun update_seat_order_item(id: String, seat: Int) {
        val values = ContentValues()
        values.put("seat", seat)
        sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(id))
    }

    fun update_bill_order_item_statistics(id: String, billId: String?) {
        val values = ContentValues()
        values.put("bill_id", billId)
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_served_order_item_statistics(id: String, served: Boolean) {
        val values = ContentValues()
        values.put("served", booleanToInt(served))
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_table_order_item_statistics(id: String, table: String) {
        val values = ContentValues()
        values.put("_table", table)
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_finished_order_item_statistics(id: String, finished: Boolean) {
        val values = ContentValues()
        values.put("finished", booleanToInt(finished))
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_paid_order_item_statistics(id: String, paid: Boolean) {
        val values = ContentValues()
        values.put("paid", booleanToInt(paid))
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_finished_order_item_statistics_by_order_id(orderId: String, finished: Boolean) {
        val values = ContentValues()
        values.put("finished", booleanToInt(finished))
        sqLiteDatabase!!.update("order_item_statistics", values, "order_id=?", arrayOf(orderId))
    }

    /**
     * Returns the number of updated rows. 0 means no item has that id, and 1 means the item was
     * found.
     */
    fun update_paid_order_item_by_item_id(itemId: String, paid: Boolean): Long {
        val values = ContentValues()
        values.put("paid", booleanToInt(paid))
        return sqLiteDatabase!!.update("order_item", values, "_id=?", arrayOf(itemId)).toLong()
    }

    fun update_orderid_order_item_statistics(id: String, orderId: String) {
        val values = ContentValues()
        values.put("order_id", orderId)
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_seat_order_item_statistics(id: String, seat: Int) {
        val values = ContentValues()
        values.put("seat", seat)
        sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(id))
    }

    fun update_paidamount_bill(id: String, paidAmount: String) {
        val values = ContentValues()
        values.put("paid_amount", paidAmount)
        sqLiteDatabase!!.update("bill", values, "_id=?", arrayOf(id))
    }

    fun update_name_bill(id: String, name: String) {
        val values = ContentValues()
        values.put("name", name)
        sqLiteDatabase!!.update("bill", values, "_id=?", arrayOf(id))
    }

    /**
     * Renames the menu_type row only. Menu items and order rows keep the old type text until
     * update_changed_menu_type_menu_item and the order-item variants are called with the same
     * pair.
     */
    fun update_type_menu_type(type: String, newType: String) {
        val values = ContentValues()
        values.put("type", newType)
        sqLiteDatabase!!.update("menu_type", values, "type=?", arrayOf(type))
    }

    fun update_people_order(id: String, people: Int) {
        val values = ContentValues()
        values.put("people", people)
        sqLiteDatabase!!.update("_order", values, "_id=?", arrayOf(id))
    }

    /**
     * Renames only the menu_item row. Order rows keep the old name because they store it by value.
     */
    fun update_item_menu_item(item: String, newItem: String) {
        val values = ContentValues()
        values.put("_item", newItem)
        sqLiteDatabase!!.update("menu_item", values, "_item=?", arrayOf(item))
    }

    fun update_price_menu_item(item: String, price: String) {
        val values = ContentValues()
        values.put("price", price)
        sqLiteDatabase!!.update("menu_item", values, "_item=?", arrayOf(item))
    }

    fun update_type_menu_item(item: String, type: String) {
        val values = ContentValues()
        values.put("type", type)
        sqLiteDatabase!!.update("menu_item", values, "_item=?", arrayOf(item))
    }

    /**
     * Reads one item's price text and parses it. A null price or a missing row gives 0.0.
     */
    fun get_total_price_order_item(id: String): Double {
        val select_item_price = "SELECT price FROM order_item" +
                " WHERE _id=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_item_price, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp?.toDouble() ?: 0.0
        }
        cursor.close()
        return 0.0
    }

    /**
     * Renames and reprices the menu item. To keep earlier orders matching the new name, the same
     * old and new values go to update_changed_menu_item_order_item and
     * update_changed_menu_item_order_item_statistics.
     */
    fun update_changed_menu_item(oldMenuItem: String, newMenuItem: String, price: String) {
        val values = ContentValues()
        values.put("price", price)
        values.put("_item", newMenuItem)
        sqLiteDatabase!!.update("menu_item", values, "_item=?", arrayOf(oldMenuItem))
    }

    /**
     * Renames the one sidenote of this menu item that has the old text.
     */
    fun update_changed_menu_sidenote(oldSidenote: String, sidenote: String, menuItemId: String) {
        val values = ContentValues()
        values.put("sidenote", sidenote)
        sqLiteDatabase!!.update(
            "menu_sidenote",
            values,
            "sidenote=? and menu_item_id=?",
            arrayOf(oldSidenote, menuItemId)
        )
    }

    /**
     * Has the same effect as update_type_menu_type, with old and new type text.
     */
    fun update_changed_menu_type(oldMenuType: String, newMenuType: String) {
        val values = ContentValues()
        values.put("type", newMenuType)
        sqLiteDatabase!!.update("menu_type", values, "type=?", arrayOf(oldMenuType))
    }

    /**
     * The seat is an Int written into the clause as digits. For example, seat 2 gives "seat=2 and
     * order_id=?" with orderId bound.
     */
    fun remove_order_item_by_seat(seat: Int, orderId: String) {
        sqLiteDatabase!!.delete("order_item", "seat=" + seat + " and order_id=?", arrayOf(orderId))
    }

    /**
     * Here the seat goes in as a quoted literal. For example, seat 2 gives "seat='2' and
     * order_id=?", so how it compares depends on the seat column's type affinity.
     */
    fun remove_order_item_statistics_by_seat(seat: Int, orderId: String) {
        sqLiteDatabase!!.delete(
            "order_item_statistics",
            "seat='" + seat + "' and order_id=?",
            arrayOf(orderId)
        )
    }

    /**
     * The subquery reads order_item, so this has to run before remove_order_item_by_seat for the
     * same seat and order. Otherwise the items are already gone and their link rows are never
     * matched.
     */
    fun remove_order_item_sidenotes_by_seat(seat: Int, orderId: String) {
        val sql = (
                "DELETE FROM menu_sidenote_order_item WHERE " +
                        "order_item_id IN " +
                        "(SELECT _id" +
                        " FROM order_item" +
                        " WHERE order_id=?" +
                        " AND seat=" + seat + ")"
                )
        // execSQL binds orderId to the single ? and, unlike delete, returns no row count.
        sqLiteDatabase!!.execSQL(sql, arrayOf(orderId))
    }

    /**
     * Brings order_item rows in line with a renamed or repriced menu item, including items already
     * ordered at the old price.
     */
    fun update_changed_menu_item_order_item(oldMenuItem: String, newMenuItem: String, price: String) {
        val values = ContentValues()
        values.put("price", price)
        values.put("_item", newMenuItem)
        sqLiteDatabase!!.update("order_item", values, "_item=?", arrayOf(oldMenuItem))
    }

    /**
     * Moves ordered items from the old category text to the new one.
     */
    fun update_changed_menu_type_order_item(oldMenuType: String, newMenuType: String) {
        val values = ContentValues()
        values.put("category", newMenuType)
        sqLiteDatabase!!.update("order_item", values, "category=?", arrayOf(oldMenuType))
    }

    /**
     * Moves every menu item of the old type to the new type. It pairs with
     * update_changed_menu_type so that items keep pointing at an existing type.
     */
    fun update_changed_menu_type_menu_item(prev: String, type: String) {
        val values = ContentValues()
        values.put("type", type)
        sqLiteDatabase!!.update("menu_item", values, "type=?", arrayOf(prev))
    }

    /**
     * Gives the statistics rows the new category text in place of the old one.
     */
    fun update_changed_menu_type_order_item_statistics(oldMenuType: String, newMenuType: String) {
        val values = ContentValues()
        values.put("category", newMenuType)
        sqLiteDatabase!!.update("order_item_statistics", values, "category=?", arrayOf(oldMenuType))
    }

    fun update_changed_menu_item_order_item_statistics(oldMenuItem: String, newMenuItem: String, price: String) {
        val values = ContentValues()
        values.put("price", price)
        values.put("_item", newMenuItem)
        sqLiteDatabase!!.update("order_item_statistics", values, "_item=?", arrayOf(oldMenuItem))
    }

    /**
     * Takes the first row found at the table with finished 0. There is no ORDER BY, so if several
     * unfinished orders share the table, which one is returned is up to SQLite.
     */
    fun get_unfinished_order_id_order_item(table: String): String? {
        val select_orderid_order_item = "SELECT order_id FROM order_item" +
                " WHERE _table=? AND finished=0"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_orderid_order_item, arrayOf(table))
        if (cursor.moveToFirst()) {
            val temp = cursor.getString(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return null
    }

    /**
     * Reports whether any ordered item still uses this category, for example before the menu type
     * is deleted.
     */
    fun exists_by_menu_type_order_item(menuType: String): Boolean {
        val select_order_item = "SELECT * FROM order_item" +
                " WHERE category=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_order_item, arrayOf(menuType))
        if (cursor.moveToFirst()) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Reports whether any menu item still belongs to this type.
     */
    fun exists_by_menu_type_menu_item(menuType: String): Boolean {
        val select_menu_item = "SELECT * FROM menu_item" +
                " WHERE type=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_menu_item, arrayOf(menuType))
        if (cursor.moveToFirst()) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Reports whether any order item still carries this item name.
     */
    fun exists_by_menu_item_order_item(menuItem: String): Boolean {
        val select_order_item = "SELECT * FROM order_item" +
                " WHERE _item=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_order_item, arrayOf(menuItem))
        if (cursor.moveToFirst()) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Only unfinished items count, so a table whose items are all finished reads as free.
     */
    fun exists_menu_item_by_table(table: String): Boolean {
        val select_menu_item = "SELECT * FROM order_item" +
                " WHERE _table=? AND finished=0"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_menu_item, arrayOf(table))
        return if (cursor.moveToFirst()) {
            cursor.close()
            true
        } else {
            cursor.close()
            false
        }
    }

    /**
     * Moves every order item in every order back to seat 1.
     */
    fun reset_seating_order_item() {
        val values = ContentValues()
        values.put("seat", 1)
        sqLiteDatabase!!.update("order_item", values, null, null)
    }

    /**
     * Does the same as reset_seating_order_item for the statistics rows.
     */
    fun reset_seating_order_item_statistics() {
        val values = ContentValues()
        values.put("seat", 1)
        sqLiteDatabase!!.update("order_item_statistics", values, null, null)
    }

    fun update_menu_item(content: String, price: String, type: String) {
        val values = ContentValues()
        values.put("_item", content)
        values.put("price", price)
        values.put("type", type)
        sqLiteDatabase!!.update("menu_item", values, "_item=? and type=?", arrayOf(content, type))
    }

    fun update_menu_sidenote(sidenote: String, menuItemId: String) {
        val values = ContentValues()
        values.put("sidenote", sidenote)
        values.put("menu_item_id", menuItemId)
        sqLiteDatabase!!.update(
            "menu_sidenote",
            values,
            "sidenote=? and menu_item_id=?",
            arrayOf(sidenote, menuItemId)
        )
    }

    /**
     * Does the same delete as delete_all_menu_item_type but returns no count.
     */
    fun remove_all_menu_item_of_menu_type(menuType: String) {
        sqLiteDatabase!!.delete("menu_item", "type=?", arrayOf(menuType))
    }

    /**
     * Returns the number of statistics rows updated, 0 when the id is unknown.
     */
    fun update_paid_order_item_statistics_by_item_id(itemId: String, paid: Boolean): Long {
        val values = ContentValues()
        values.put("paid", booleanToInt(paid))
        return sqLiteDatabase!!.update("order_item_statistics", values, "_id=?", arrayOf(itemId)).toLong()
    }

    /**
     * Has the same effect as get_people_order, including the default of 1.
     */
    fun get_number_of_people_from_id_order(id: String): Int {
        val select_number_people = "SELECT people FROM _order" +
                " WHERE _id=?"
        val cursor: Cursor = sqLiteDatabase!!.rawQuery(select_number_people, arrayOf(id))
        if (cursor.moveToFirst()) {
            val temp = cursor.getInt(0)
            cursor.close()
            return temp
        }
        cursor.close()
        return 1
    }

    fun update_number_of_people_from_id_order(id: String, people: Int) {
        val values = ContentValues()
        values.put("people", people)
        sqLiteDatabase!!.update("_order", values, "_id=?", arrayOf(id))
    }

    /**
     * Unlike the other inserts, this one needs an id from the caller and never generates one.
     */
    fun insert_order(id: String, people: Int) {
        val values = ContentValues()
        values.put("_id", id)
        values.put("people", people)
        sqLiteDatabase!!.insert("_order", null, values)
    }

    /**
     * Creates or fetches the helper and takes its readable database. The helper also receives this
     * adapter as its last argument.
     */
    @Throws(SQLException::class)
    fun openToRead(): SQLiteAdapter {
        // getInstance is called on every open, with the name and version from the companion
        // object.
        sqLiteHelper = SQLiteHelper.getInstance(context, DATABASE_NAME, null, DATABASE_VERSION, this)
        sqLiteDatabase = sqLiteHelper!!.readableDatabase
        return this
    }

    /**
     * Does the same as openToRead, but takes the writable database that the insert, update and
     * delete methods need.
     */
    @Throws(SQLException::class)
    fun openToWrite(): SQLiteAdapter {
        sqLiteHelper = SQLiteHelper.getInstance(context, DATABASE_NAME, null, DATABASE_VERSION, this)
        sqLiteDatabase = sqLiteHelper!!.writableDatabase
        return this
    }

    fun close() {}
    /**
     * Empties bill, order_item, order_item_statistics, menu_item, menu_type and _order before
     * closing. menu_sidenote and menu_sidenote_order_item are not cleared here.
     */
    fun forceClose() {
        delete_all_bill()
        delete_all_order_item()
        delete_all_order_item_statistics()
        delete_all_menu_item()
        delete_all_menu_type()
        delete_all_order()
        // The database is closed before its helper. Afterwards the adapter needs openToRead or
        // openToWrite again before any other call.
        sqLiteDatabase!!.close()
        sqLiteHelper!!.close()
    }

    private fun booleanToInt(b: Boolean): Int {
        return if (b) 1 else 0
    }

    /**
     * Only 1 maps to true. For example, 0 gives false, and so does 2.
     */
    private fun intToBoolean(i: Int): Boolean {
        return i == 1
    }

    /**
     * DATABASE_NAME and DATABASE_VERSION are handed to SQLiteHelper.getInstance by both open
     * methods.
     */
    companion object {
        private const val DATABASE_NAME = "waiter_assist"
        private const val DATABASE_VERSION = 9
    }
}
