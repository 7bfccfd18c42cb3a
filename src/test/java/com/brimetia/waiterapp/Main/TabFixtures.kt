/*
 * Shared Robolectric fixtures for the main-screen tests. One half writes orders, finishes and
 * bills straight into the database through SQLiteAdapter. The other half starts MainActivity on a
 * pager page and reads or taps the open and finished order lists. Every UI action is followed by
 * idling the main looper, so posted work, dialogs and toasts are in place before a test reads
 * them. Tests call fresh in @Before so each one starts on its own database.
 */
package com.brimetia.waiterapp.Main

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.brimetia.waiterapp.Billing.BillingType
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Orders and bills stored the way the Order screen and the bill dialog store them; the main screen driven by hand. */
object TabFixtures {
    /** Drops the SQLiteHelper kept from an earlier test, so each test starts on its own empty database. */
    fun fresh() = resetDatabaseHelper()

    /**
     * Each call opens a new writable adapter on the application context; no helper keeps a handle.
     */
    fun db() = SQLiteAdapter(RuntimeEnvironment.getApplication()).openToWrite()

    /**
     * Packs name, price and sidenote texts for order; for example, item("Cola", "2.50", "ice")
     * becomes (Cola, 2.50, [ice]).
     */
    fun item(name: String, price: String, vararg sidenotes: String) = Triple(name, price, sidenotes.toList())

    /** An order as Order.addToLists/writeDatabase writes it, one row per item. Returns the order id. */
    fun order(table: String, vararg items: Triple<String, String, List<String>>): String {
        val db = db()
        val orderId = UUID.randomUUID().toString()
        db.insert_order(orderId, 1)
        // Each item gets its own UUID, shared by its order_item and statistics rows, so a repeated
        // item becomes a second row rather than a count.
        for ((item, price, sidenotes) in items) {
            val id = UUID.randomUUID().toString()
            val time = System.currentTimeMillis().toString()
            db.insert_order_item(id, table, item, price, 0, 0, "Drinks", time, orderId, 1, 0)
            db.insert_order_item_statistics(id, table, item, price, 0, 0, "Drinks", time, orderId, 1, 0)
            // Every sidenote gets a fresh menu_sidenote row tied to the item name plus a link row
            // to this item. The same note on two items therefore makes two menu_sidenote rows.
            for (s in sidenotes) {
                val sidenoteId = UUID.randomUUID().toString()
                db.insert_menu_sidenote(sidenoteId, s, item)
                db.insert_menu_sidenote_order_item(null, sidenoteId, id)
            }
        }
        return orderId
    }

    /** Finishes an order as SecondFragment.finishTable does. */
    fun finish(orderId: String) {
        // Both the item rows and the statistics rows of the order are flagged finished.
        db().update_finished_order_item_by_order_id(orderId, true)
        db().update_finished_order_item_statistics_by_order_id(orderId, true)
    }

    /** A bill on the order's first [items] items, as BillingDialog.paidBill stores it. */
    fun bill(orderId: String, paid: String, name: String, items: Int) {
        val db = db()
        val billId = UUID.randomUUID().toString()
        db.insert_bill(billId, paid, BillingType.BILL, name)
        // take clamps the count: a number above the order's row count bills every row and zero
        // bills none. Rows are taken in the order get_order_items_by_orderId returns them.
        itemIds(orderId).take(items).forEach {
            db.update_bill_order_item(it, billId)
            db.update_paid_order_item_by_item_id(it, true)
        }
    }

    fun itemIds(orderId: String) = column(orderId, 0)

    /** The paid column of the order's items, "1" or "0". */
    fun paid(orderId: String) = column(orderId, 11)

    /**
     * Walks the cursor from before its first row, collecting column i as a string, and closes it
     * before returning. An order with no rows gives an empty list.
     */
    private fun column(orderId: String, i: Int): List<String> {
        val c = db().get_order_items_by_orderId(orderId)
        val values = ArrayList<String>()
        while (c.moveToNext()) values.add(c.getString(i))
        c.close()
        return values
    }

    fun start(tab: Int): ActivityController<MainActivity> {
        // setup takes the activity through create, start and resume before the page is switched.
        // Idling afterwards lets the newly shown fragment lay out its list.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<ViewPager>(R.id.pager).currentItem = tab
        ShadowLooper.idleMainLooper()
        return controller
    }

    /** The view of tab 1 (open tabs) or 2 (finished orders). */
    fun tab(activity: MainActivity, tab: Int): View =
            (if (tab == 1) activity.adapter!!.secondFragment else activity.adapter!!.thirdFragment).view!!

    fun list(tab: View): ListView = tab.findViewById(R.id.listview)

    /** The visible row whose table is [table]. */
    fun row(list: ListView, table: String): View = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.text1).text == table }

    fun select(tab: View, table: String) {
        val list = list(tab)
        val row = row(list, table)
        // performItemClick reaches the list's item listener as a tap would, passing the row's
        // adapter position.
        list.performItemClick(row, list.getPositionForView(row), 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Builds every row from the adapter instead of reading the children, so rows that are not laid
     * out are counted too.
     */
    fun tables(tab: View): List<String> = list(tab).let { l ->
        (0 until l.adapter.count).map { l.adapter.getView(it, null, l).findViewById<TextView>(R.id.text1).text.toString() }
    }

    /** The selected order's lines, e.g. "2x Cola • ice". */
    fun overview(tab: View): List<String> {
        val l = tab.findViewById<ListView>(R.id.overzichtOrderListview)
        // A row with multiplication "2x", name "Cola" and one note "• ice" joins with spaces into
        // "2x Cola • ice".
        return (0 until l.adapter.count).map { i ->
            val row = l.adapter.getView(i, null, l) as android.view.ViewGroup
            val notes = row.findViewById<android.view.ViewGroup>(R.id.sideNotesLinearLayout)
            (listOf(row.findViewById<TextView>(R.id.multiplication).text.toString() + " " +
                    row.findViewById<TextView>(R.id.text1).text) +
                    (0 until notes.childCount).map { notes.getChildAt(it).findViewById<TextView>(R.id.sidenoteTextView).text }
            ).joinToString(" ")
        }
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun click(v: View, id: Int) {
        v.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an androidx AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog. */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun toast(): String {
        ShadowLooper.idleMainLooper()
        // Idling first lets a toast posted by the last action appear; a null text becomes the
        // string "null".
        return ShadowToast.getTextOfLatestToast().toString()
    }
}
