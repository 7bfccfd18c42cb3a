/*
 * Exercises the statistics screen end to end. Helpers write orders, order items, their statistics
 * copies, bills and preferences straight into a fresh database. The screen is then opened through
 * the main menu and its rendered views are read back. sections turns each category block into its
 * header plus one string per row, totals reads the summary list, and sort drives the two-page sort
 * dialog. The database is reset and MainActivity rebuilt before every test. Data and settings are
 * written before open, and a new screen is opened after any settings change.
 */
package com.brimetia.waiterapp.Statistics

import android.preference.PreferenceManager
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brimetia.waiterapp.Billing.BillingType
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.Main.resetDatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/**
 * Orders, bills and settings are written the way the Order screen, billing and the settings screen
 * write them; the statistics are opened from the main menu.
 */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    /**
     * The activity that serves as context for the database and preferences, and whose menu open
     * clicks.
     */
    private lateinit var main: MainActivity
    private lateinit var db: SQLiteAdapter
    /**
     * Fixed once per test instance, so relative times such as now - 3000 and now - 1000 keep a
     * stable order within a test.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun start() {
        // The database helper is a process-wide singleton: drop it so each test has its own database.
        resetDatabaseHelper()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One writable adapter is shared by every helper. Its rows are what the statistics screen
        // later reads.
        db = SQLiteAdapter(main).openToWrite()
        // Every test starts with no grouping and with the payment and tax rows off. Tests that
        // need other settings call settings again before open.
        settings("NONE", payment = false, tax = false)
    }

    /**
     * Writes one item the way an order places it: the order row, then the live order item and its
     * statistics copy under the same id, with the time stored as a millisecond string. A sidenote
     * creates a menu sidenote named after its text and links it to this item, so the row shows it
     * after a bullet.
     */
    private fun item(id: String, item: String, price: String, category: String = "Drinks", order: String = "o1",
                     time: Long = now, sidenote: String? = null) {
        db.insert_order(order, 1)
        db.insert_order_item(id, "Table 1", item, price, 0, 0, category, time.toString(), order, 0, 0)
        db.insert_order_item_statistics(id, "Table 1", item, price, 0, 0, category, time.toString(), order, 0, 0)
        if (sidenote != null) {
            db.insert_menu_sidenote(sidenote, sidenote, item)
            db.insert_menu_sidenote_order_item(null, sidenote, id)
        }
    }

    /**
     * Flags every item of the order as finished in both tables. Only finished orders count toward
     * the tabs and Total rows.
     */
    private fun finish(order: String) {
        db.update_finished_order_item_by_order_id(order, true)
        db.update_finished_order_item_statistics_by_order_id(order, true)
    }

    /**
     * Creates a bill carrying the given paid amount. Each listed item is attached to it and
     * flagged paid, in both the live and the statistics table.
     */
    private fun bill(id: String, paid: String, vararg items: String) {
        db.insert_bill(id, paid, BillingType.BILL, "Bill 1")
        for (i in items) {
            db.update_bill_order_item(i, id)
            db.update_bill_order_item_statistics(i, id)
            db.update_paid_order_item_by_item_id(i, true)
            db.update_paid_order_item_statistics_by_item_id(i, true)
        }
    }

    /**
     * commit writes synchronously, so the three values are stored before the next open. The
     * ordering method is NONE, TYPES or DATE in these tests.
     */
    private fun settings(method: String, payment: Boolean, tax: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("statistics_ordering_method", method)
                .putBoolean("enablePayment", payment).putBoolean("enableTax", tax).commit()
    }

    /**
     * Clicks the statistics menu item, then builds the activity from the intent Robolectric
     * recorded as started. nextStartedActivity consumes that intent, so each open needs its own
     * click and yields a new screen.
     */
    private fun open(): Statistics {
        shadowOf(main).clickMenuItem(R.id.action_statistics)
        val stats = Robolectric.buildActivity(Statistics::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        return stats
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Each section as its header followed by its rows: "count * name single total • sidenote…". */
    private fun sections(stats: Statistics): List<List<String>> {
        // Each child of listview_layout is one section. Its rows are plain children of its own
        // stats_listview layout, so childCount covers all of them.
        val layout = stats.findViewById<LinearLayout>(R.id.listview_layout)
        return (0 until layout.childCount).map { layout.getChildAt(it) }.map { section ->
            val rows = section.findViewById<LinearLayout>(R.id.stats_listview)
            // A row joins count, name, single price and row total with spaces, then its sidenotes.
            // For example, two plain Colas at 2.50 read "2 * Cola 2.50 5.00".
            listOf(section.text(R.id.type_header)) + (0 until rows.childCount).map { rows.getChildAt(it) }.map { row ->
                val notes = row.findViewById<LinearLayout>(R.id.sideNotesLinearLayout)
                (listOf(R.id.multi, R.id.ordertext, R.id.price, R.id.pricemultiple).map { row.text(it) } +
                        (0 until notes.childCount).map { notes.getChildAt(it).text(R.id.sidenoteTextView) }).joinToString(" ")
            }
        }
    }

    private fun totals(stats: Statistics): List<String> {
        val list = stats.findViewById<ListView>(R.id.stats_listview_total)
        // Only rows the ListView has laid out as children are read, each as label = value. A row
        // outside the list's height would be missing.
        return (0 until list.childCount).map { list.getChildAt(it) }.map { it.text(R.id.tabs_total) + " = " + it.text(R.id.tabs_count) }
    }

    private fun sortDialog(stats: Statistics): AlertDialog {
        // The sort dialog is opened from the statistics menu and fetched as the latest dialog
        // shown.
        shadowOf(stats).clickMenuItem(R.id.action_sort_by)
        ShadowLooper.idleMainLooper()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.pick(label: String) {
        // Both radio lists live in one dialog. Categories show first, and picking one switches to
        // the direction list, so the search uses whichever list is visible. first throws if no
        // button carries the label.
        val list = findViewById<ListView>(if (findViewById<View>(R.id.sortitemslistview)!!.visibility == View.VISIBLE)
            R.id.sortitemslistview else R.id.sortitemslistview2)!!
        (0 until list.childCount).map { list.getChildAt(it).findViewById<RadioButton>(R.id.sort_radio_button) }
                .first { it.text == label }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun sort(stats: Statistics, category: String, direction: String) {
        val dialog = sortDialog(stats)
        dialog.pick(category)
        dialog.pick(direction)
        // The positive button stores the category and direction. The next open reads them back.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun sectionsPerCategoryCountEqualItemsWithTheirSidenotes() {
        // TYPES makes one section per category, with Food listed before Drinks here. The Cola with
        // a sidenote stays its own row, while the two plain Colas merge into one row worth 5.00.
        settings("TYPES", payment = false, tax = false)
        item("a", "Cola", "2.50", time = now - 3000)
        item("b", "Cola", "2.50", time = now - 2000)
        item("c", "Cola", "2.50", time = now - 1000, sidenote = "no ice")
        item("d", "Soup", "6.00", category = "Food", time = now - 4000)
        assertEquals(listOf(
                listOf("Food", "1 * Soup 6.00 6.00"),
                listOf("Drinks", "1 * Cola 2.50 2.50 • no ice", "2 * Cola 2.50 5.00")), sections(open()))
    }

    @Test
    fun groupingFollowsTheOrderingMethod() {
        val day = Calendar.getInstance()
        item("a", "Cola", "2.50", time = day.timeInMillis)
        // apply moves the same Calendar back a day, so b is yesterday, and the set below reuses
        // that instance for a fixed past date.
        item("b", "Cola", "3.00", category = "Bar", time = day.apply { add(Calendar.DATE, -1) }.timeInMillis)
        day.set(2000, Calendar.JANUARY, 31)
        item("c", "Soup", "6.00", category = "Food", time = day.timeInMillis)
        // With NONE everything falls into one ITEMS section, and equal names merge across prices
        // and categories. Here 2.50 + 3.00 gives a total of 5.50 while the row shows 2.50.
        assertEquals(listOf(listOf("ITEMS", "2 * Cola 2.50 5.50", "1 * Soup 6.00 6.00")), sections(open()))

        settings("DATE", payment = false, tax = false)
        // DATE names today and yesterday, and labels older days as dd/MM/yyyy, for example
        // 31/01/2000.
        assertEquals(listOf(listOf("Today", "1 * Cola 2.50 2.50"), listOf("Yesterday", "1 * Cola 3.00 3.00"),
                listOf("31/01/2000", "1 * Soup 6.00 6.00")), sections(open()))
    }

    @Test
    fun totalsHeaderShowsEveryRowInTheChosenCurrency() {
        settings("NONE", payment = true, tax = true)
        // The currency symbol is read from the app's own preferences file, not from the default
        // preferences that settings writes.
        main.getSharedPreferences("com.brimetia.waiterapp.prefs", 0).edit().putString("com.brimetia.waiterapp.currency", "$").commit()
        item("a", "Cola", "2.50")
        item("b", "Cola", "2.50")
        item("c", "Soup", "6.00", category = "Food")
        item("d", "Wine", "3.00", order = "o2")
        item("e", "Wine", "4.00", order = "o3")
        finish("o1")
        finish("o2")
        bill("bill1", "5.00", "a", "b")
        bill("bill2", "6.00", "c")
        val stats = open()
        // Tabs and Total count only the finished orders o1 and o2: 2.50 + 2.50 + 6.00 + 3.00 =
        // 14.00, leaving out o3's 4.00. Paid sums the two bills: 5.00 + 6.00 = 11.00.
        assertEquals(listOf("Finished tabs = 2", "$ Total = 14.00", "$ Paid = 11.00", "$ Paid Tax = 2.31"), totals(stats))
        val list = stats.findViewById<ListView>(R.id.stats_listview_total)
        // getLocationInWindow fills [x, y]. The list's top plus its height must stay within the
        // window, and the fourth row's bottom within the list, so every totals row is on screen.
        val onScreen = IntArray(2).also { list.getLocationInWindow(it) }
        assertTrue(list.getChildAt(3).bottom <= list.height && onScreen[1] + list.height <= stats.window.decorView.height)
    }

    @Test
    fun totalsRowsFollowPaymentAndTaxSettings() {
        item("a", "Cola", "2.50")
        finish("o1")
        bill("bill1", "2.50", "a")
        // The same data is reopened under different settings. With no currency stored the symbol
        // is €, and the Paid row appears only while payment is on.
        settings("NONE", payment = true, tax = false)
        assertEquals(listOf("Finished tabs = 1", "€ Total = 2.50", "€ Paid = 2.50"), totals(open()))
        settings("NONE", payment = false, tax = false)
        assertEquals(listOf("Finished tabs = 1", "€ Total = 2.50"), totals(open()))
    }

    @Test
    fun sortChoiceIsStoredAndApplied() {
        item("a", "Cola", "2.50")
        item("b", "Cola", "2.50")
        item("c", "Cola", "2.50")
        item("d", "Soup", "6.00")
        item("e", "Bread", "1.00")
        item("f", "Bread", "1.00")
        // Quantity high-low orders the rows 3, 2, 1. The second open builds a fresh activity and
        // still shows that order, so the choice was stored.
        sort(open(), "quantity", "high-low")
        val expected = listOf(listOf("ITEMS", "3 * Cola 2.50 7.50", "2 * Bread 1.00 2.00", "1 * Soup 6.00 6.00"))
        assertEquals(expected, sections(open()))
    }

    @Test
    fun backReturnsToCategoriesAndCancelKeepsTheStoredSort() {
        item("a", "Cola", "2.50")
        val stats = open()
        val dialog = sortDialog(stats)
        val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        dialog.pick("alphabet")
        // After a category is picked, the direction list is showing and the negative button means
        // back.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.sortitemslistview2)!!.visibility)
        negative.performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.sortitemslistview)!!.visibility)
        assertEquals(stats.getString(R.string.cancelcaps), negative.text.toString())
        // Back restored the category page and relabelled the button Cancel. This second press
        // closes the dialog without storing a sort position.
        negative.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        assertFalse(stats.getSharedPreferences("com.brimetia.waiterapp.prefs", 0).contains("com.brimetia.waiterapp.stats.position"))
    }

    @Test
    fun resetClearsStatisticsBillsAndOrders() {
        item("a", "Cola", "2.50")
        finish("o1")
        bill("bill1", "2.50", "a")
        val stats = open()
        // Refresh asks for confirmation. Confirming empties the statistics, bill and order tables
        // and swaps in the empty layout. With payment off, only the tabs and Total rows remain,
        // both at zero.
        shadowOf(stats).clickMenuItem(R.id.action_refresh)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, stats.findViewById<View>(R.id.no_items_layout).visibility)
        assertEquals(View.GONE, stats.findViewById<View>(R.id.listview_layout).visibility)
        assertEquals(listOf("Finished tabs = 0", "€ Total = 0.00"), totals(stats))
        assertEquals(listOf(0, 0, 0), listOf(db.queue_all_order_item_statistics(), db.queue_all_bill(), db.queue_all_order()).map { it.count })
    }
}
