/*
 * Robolectric tests of the open-tabs page of MainActivity. Each test writes orders straight into
 * the database through TabFixtures, starts the activity on pager page 1 and drives the list,
 * buttons and dialogs by hand. They check how orders are listed, grouped and summed, and how edit,
 * delete, pay and finish act on the selected table. They also check how turning payment and tax
 * off changes the buttons. The @Before reset gives every test an empty database, and the expected
 * table lists rely on that.
 */
package com.brimetia.waiterapp.Main

import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.brimetia.waiterapp.Billing.BillActivity
import com.brimetia.waiterapp.Main.TabFixtures.click
import com.brimetia.waiterapp.Main.TabFixtures.item
import com.brimetia.waiterapp.Main.TabFixtures.order
import com.brimetia.waiterapp.Main.TabFixtures.press
import com.brimetia.waiterapp.Main.TabFixtures.select
import com.brimetia.waiterapp.Main.TabFixtures.tab
import com.brimetia.waiterapp.Main.TabFixtures.tables
import com.brimetia.waiterapp.Main.TabFixtures.text
import com.brimetia.waiterapp.Main.TabFixtures.toast
import com.brimetia.waiterapp.Order.Order
import com.brimetia.waiterapp.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenTabsTest {
    @Before
    fun fresh() = TabFixtures.fresh()

    @Test
    fun openTabsListOrdersWithTotalTaxAndUnpaidIcon() {
        // Four items for Table 1 sum to 2.50 + 2.50 + 2.50 + 3.00 = 10.50. The two plain Colas
        // fold into one line, while the Cola with a note stays apart.
        order("Table 1", item("Cola", "2.50"), item("Cola", "2.50"), item("Cola", "2.50", "ice"), item("Fries", "3.00"))
        order("Table 2", item("Beer", "4.00"))
        // Table 2 is written last and is expected above Table 1.
        val second = tab(TabFixtures.start(1).get(), 1)
        assertEquals(listOf("Table 2", "Table 1"), tables(second))

        select(second, "Table 1")
        assertEquals("Table 1", text(second, R.id.orderTextView))
        assertEquals(listOf("2x Cola", "1x Cola • ice", "1x Fries"), TabFixtures.overview(second))
        assertEquals("€ 10.50", text(second, R.id.overzichtOrderTextViewPrice))
        // 21 % (stored as 21000) of 10.50
        assertEquals("Tax 2.20", text(second, R.id.overzichtOrderTextViewTax))

        val paid = TabFixtures.row(TabFixtures.list(second), "Table 1").findViewById<ImageView>(R.id.paid)
        // An unpaid order shows the red icon, and tapping it is expected to raise the
        // billAlreadyDeleted toast.
        assertEquals(R.drawable.ic_not_interested_red_24dp, shadowOf(paid.drawable).createdFromResId)
        paid.performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.billAlreadyDeleted), toast())
    }

    @Test
    fun editOpensOrderAndDeleteRemovesTheTab() {
        val gone = order("Table 1", item("Cola", "2.50"))
        order("Table 2", item("Beer", "4.00"))
        val activity = TabFixtures.start(1).get()
        val second = tab(activity, 1)

        // Edit with no table selected must warn and start nothing.
        click(second, R.id.aanpasButton)
        assertEquals(activity.getString(R.string.noTableNbSelected), toast())
        select(second, "Table 2")
        // a touch that is cancelled, as when a parent takes it over, clicks nothing
        val edit = second.findViewById<View>(R.id.aanpasButton)
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1f, 1f, 0))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        click(second, R.id.aanpasButton)
        // The Order screen receives the table name as the intent's action.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Order::class.java.name, intent.component!!.className)
        assertEquals("Table 2", intent.action)

        // The row's cancel button asks first. The positive button deletes the order's item rows,
        // so itemIds comes back empty, and resets the header to the tafelOfTakeOutNummer text.
        TabFixtures.row(TabFixtures.list(second), "Table 1").findViewById<View>(R.id.cancel).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Table 2"), tables(second))
        assertEquals(emptyList<String>(), TabFixtures.itemIds(gone))
        assertEquals(activity.getString(R.string.tafelOfTakeOutNummer), text(second, R.id.orderTextView))
    }

    @Test
    fun payOpensBillsAndFinishMovesTheTabToTheThirdTab() {
        val orderId = order("Table 1", item("Cola", "2.50"))
        order("Table 2", item("Beer", "4.00"))
        val activity = TabFixtures.start(1).get()
        val second = tab(activity, 1)

        select(second, "Table 1")
        // Payment is on by default, so the print button reads pay and starts BillActivity for a
        // result, carrying the order id as the orderId extra.
        assertEquals(activity.getString(R.string.pay), text(second, R.id.printButton))
        click(second, R.id.printButton)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BillActivity::class.java.name, intent.component!!.className)
        assertEquals(orderId, intent.getStringExtra("orderId"))

        click(second, R.id.finishButton)
        assertEquals(activity.getString(R.string.finished_tab), toast())
        assertEquals(listOf("Table 2"), tables(second))
        // Tab index 2 is the finished-orders page, which now holds the finished table.
        assertEquals(listOf("Table 1"), tables(tab(activity, 2)))
    }

    @Test
    fun withPaymentAndTaxOffPrintButtonFinishes() {
        // commit writes synchronously, so both values are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enablePayment", false).putBoolean("enableTax", false).commit()
        order("Table 1", item("Cola", "2.50"))
        val activity = TabFixtures.start(1).get()
        val second = tab(activity, 1)

        select(second, "Table 1")
        assertEquals(activity.getString(R.string.finish), text(second, R.id.printButton))
        assertEquals(View.GONE, second.findViewById<View>(R.id.finishButton).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.overzichtOrderTextViewTax).visibility)
        assertEquals(View.GONE, TabFixtures.row(TabFixtures.list(second), "Table 1").findViewById<View>(R.id.paid).visibility)
        // Print now finishes the order directly: no activity starts and the table moves from page
        // 1 to page 2.
        click(second, R.id.printButton)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        assertEquals(emptyList<String>(), tables(second))
        assertEquals(listOf("Table 1"), tables(tab(activity, 2)))
    }
}
