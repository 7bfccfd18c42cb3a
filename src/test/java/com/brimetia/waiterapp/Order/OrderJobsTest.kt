/*
 * Robolectric tests, one for each job a waiter does on the Order screen. The jobs covered are
 * adding items with and without sidenotes, changing and removing lines, searching a category,
 * serving seats, marking items served, and the clear, info and settings actions. Each test writes
 * a menu and opens Table 1 from MainActivity through OrderScreen, then taps through the screen. It
 * checks the rows in order_item, order_item_statistics, _order and the sidenote link table next to
 * what the screen shows. OrderScreen.reset runs both before and after every test.
 */
package com.brimetia.waiterapp.Order

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.brimetia.waiterapp.Order.OrderScreen.add
import com.brimetia.waiterapp.Order.OrderScreen.addMenu
import com.brimetia.waiterapp.Order.OrderScreen.addWithNotes
import com.brimetia.waiterapp.Order.OrderScreen.click
import com.brimetia.waiterapp.Order.OrderScreen.count
import com.brimetia.waiterapp.Order.OrderScreen.dialog
import com.brimetia.waiterapp.Order.OrderScreen.lineText
import com.brimetia.waiterapp.Order.OrderScreen.lines
import com.brimetia.waiterapp.Order.OrderScreen.menu
import com.brimetia.waiterapp.Order.OrderScreen.message
import com.brimetia.waiterapp.Order.OrderScreen.onLine
import com.brimetia.waiterapp.Order.OrderScreen.openTable
import com.brimetia.waiterapp.Order.OrderScreen.people
import com.brimetia.waiterapp.Order.OrderScreen.press
import com.brimetia.waiterapp.Order.OrderScreen.shown
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Settings.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** One test per job of the Order screen, each run from MainActivity the way a waiter does. */
@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    @Before fun setUp() = OrderScreen.reset()
    @After fun tearDown() = OrderScreen.reset()

    private fun text(order: Order, id: Int) = order.findViewById<TextView>(id).text.toString()

    @Test
    fun addAnItem() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        // One tap writes three linked rows: the item for seat 1 in Drinks, a statistics row with
        // the same _id, and the _order row it points to.
        assertEquals(1L, count("order_item", "_table='Table 1' AND seat=1 AND category='Drinks' AND _item='Cola'"))
        assertEquals(1L, count("order_item_statistics", "_id=(SELECT _id FROM order_item) AND category='Drinks'"))
        assertEquals(1L, count("_order", "_id=(SELECT order_id FROM order_item)"))
        assertEquals(listOf("Cola"), shown(lines(order)))
        // The total expects Cola at 2.00, and 2.00 × 0.21 = 0.42.
        assertEquals("€ 2.00", text(order, R.id.textViewSumPrice))
        assertEquals("TAX 0.42", text(order, R.id.textViewTaxPrice)) // tax_amount 21000: 21 %
    }

    @Test
    fun addAnItemWithSidenotes() {
        addMenu()
        val order = openTable()
        click(OrderScreen.types(order), "Drinks")
        addWithNotes(order, "Cola", "Lemon", "Ice")
        // Each ticked note makes one link row for the Cola item.
        assertEquals(2L, count("menu_sidenote_order_item", "order_item_id=(SELECT _id FROM order_item WHERE _item='Cola')"))
        val notes = OrderScreen.child(lines(order), "Cola").findViewById<android.widget.LinearLayout>(R.id.sideNotesLinearLayout)
        // Ice is expected before Lemon even though Lemon was ticked first.
        assertEquals(listOf("• Ice", "• Lemon"), (0 until notes.childCount).map {
            notes.getChildAt(it).findViewById<TextView>(R.id.sidenoteTextView).text.toString() })
        click(OrderScreen.items(order), "Water")
        // A plain tap right after must add no links, so the count stays at 2.
        assertEquals(2L, count("menu_sidenote_order_item"))
        assertEquals(listOf("Cola", "Water"), shown(lines(order)))

        // Notes ticked in a dialog closed with back do not stick to the next plain tap
        OrderScreen.longClick(OrderScreen.items(order), "Cola")
        click(dialog().findViewById<GridView>(R.id.menu_sidenotes)!!, "Ice")
        dialog().cancel()
        ShadowLooper.idleMainLooper()
        click(OrderScreen.items(order), "Cola")
        assertEquals(2L, count("menu_sidenote_order_item"))
    }

    @Test
    fun oneMoreRemoveOneRemoveAll() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        onLine(order, "Cola", R.id.add)
        onLine(order, "Cola", R.id.add)
        // Two taps on + give three Cola rows shown as one line, costing 3 × 2.00 = 6.00.
        assertEquals("3x", lineText(order, "Cola", R.id.multiplication))
        assertEquals("€ 6.00", text(order, R.id.textViewSumPrice))
        // A short tap on cancel removes one row. A long press asks before removing the whole line,
        // and on OK the order goes with it.
        onLine(order, "Cola", R.id.cancel)
        assertEquals(2L, count("order_item"))
        onLine(order, "Cola", R.id.cancel, long = true)
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(0L, count("order_item") + count("order_item_statistics") + count("_order"))
        // With no lines left, the add_items2 view is visible again.
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.add_items2).visibility)
    }

    @Test
    fun searchTheCategory() {
        addMenu()
        val order = openTable()
        click(OrderScreen.types(order), "Drinks")
        // Filtering works on the typed text within the chosen category, and an empty query brings
        // both items back.
        OrderScreen.search(order, "Co")
        assertEquals(listOf("Cola"), shown(OrderScreen.items(order)))
        OrderScreen.search(order, "")
        assertEquals(listOf("Cola", "Water"), shown(OrderScreen.items(order)))
    }

    @Test
    fun searchClosesByItsCloseControl() {
        addMenu()
        val order = openTable()
        click(OrderScreen.types(order), "Drinks")
        val menu = order.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        val search = menu.findItem(R.id.action_search).actionView as SearchView
        // The search view's inner buttons carry framework ids, looked up by name in the android
        // package.
        fun tap(name: String) = search.findViewById<View>(order.resources.getIdentifier(name, "id", "android")).performClick()
        assertTrue(search.isShown)
        tap("search_button")
        // Expanding the search hides the info action.
        assertFalse(menu.findItem(R.id.action_info).isVisible)
        OrderScreen.search(order, "wat")
        assertEquals(listOf("Water"), shown(OrderScreen.items(order)))
        tap("search_close_btn") // clears the text
        tap("search_close_btn") // closes the search
        // Collapsing must also drop the "wat" filter.
        assertEquals(listOf("Cola", "Water"), shown(OrderScreen.items(order)))
        assertTrue(search.isIconified && menu.findItem(R.id.action_info).isVisible && menu.findItem(R.id.action_refresh).isVisible)
    }

    @Test
    fun seats() {
        addMenu()
        OrderScreen.setting("enableSeating", true)
        val order = openTable()
        // Three people are set, and serving starts on seat 1.
        press(people(3), BUTTON_POSITIVE)
        assertEquals("Serving SEAT 1  [ 3 ]", text(order, R.id.seating_information_text))
        order.findViewById<View>(R.id.seating_information_layout).performClick()
        // Seat S2 is chosen before Cola is added, so Cola lands on seat 2.
        click(dialog().findViewById<GridView>(R.id.gridview_seats)!!, "S2")
        add(order, "Drinks", "Cola")
        order.findViewById<View>(R.id.seating_information_layout).performClick()
        dialog().findViewById<View>(R.id.all_seats_button)!!.performClick()
        assertEquals("Serving SEAT ALL  [ 3 ]", text(order, R.id.seating_information_text))
        click(OrderScreen.items(order), "Water")
        press(dialog(), BUTTON_POSITIVE) // the warning: added for every seat
        // Cola stays a single row on seat 2, while the all-seats Water becomes one row per seat: 3
        // rows for 3 people.
        assertEquals(1L, count("order_item", "_item='Cola' AND seat=2"))
        assertEquals(3L, count("order_item", "_item='Water'"))
        assertEquals(3, OrderScreen.db().get_number_of_people_from_id_order(OrderScreen.db().get_unfinished_order_id_order_item("Table 1")!!))
        // Dropping to one person warns about seats 2 and 3. OK removes Cola on seat 2 and Water on
        // seats 2 and 3, leaving only Water on seat 1.
        menu(order, R.id.action_people)
        press(people(1), BUTTON_POSITIVE)
        assertTrue(message(dialog()).startsWith("The seats [2, 3]"))
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(1L, count("order_item"))
        assertEquals(1L, count("order_item", "_item='Water' AND seat=1"))
    }

    @Test
    fun markItemsServed() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        click(OrderScreen.items(order), "Water")
        order.findViewById<Button>(R.id.buttonCheckItems).performClick()
        val checklist = dialog().findViewById<ListView>(R.id.checkListview)!!
        // Ticking Cola and pressing OK marks only Cola served in the database.
        click(checklist, "Cola")
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(listOf(1, 0), listOf(OrderScreen.served("Cola"), OrderScreen.served("Water")))
        // Drawables are compared by the resource id they were created from.
        val green = shadowOf(ContextCompat.getDrawable(order, R.drawable.buttonshapelightgreen)).createdFromResId
        assertEquals(green, shadowOf(OrderScreen.child(lines(order), "Cola").background).createdFromResId)
        order.findViewById<Button>(R.id.buttonCheckItems).performClick()
        // Check all ticks every line, so Water becomes served too.
        dialog().findViewById<Button>(R.id.checkAllButton)!!.performClick()
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(1, OrderScreen.served("Water"))
        order.onBackPressed()
        // Pause and resume make MainActivity rebuild its grid. With both items served, the first
        // table's tile is expected to carry a green SRC_ATOP filter.
        OrderScreen.main.pause().resume()
        ShadowLooper.idleMainLooper()
        val tile = OrderScreen.main.get().findViewById<GridView>(R.id.gridview).getChildAt(0).findViewById<ImageView>(R.id.image1)
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(order, R.color.green), PorterDuff.Mode.SRC_ATOP), tile.colorFilter)
    }

    @Test
    fun clearTipsAndSettingsLink() {
        var order = openTable()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // No menu has been written yet, so the add-items sign is expected to start Settings for a
        // result.
        order.findViewById<View>(R.id.add_items_sign).performClick()
        val settings = shadowOf(order).nextStartedActivityForResult
        assertEquals(Settings::class.java.name, settings.intent.component!!.className)
        // Delivering result code 0 (RESULT_CANCELED) with no data is expected to finish the Order
        // screen.
        shadowOf(order).receiveResult(settings.intent, 0, null)
        assertTrue(order.isFinishing)

        addMenu()
        order = openTable()
        add(order, "Drinks", "Cola")
        menu(order, R.id.action_info)
        assertEquals(order.getString(R.string.longPressOrder), message(dialog()))
        // Refresh asks first. OK deletes the table's rows in all three tables and closes the
        // screen.
        menu(order, R.id.action_refresh)
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(0L, count("order_item") + count("order_item_statistics") + count("_order"))
        assertTrue(order.isFinishing)
    }
}
