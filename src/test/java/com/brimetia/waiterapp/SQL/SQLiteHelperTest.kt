/*
 * Checks that the app database upgrades from every older schema to the one a fresh install
 * creates. schema reads table and column names through a second connection to the same file.
 * oldDatabase builds the tables a given version had and stamps its version number, and the test
 * then opens it through SQLiteAdapter so the helper's upgrade runs. The helper is reset and the
 * file deleted before each version, because the helper is a shared singleton that would otherwise
 * keep the previous connection.
 */
package com.brimetia.waiterapp.SQL

import android.content.Context
import com.brimetia.waiterapp.Main.resetDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SQLiteHelperTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Columns of every app table, read beside the app's own connection. */
    private fun schema(): Map<String, Set<String>> = app.openOrCreateDatabase("waiter_assist", 0, null).use { db ->
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }.filterNot { it.startsWith("android_") || it.startsWith("sqlite_") }
        tables.associateWith { t ->
            db.rawQuery("PRAGMA table_info($t)", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet()
            }
        }
    }

    /** The tables a database of [version] had, as the steps of onUpgrade show, with one finished item and one bill. */
    private fun oldDatabase(version: Int) = app.openOrCreateDatabase("waiter_assist", 0, null).use { db ->
        db.execSQL(SQLiteHelper.CREATE_MENU_ITEM)
        db.execSQL(SQLiteHelper.CREATE_MENU_TYPE)
        // Columns that later versions added: version 4 gets only seat, version 5 and up get seat
        // and paid.
        val added = (if (version >= 3) ", seat integer not null default 1" else "") +
                (if (version >= 5) ", paid integer not null default 0" else "")
        for (table in listOf("order_item", "order_item_statistics")) {
            db.execSQL("CREATE TABLE $table (_id text primary key, _table text not null, _item text not null, " +
                    "price text not null, served integer not null default 0, finished integer not null default 0, " +
                    "category text not null, timestamp text not null, order_id text not null, bill_id text$added)")
        }
        // The one finished item whose survival and paid flag are checked after each upgrade.
        db.execSQL("INSERT INTO order_item (_id, _table, _item, price, finished, category, timestamp, order_id) " +
                "VALUES ('item', 'Table 1', 'Beer', '2.50', 1, 'Drinks', '0', 'order')")
        if (version >= 2) {
            db.execSQL("CREATE TABLE bill (_id TEXT PRIMARY KEY, paid_amount TEXT NOT NULL, bill_type TEXT NOT NULL" +
                    (if (version >= 4) ", name TEXT NOT NULL DEFAULT 'Bill'" else "") + ")")
            db.execSQL("INSERT INTO bill (_id, paid_amount, bill_type) VALUES ('bill', '2.50', 'NO_BILL')")
        }
        if (version >= 3) db.execSQL(SQLiteHelper.CREATE_ORDER)
        if (version >= 5) {
            db.execSQL(SQLiteHelper.CREATE_MENU_SIDENOTE)
            db.execSQL(SQLiteHelper.CREATE_MENU_SIDENOTE_ORDER_ITEM)
        }
        // Setting user_version to the old number makes the next open through SQLiteHelper run
        // onUpgrade from it; versions 6 to 8 get the version 5 tables here.
        db.version = version
    }

    @Test
    fun everyOldVersionUpgradesToTheCurrentTables() {
        // A fresh database first, to give the current schema to compare against.
        resetDatabaseHelper()
        SQLiteAdapter(app).openToWrite()
        val current = schema()
        for (version in 1..8) {
            resetDatabaseHelper()
            app.deleteDatabase("waiter_assist")
            oldDatabase(version)
            val db = SQLiteAdapter(app).openToWrite()
            assertEquals("from version $version", current, schema())
            assertEquals("from version $version", "Beer", db.get_item_order_item("item"))
            // Items from versions before the paid column are expected to come out paid; from
            // version 5 on the column already held 0 and stays false.
            assertEquals("from version $version", version <= 4, db.get_paid_order_item("item"))
            // Bills made before the name column are expected to be named Bill 1; version 1 had no
            // bill table, and later versions are not checked.
            if (version in 2..3) assertEquals("Bill 1", db.get_name_bill("bill"))
        }
    }
}
