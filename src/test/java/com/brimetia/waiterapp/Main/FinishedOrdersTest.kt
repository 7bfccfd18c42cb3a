/*
 * Checks the finished-orders tab against three orders built before every test: a finished order
 * paid with a 10.00 bill, a finished order without a bill and an open order. The tests read the
 * tab's totals and the selected order's detail fields as text and simulate taps and long presses
 * on its views. They confirm each deleting action through the latest dialog's positive button.
 */
package com.brimetia.waiterapp.Main

import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import com.brimetia.waiterapp.Billing.BillActivity
import com.brimetia.waiterapp.Main.TabFixtures.click
import com.brimetia.waiterapp.Main.TabFixtures.item
import com.brimetia.waiterapp.Main.TabFixtures.order
import com.brimetia.waiterapp.Main.TabFixtures.paid
import com.brimetia.waiterapp.Main.TabFixtures.press
import com.brimetia.waiterapp.Main.TabFixtures.select
import com.brimetia.waiterapp.Main.TabFixtures.tab
import com.brimetia.waiterapp.Main.TabFixtures.tables
import com.brimetia.waiterapp.Main.TabFixtures.text
import com.brimetia.waiterapp.Main.TabFixtures.toast
import com.brimetia.waiterapp.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinishedOrdersTest {
    /**
     * Kept from the set-up so the tests can check the intent extra and the item flags of Table 1.
     */
    private lateinit var paidOrder: String

    /** Table 1 finished and paid with one bill, Table 2 finished without a bill, Table 3 still open. */
    @Before
    fun orders() {
        TabFixtures.fresh()
        paidOrder = order("Table 1", item("Cola", "2.50"), item("Fries", "3.00"))
        TabFixtures.bill(paidOrder, "10.00", "Bill 1", 2)
        TabFixtures.finish(paidOrder)
        TabFixtures.finish(order("Table 2", item("Beer", "4.00")))
        order("Table 3", item("Tea", "2.00"))
    }

    private fun rows(third: View) = listOf(R.id.overzichtOrderTextViewPrice, R.id.overzichtOrderTextViewPricePaid,
            R.id.overzichtOrderTextViewTax, R.id.overzichtOrderTextViewBillType).map { text(third, it) }

    @Test
    fun finishedOrdersShowPaidTaxBillTypeAndGrandTotals() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
                .edit().putString("com.brimetia.waiterapp.currency", "$").commit()
        val third = tab(TabFixtures.start(2).get(), 2)
        // Only finished orders are listed, with Table 2 ahead of Table 1. The open Table 3 is
        // absent.
        assertEquals(listOf("Table 2", "Table 1"), tables(third))
        // The total adds both prices, 5.50 + 4.00 = 9.50, while paid and tax come only from the
        // one bill.
        assertEquals(listOf("Total $ 9.50", "Total Paid $ 10.00", "Total Paid Tax 2.10"),
                listOf(R.id.grand_total, R.id.grand_total_paid, R.id.grand_total_tax).map { text(third, it) })

        select(third, "Table 1")
        assertEquals(listOf("1x Cola", "1x Fries"), TabFixtures.overview(third))
        // Paid is the bill's amount, so it can exceed the 5.50 price.
        assertEquals(listOf("$ 5.50", "Paid $ 10.00", "Paid Tax 2.10", "BILL"), rows(third))
        select(third, "Table 2")
        // Without a bill, the order shows zero paid, zero tax and NO_BILL.
        assertEquals(listOf("$ 4.00", "Paid $ 0.00", "Paid Tax 0.00", "NO_BILL"), rows(third))
    }

    @Test
    fun tapOpensTheBillsAndLongPressRemovesThem() {
        val activity = TabFixtures.start(2).get()
        val third = tab(activity, 2)
        select(third, "Table 1")
        val group = third.findViewById<View>(R.id.overzichtOrderGroup)
        // A DOWN then UP pair at (1, 1) delivers a full tap through dispatchTouchEvent rather than
        // performClick.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            group.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(BillActivity::class.java.name, intent.component!!.className)
        assertEquals(paidOrder, intent.getStringExtra("orderId"))

        // A long press plus confirm removes the order's bill. Both items go back to unpaid and the
        // paid total drops to zero. No currency is set in this test, so amounts show €.
        group.performLongClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("€ 5.50", "Paid € 0.00", "Paid Tax 0.00", "NO_BILL"), rows(third))
        assertEquals(listOf("0", "0"), paid(paidOrder))
        assertEquals("Total Paid € 0.00", text(third, R.id.grand_total_paid))

        group.performLongClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // A second long press finds no bill left and only shows a toast.
        assertEquals(activity.getString(R.string.billAlreadyDeleted), toast())
    }

    @Test
    fun deleteOneFinishedOrderThenClearAll() {
        val activity = TabFixtures.start(2).get()
        val third = tab(activity, 2)
        TabFixtures.row(TabFixtures.list(third), "Table 2").findViewById<View>(R.id.cancel).performClick()
        // Once confirmed, the row's cancel icon removes just that finished order.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Table 1"), tables(third))

        click(third, R.id.printButton)
        // On this tab, the print button, once confirmed, clears every finished order but leaves
        // the open Table 3 on the second tab.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(emptyList<String>(), tables(third))
        assertEquals(View.VISIBLE, third.findViewById<View>(R.id.no_orders).visibility)
        assertEquals(listOf("Table 3"), tables(tab(activity, 1)))

        click(third, R.id.printButton)
        // With nothing left, the button shows a toast instead of asking.
        assertEquals(activity.getString(R.string.noPrintItems), toast())
    }
}
