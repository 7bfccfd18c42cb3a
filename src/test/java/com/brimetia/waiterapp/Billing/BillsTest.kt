/*
 * Drives the bill screen end to end under Robolectric. Orders are stored through TabFixtures,
 * BillActivity is opened from the intent that the main screen's Pay button started, and the
 * item-choice dialog is worked by ticking rows and pressing its buttons. Helpers read the latest
 * dialog's check list and the bill list back as plain values.
 */
package com.brimetia.waiterapp.Billing

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brimetia.waiterapp.Main.TabFixtures
import com.brimetia.waiterapp.Main.TabFixtures.click
import com.brimetia.waiterapp.Main.TabFixtures.dialog
import com.brimetia.waiterapp.Main.TabFixtures.item
import com.brimetia.waiterapp.Main.TabFixtures.order
import com.brimetia.waiterapp.Main.TabFixtures.paid
import com.brimetia.waiterapp.Main.TabFixtures.press
import com.brimetia.waiterapp.Main.TabFixtures.tab
import com.brimetia.waiterapp.Main.TabFixtures.text
import com.brimetia.waiterapp.Main.TabFixtures.toast
import com.brimetia.waiterapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BillsTest {
    @Before
    fun fresh() = TabFixtures.fresh()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Main screen, second tab, select the table, Pay: the bill screen it starts. */
    private fun openBills(table: String): BillActivity {
        val activity = TabFixtures.start(1).get()
        val second = tab(activity, 1)
        TabFixtures.select(second, table)
        click(second, R.id.printButton)
        // BillActivity is built from the intent MainActivity recorded as started for result, so it
        // receives exactly the extras the Pay button set. setup() takes it through create, start
        // and resume.
        return Robolectric.buildActivity(BillActivity::class.java,
                shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
    }

    private fun checkList() = dialog().findViewById<ListView>(R.id.check_choice_list)!!

    private fun tick(vararg positions: Int) {
        val lv = checkList()
        // getChildAt counts visible children. These match adapter positions here because these
        // short lists start at row 0.
        for (p in positions) lv.performItemClick(lv.getChildAt(p), p, p.toLong())
    }

    private fun ticked() = checkList().let { lv ->
        (0 until lv.childCount).filter { lv.getChildAt(it).findViewById<android.widget.CheckBox>(R.id.completedCheckbox).isChecked }
    }

    /**
     * Payment takes two dialogs: Next leaves the check list, the amount is typed, then OK stores
     * the bill.
     */
    private fun pay(amount: String) {
        press(DialogInterface.BUTTON_POSITIVE) // Next
        dialog().findViewById<EditText>(R.id.billing_paid_amount)!!.setText(amount)
        press(DialogInterface.BUTTON_POSITIVE) // OK
    }

    /**
     * The looper is idled first so that a posted refresh of the list has landed. Each row reads as
     * its name plus its paid amount.
     */
    private fun bills(bills: BillActivity) = bills.findViewById<ListView>(R.id.billListView).let { lv ->
        ShadowLooper.idleMainLooper()
        (0 until lv.childCount).map { text(lv.getChildAt(it), R.id.bill_name) + " " + text(lv.getChildAt(it), R.id.bill_paid) }
    }

    @Test
    fun addBillPaysTheTickedItems() {
        // The currency "$" in the app's own preferences file makes amounts read as "$ 5.50".
        app.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE).edit()
                .putString("com.brimetia.waiterapp.currency", "$").commit()
        val orderId = order("Table 1", item("Cola", "2.50"), item("Fries", "3.00"), item("Tea", "2.00"))
        val bills = openBills("Table 1")
        assertEquals(View.VISIBLE, bills.findViewById<View>(R.id.no_bills).visibility)

        click(bills.window.decorView, R.id.addBill)
        assertEquals(3, checkList().adapter.count)
        // OK stays disabled until at least one item is ticked.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        tick(0, 1) // Cola and Fries
        // The title sums the ticked prices: 2.50 + 3.00 = 5.50.
        assertEquals("Bill Table 1 ($ 5.50)", shadowOf(dialog()).title)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Amount paid in $", text(dialog().window!!.decorView, R.id.billing_payed_amount_text))
        press(DialogInterface.BUTTON_POSITIVE) // OK without an amount stores nothing and stays open
        assertEquals(app.getString(R.string.notValidPrice), toast())
        assertTrue(dialog().isShowing)
        dialog().findViewById<EditText>(R.id.billing_paid_amount)!!.setText("10")
        // The change is the amount paid minus the ticked total: 10 - 5.50 = 4.50.
        assertEquals("4.50", text(dialog().window!!.decorView, R.id.billing_return_amount))
        press(DialogInterface.BUTTON_POSITIVE)
        // The bill records the amount handed over, 10.00, not the 5.50 total.
        assertEquals(listOf("Bill 1 10.00"), bills(bills))
        // One flag per item, in order: Cola and Fries are paid, Tea is not.
        assertEquals(listOf("1", "1", "0"), paid(orderId))

        click(bills.window.decorView, R.id.addBill)
        assertEquals(1, checkList().adapter.count)
        tick(0)
        pay("2")
        assertEquals(listOf("Bill 2 2.00", "Bill 1 10.00"), bills(bills))

        click(bills.window.decorView, R.id.addBill)
        // Once every item is paid, addBill shows a toast instead of a dialog.
        assertEquals(app.getString(R.string.allOrderItemsPaid), toast())
    }

    @Test
    fun cancelledTicksAreNotKept() {
        order("Table 1", item("Cola", "2.50"), item("Fries", "3.00"))
        val bills = openBills("Table 1")
        click(bills.window.decorView, R.id.addBill)
        tick(0)
        // Cancelling must drop the ticks, so reopening shows none and OK disabled again.
        press(DialogInterface.BUTTON_NEGATIVE)
        click(bills.window.decorView, R.id.addBill)
        assertEquals(emptyList<Int>(), ticked())
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
    }

    @Test
    fun tapABillToPayAgainAndDeleteABill() {
        val orderId = order("Table 1", item("Cola", "2.50"), item("Fries", "3.00"), item("Tea", "2.00"))
        // A stored bill for this order. Tapping it further down pre-ticks rows 0 and 1.
        TabFixtures.bill(orderId, "5.50", "Bill 1", 2)
        val main = TabFixtures.start(1)
        val second = tab(main.get(), 1)
        val icon = TabFixtures.row(TabFixtures.list(second), "Table 1").findViewById<ImageView>(R.id.paid)
        // The orange clock icon marks an order with unpaid items, and tapping it only shows a
        // toast.
        assertEquals(R.drawable.ic_watch_later_orange_24dp, shadowOf(icon.drawable).createdFromResId)
        icon.performClick()
        assertEquals(app.getString(R.string.notAllOrderItemsPaid), toast())

        TabFixtures.select(second, "Table 1")
        click(second, R.id.printButton)
        val bills = Robolectric.buildActivity(BillActivity::class.java,
                shadowOf(main.get()).nextStartedActivityForResult.intent).setup().get()
        val lv = bills.findViewById<ListView>(R.id.billListView)
        lv.performItemClick(lv.getChildAt(0), 0, 0)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0, 1), ticked())
        // The tapped bill is saved again for Cola alone and replaces Bill 1 rather than adding a
        // bill.
        tick(1) // Fries stays unpaid
        pay("2.50")
        assertEquals(listOf("Bill 2 2.50"), bills(bills))
        assertEquals(listOf("1", "0", "0"), paid(orderId))

        click(bills.window.decorView, R.id.addBill)
        // Fries and Tea are now the only rows offered, and paying them marks the whole order as
        // paid.
        tick(0, 1)
        pay("5")
        // Pausing and resuming the main screen makes its rows refresh, which turns the icon into
        // the green check.
        main.pause().resume()
        ShadowLooper.idleMainLooper()
        assertEquals(R.drawable.ic_check_circle_green_24dp, shadowOf(icon.drawable).createdFromResId)

        // Deleting the newest bill, after confirming, unmarks the two items it paid and leaves
        // Bill 2.
        lv.getChildAt(0).findViewById<View>(R.id.cancel).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Bill 2 2.50"), bills(bills))
        assertEquals(listOf("1", "0", "0"), paid(orderId))
    }
}
