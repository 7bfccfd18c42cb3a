/*
 * Defines the SQLite schema for menu items, menu types, orders, order items, their statistics
 * copy, bills and side notes, and creates or migrates it through Android's SQLiteOpenHelper. The
 * companion holds the table and column names and the CREATE statements, and it hands out one
 * shared helper through getInstance. onCreate runs those statements on a fresh database. onUpgrade
 * instead alters an older database in place: it adds columns, renumbers bill names, backfills the
 * paid flag and rebuilds the side-note tables. It uses the two private lookups to test for a
 * column or table before changing it.
 */
package com.brimetia.waiterapp.SQL

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabase.CursorFactory
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

import com.brimetia.waiterapp.Billing.BillingType

/**
 * The constructor is private, so instances come only from getInstance; the version passed there is
 * what the framework compares against the stored database version to choose onCreate or onUpgrade.
 */
class SQLiteHelper private constructor(private val context: Context, name: String, factory: CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version)
    {
        companion object {
            private var sqLiteHelper: SQLiteHelper? = null
            private var sqLiteAdapter: SQLiteAdapter? = null

            /**
             * BaseColumns._ID is "_id"; every table below uses it as a text primary key.
             */
            const val KEY_ID = BaseColumns._ID
            const val KEY_ITEM = "_item"
            const val KEY_TABLE = "_table"

            const val KEY_TYPE = "type"

            const val KEY_PRICE = "price"
            const val KEY_PAID_AMOUNT = "paid_amount"

            /**
             * Served, finished and paid are stored as integer flags, 0 or 1, that default to 0 in
             * both order item tables.
             */
            const val KEY_SERVED = "served"
            const val KEY_FINISHED = "finished"
            const val KEY_PAID = "paid"

            const val KEY_CATEGORY = "category"
            const val KEY_TIMESTAMP = "timestamp"
            const val KEY_ORDER_ID = "order_id"
            const val KEY_BILL_ID = "bill_id"
            const val KEY_BILL_TYPE = "bill_type"
            const val KEY_BILL_NAME = "name"

            const val KEY_SEAT = "seat"
            const val KEY_PEOPLE = "people"

            const val KEY_ORDER_ITEM_ID = "order_item_id"
            const val KEY_SIDENOTE_ID = "sidenote_id"
            const val KEY_SIDENOTE = "sidenote"
            const val KEY_MENU_ITEM_ID = "menu_item_id"
            const val KEY_MENU_ITEM = "menu_item"

            const val MENU_ITEM = "menu_item"
            val CREATE_MENU_ITEM: String = "create table $MENU_ITEM ($KEY_ID text primary key, $KEY_ITEM text not null, $KEY_PRICE text not null, $KEY_TYPE text not null );"

            const val BILL = "bill"
            /**
             * The bill type defaults to the enum constant's name as text, so stored values must
             * match BillingType names exactly; the bill name defaults to 'Bill' until onUpgrade or
             * other code sets it.
             */
            private val CREATE_BILL: String = "CREATE TABLE $BILL ($KEY_ID TEXT PRIMARY KEY, $KEY_PAID_AMOUNT TEXT NOT NULL, $KEY_BILL_TYPE TEXT NOT NULL DEFAULT '${BillingType.NO_BILL.name}',$KEY_BILL_NAME TEXT NOT NULL DEFAULT 'Bill');"

            const val MENU_TYPE = "menu_type"
            val CREATE_MENU_TYPE: String = "create table $MENU_TYPE ($KEY_ID text primary key, $KEY_TYPE text not null );"

            const val MENU_SIDENOTE = "menu_sidenote"
            val CREATE_MENU_SIDENOTE: String = "create table $MENU_SIDENOTE ($KEY_ID text primary key, $KEY_SIDENOTE text not null, $KEY_MENU_ITEM_ID text not null );"

            const val MENU_SIDENOTE_ORDER_ITEM = "menu_sidenote_order_item"
            val CREATE_MENU_SIDENOTE_ORDER_ITEM: String = "create table $MENU_SIDENOTE_ORDER_ITEM ($KEY_ID text primary key, $KEY_SIDENOTE_ID text not null, $KEY_ORDER_ITEM_ID text not null );"

            const val ORDER_ITEM = "order_item"
            /**
             * bill_id is the only nullable column here; seat defaults to 1 and price and timestamp
             * are kept as text.
             */
            val CREATE_ORDER_ITEM: String = "CREATE TABLE $ORDER_ITEM ($KEY_ID text primary key, $KEY_TABLE text not null, $KEY_ITEM text not null, $KEY_PRICE text not null, $KEY_SERVED integer not null default 0, $KEY_FINISHED integer not null default 0, $KEY_CATEGORY text not null, $KEY_TIMESTAMP text not null, $KEY_ORDER_ID text not null, $KEY_BILL_ID text, $KEY_SEAT integer not null default 1, $KEY_PAID integer not null default 0 );"

            const val ORDER_ITEM_STATISTICS = "order_item_statistics"
            /**
             * Same columns and defaults as ORDER_ITEM; onUpgrade alters the two tables together,
             * so a column added to one statement needs the matching change in the other and in
             * onUpgrade.
             */
            val CREATE_ORDER_ITEM_STATISTICS: String = "CREATE TABLE $ORDER_ITEM_STATISTICS ($KEY_ID text primary key, $KEY_TABLE text not null, $KEY_ITEM text not null, $KEY_PRICE text not null, $KEY_SERVED integer not null default 0, $KEY_FINISHED integer not null default 0, $KEY_CATEGORY text not null, $KEY_TIMESTAMP text not null, $KEY_ORDER_ID text not null, $KEY_BILL_ID text, $KEY_SEAT integer not null default 1, $KEY_PAID integer not null default 0 );"

            /**
             * ORDER is a reserved SQL word, so the table name keeps its leading underscore to be
             * usable unquoted in the statements here.
             */
            const val ORDER = "_order"
            val CREATE_ORDER: String = "CREATE TABLE $ORDER ($KEY_ID text primary key, $KEY_PEOPLE integer not null default 1 );"

            // Single shared helper; the adapter is only stored on first creation
            internal fun getInstance(
                context: Context, name: String, factory: CursorFactory?,
                version: Int, sqLiteAdapter: SQLiteAdapter
            ): SQLiteHelper {
                // Later calls skip this block, so a different name, version or adapter passed
                // after the first call has no effect.
                if (sqLiteHelper == null) {
                    this.sqLiteAdapter = sqLiteAdapter
                    sqLiteHelper = SQLiteHelper(context, name, factory, version)
                }
                // The field was assigned above or on an earlier call, so the cast only drops the
                // nullable type.
                return sqLiteHelper as SQLiteHelper
            }
        }

        /**
         * Check if column already exists in existing database
         */
        private fun checkIfColumnExists(table: String, column: String, db: SQLiteDatabase): Boolean {
            val cursor: Cursor? = db.rawQuery("PRAGMA table_info(" + table + ")", null)
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    // SQLite column names are case-insensitive, so the comparison ignores case.
                    if (column.equals(name, ignoreCase = true)) {
                        cursor.close()
                        return true
                    }
                }
                cursor.close()
            }
            return false
        }

        private fun checkIfTableExists(table: String, db: SQLiteDatabase): Boolean{
            // sqlite_master lists schema objects; moveToFirst succeeds only if a table with this
            // exact name exists.
            val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='$table';",null)
            if (cursor.moveToFirst()) {
                cursor.close()
                return true
            }else{
                cursor.close()
                return false
            }
        }

        /**
         * A fresh install gets all eight tables at the current schema here, so onUpgrade never
         * runs for it; the statements have no IF NOT EXISTS and fail if a table is already
         * present.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_MENU_ITEM)
            db.execSQL(CREATE_MENU_TYPE)
            db.execSQL(CREATE_ORDER_ITEM)
            db.execSQL(CREATE_ORDER_ITEM_STATISTICS)
            db.execSQL(CREATE_BILL)
            db.execSQL(CREATE_ORDER)
            db.execSQL(CREATE_MENU_SIDENOTE)
            db.execSQL(CREATE_MENU_SIDENOTE_ORDER_ITEM)
        }

        /**
         * Blocks 1 to 3 each hold the whole step to version 4, so only the block of the starting
         * version runs. From 4 on the blocks are cumulative: oldVersion 4 runs the blocks for 4
         * through 8 in order.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // CREATE_BILL already includes the name column, so unlike the version 2 block no ALTER
            // is needed before renumbering.
            if (oldVersion <= 1) {
                db.execSQL(CREATE_BILL)
                db.execSQL("ALTER TABLE $ORDER_ITEM ADD COLUMN $KEY_SEAT INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE $ORDER_ITEM_STATISTICS ADD COLUMN $KEY_SEAT INTEGER NOT NULL DEFAULT 1")
                db.execSQL(CREATE_ORDER)
                val cursor = db.query(
                    BILL,
                    arrayOf(KEY_ID, KEY_PAID_AMOUNT, KEY_BILL_TYPE, KEY_BILL_NAME),
                    null, null, null, null, null
                )
                // Bills are numbered in the order the query returns them, which has no ORDER BY:
                // three rows become 'Bill 1', 'Bill 2', 'Bill 3'.
                var i = 1
                if (cursor.moveToFirst()) {
                    do {
                        val billId = cursor.getString(0)
                        // The id is bound as an argument, while the counter is written into the
                        // SQL text as a number.
                        db.execSQL("UPDATE $BILL SET $KEY_BILL_NAME='Bill $i' WHERE $KEY_ID=?", arrayOf<Any?>(billId))
                        i++
                    } while (cursor.moveToNext())
                }
                cursor.close()

                //PAID
                db.execSQL("ALTER TABLE $ORDER_ITEM ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $ORDER_ITEM_STATISTICS ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                // Paid is backfilled from finished, so an item with finished = 1 is treated as
                // already paid.
                db.execSQL("UPDATE $ORDER_ITEM SET $KEY_PAID=$KEY_FINISHED")
                db.execSQL("UPDATE $ORDER_ITEM_STATISTICS SET $KEY_PAID=$KEY_FINISHED")
            }
            // A version 2 database already has the bill table but not its name column, so the
            // column is added with default 'Bill' and then renumbered.
            if (oldVersion == 2) {
                db.execSQL("ALTER TABLE $ORDER_ITEM ADD COLUMN $KEY_SEAT INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE $ORDER_ITEM_STATISTICS ADD COLUMN $KEY_SEAT INTEGER NOT NULL DEFAULT 1")
                db.execSQL(CREATE_ORDER)
                db.execSQL("ALTER TABLE $BILL ADD COLUMN $KEY_BILL_NAME TEXT NOT NULL DEFAULT 'Bill'")
                val cursor = db.query(
                    BILL,
                    arrayOf(KEY_ID, KEY_PAID_AMOUNT, KEY_BILL_TYPE, KEY_BILL_NAME),
                    null, null, null, null, null
                )
                var i = 1
                if (cursor.moveToFirst()) {
                    do {
                        val billId = cursor.getString(0)
                        db.execSQL("UPDATE $BILL SET $KEY_BILL_NAME='Bill $i' WHERE $KEY_ID=?", arrayOf<Any?>(billId))
                        i++
                    } while (cursor.moveToNext())
                }
                cursor.close()

                //PAID
                db.execSQL("ALTER TABLE $ORDER_ITEM ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $ORDER_ITEM_STATISTICS ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE $ORDER_ITEM SET $KEY_PAID=$KEY_FINISHED")
                db.execSQL("UPDATE $ORDER_ITEM_STATISTICS SET $KEY_PAID=$KEY_FINISHED")
            }
            // Version 3 already has seat and the order table, so only the bill name and the paid
            // flag are added.
            if (oldVersion == 3) {
                db.execSQL("ALTER TABLE $BILL ADD COLUMN $KEY_BILL_NAME TEXT NOT NULL DEFAULT 'Bill'")
                val cursor = db.query(
                    BILL,
                    arrayOf(KEY_ID, KEY_PAID_AMOUNT, KEY_BILL_TYPE, KEY_BILL_NAME),
                    null, null, null, null, null
                )
                var i = 1
                if (cursor.moveToFirst()) {
                    do {
                        val billId = cursor.getString(0)
                        db.execSQL("UPDATE $BILL SET $KEY_BILL_NAME='Bill $i' WHERE $KEY_ID=?", arrayOf<Any?>(billId))
                        i++
                    } while (cursor.moveToNext())
                }
                cursor.close()

                //PAID
                db.execSQL("ALTER TABLE $ORDER_ITEM ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE $ORDER_ITEM_STATISTICS ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE $ORDER_ITEM SET $KEY_PAID=$KEY_FINISHED")
                db.execSQL("UPDATE $ORDER_ITEM_STATISTICS SET $KEY_PAID=$KEY_FINISHED")
            }
            // This block also runs after blocks 1 to 3, which already added paid; the existence
            // checks keep ALTER TABLE from failing on a duplicate column. The backfill then runs
            // again and overwrites every paid value with finished.
            if (oldVersion<=4){
                // The literal "order_item" matches the ORDER_ITEM constant.
                if (!checkIfColumnExists("order_item", KEY_PAID, db)) {
                    db.execSQL("ALTER TABLE $ORDER_ITEM ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                }
                if(!checkIfColumnExists("order_item_statistics", KEY_PAID, db)){
                    db.execSQL("ALTER TABLE $ORDER_ITEM_STATISTICS ADD COLUMN $KEY_PAID INTEGER NOT NULL DEFAULT 0")
                }
                db.execSQL("UPDATE $ORDER_ITEM SET $KEY_PAID=$KEY_FINISHED")
                db.execSQL("UPDATE $ORDER_ITEM_STATISTICS SET $KEY_PAID=$KEY_FINISHED")
            }
            // The drop is guarded because DROP TABLE without IF EXISTS fails on a missing table,
            // and blocks 1 to 4 never create the side-note tables. Recreating discards any stored
            // side notes and their order item links.
            if (oldVersion <=5){
                if (checkIfTableExists(MENU_SIDENOTE,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE")
                }
                db.execSQL(CREATE_MENU_SIDENOTE)

                if (checkIfTableExists(MENU_SIDENOTE_ORDER_ITEM,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE_ORDER_ITEM")
                }
                db.execSQL(CREATE_MENU_SIDENOTE_ORDER_ITEM)
            }

            // Identical to the previous block; oldVersion 5 passes through all four of these
            // rebuilds and ends with empty side-note tables.
            if (oldVersion <=6){
                if (checkIfTableExists(MENU_SIDENOTE,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE")
                }
                db.execSQL(CREATE_MENU_SIDENOTE)

                if (checkIfTableExists(MENU_SIDENOTE_ORDER_ITEM,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE_ORDER_ITEM")
                }
                db.execSQL(CREATE_MENU_SIDENOTE_ORDER_ITEM)
            }

            if (oldVersion <=7){
                if (checkIfTableExists(MENU_SIDENOTE,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE")
                }
                db.execSQL(CREATE_MENU_SIDENOTE)

                if (checkIfTableExists(MENU_SIDENOTE_ORDER_ITEM,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE_ORDER_ITEM")
                }
                db.execSQL(CREATE_MENU_SIDENOTE_ORDER_ITEM)
            }

            // For oldVersion 8 this is the only block that runs, so it alone brings the side-note
            // tables to the current CREATE statements.
            if (oldVersion <=8){
                if (checkIfTableExists(MENU_SIDENOTE,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE")
                }
                db.execSQL(CREATE_MENU_SIDENOTE)

                if (checkIfTableExists(MENU_SIDENOTE_ORDER_ITEM,db)) {
                    db.execSQL("DROP TABLE $MENU_SIDENOTE_ORDER_ITEM")
                }
                db.execSQL(CREATE_MENU_SIDENOTE_ORDER_ITEM)
            }


        }
    }
