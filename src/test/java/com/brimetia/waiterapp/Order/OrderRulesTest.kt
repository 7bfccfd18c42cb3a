/*
 * Robolectric tests of the rules beneath the Order screen's jobs, each run on Table 1 through the
 * OrderScreen helpers. They pin how totals and tax follow the settings, and that a category is
 * still reachable when the types grid holds many types. They check that an added copy keeps its
 * own category and that the order row is rebuilt after the last item goes. They also cover how
 * sidenotes decide which line an item joins, and how seats behave when adding for all seats or
 * lowering the people count. Finally they check when served flags reach the database.
 */
package com.brimetia.waiterapp.Order

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.brimetia.waiterapp.Order.OrderScreen.add
import com.brimetia.waiterapp.Order.OrderScreen.addMenu
import com.brimetia.waiterapp.Order.OrderScreen.addWithNotes
import com.brimetia.waiterapp.Order.OrderScreen.click
import com.brimetia.waiterapp.Order.OrderScreen.count
import com.brimetia.waiterapp.Order.OrderScreen.dialog
import com.brimetia.waiterapp.Order.OrderScreen.line
import com.brimetia.waiterapp.Order.OrderScreen.menu
import com.brimetia.waiterapp.Order.OrderScreen.message
import com.brimetia.waiterapp.Order.OrderScreen.onLine
import com.brimetia.waiterapp.Order.OrderScreen.openTable
import com.brimetia.waiterapp.Order.OrderScreen.people
import com.brimetia.waiterapp.Order.OrderScreen.press
import com.brimetia.waiterapp.Order.OrderScreen.served
import com.brimetia.waiterapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The rules the Order screen jobs rest on: totals and tax, seats, sidenote matching, served state. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    @Before fun setUp() = OrderScreen.reset()
    @After fun tearDown() = OrderScreen.reset()

    private fun text(order: Order, id: Int) = order.findViewById<TextView>(id).text.toString()
    /**
     * Tapping the seat bar opens the seat picker dialog.
     */
    private fun seatBar(order: Order) = order.findViewById<View>(R.id.seating_information_layout).performClick()

    @Test
    fun totalsAndTax() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        // tax_amount changes after the first Cola, so the next update reads 0. The total is 2 ×
        // 2.00 = 4.00 and the label reads NO TAX.
        PreferenceManager.getDefaultSharedPreferences(order).edit().putInt("tax_amount", 0).commit()
        onLine(order, "Cola", R.id.add)
        assertEquals("€ 4.00", text(order, R.id.textViewSumPrice))
        assertEquals("NO TAX", text(order, R.id.textViewTaxPrice))
        OrderScreen.setting("enableTax", false)
        // The enableTax change is expected to take effect after pause and resume, which hides the
        // tax label.
        OrderScreen.screen.pause().resume()
        assertEquals(View.GONE, order.findViewById<View>(R.id.textViewTaxPrice).visibility)
    }

    @Test
    fun moreTypesThanTheGridShows() {
        addMenu()
        // Twelve extra types sit on top of the menu's own, and Food must still be reachable.
        for (i in 1..12) OrderScreen.db().insert_menu_type(null, "Type $i")
        val order = openTable()
        OrderScreen.screen.pause().resume() // the types grid now sizes itself on the next layout
        click(OrderScreen.types(order), "Food")
        assertEquals(listOf("Soup"), OrderScreen.shown(OrderScreen.items(order)))
    }

    @Test
    fun oneMoreKeepsTheItemsCategory() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        click(OrderScreen.types(order), "Food")
        // + copies the line's own category, not the category open in the grid, into both tables.
        onLine(order, "Cola", R.id.add)
        assertEquals(2L, count("order_item", "category='Drinks'"))
        assertEquals(2L, count("order_item_statistics", "category='Drinks'"))
    }

    @Test
    fun theOrderRowComesBackAfterTheLastItemWasRemoved() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        // Removing the only item also removes its _order row and shows the noOrder toast.
        onLine(order, "Cola", R.id.cancel)
        assertEquals(order.getString(R.string.noOrder), ShadowToast.getTextOfLatestToast())
        assertEquals(0L, count("_order"))
        click(OrderScreen.items(order), "Water")
        // The next item creates a new _order row that its item points to.
        assertEquals(1L, count("_order", "_id=(SELECT order_id FROM order_item)"))
    }

    @Test
    fun sidenotesMatchLines() {
        addMenu()
        val order = openTable()
        click(OrderScreen.types(order), "Drinks")
        // Three Cola lines follow: one with Ice, one plain, and one with Ice and Lemon. Items with
        // different notes do not merge here.
        addWithNotes(order, "Cola", "Ice")
        click(OrderScreen.items(order), "Cola")
        addWithNotes(order, "Cola", "Ice", "Lemon")
        line(order, "Cola", 1).findViewById<View>(R.id.add).performClick()
        assertEquals("2x", line(order, "Cola", 1).findViewById<TextView>(R.id.multiplication).text.toString())
        assertEquals("1x", line(order, "Cola", 0).findViewById<TextView>(R.id.multiplication).text.toString())
        assertEquals(4L, count("menu_sidenote_order_item"))
        line(order, "Cola", 2).findViewById<View>(R.id.cancel).performClick()
        line(order, "Cola", 0).findViewById<View>(R.id.cancel).performClick()
        assertEquals(2L, count("order_item"))
        assertEquals(2L, count("menu_sidenote_order_item"))
        assertEquals(1, OrderScreen.lines(order).adapter.count)
    }

    @Test
    fun allSeatsKeepTheSidenotesAndRemoveWarns() {
        addMenu()
        OrderScreen.setting("enableSeating", true)
        val order = openTable()
        press(people(2), BUTTON_POSITIVE)
        seatBar(order)
        dialog().findViewById<View>(R.id.all_seats_button)!!.performClick()
        click(OrderScreen.types(order), "Drinks")
        addWithNotes(order, "Cola", "Ice")
        // An all-seats add warns first. OK adds one Cola per seat, each with its own Ice link.
        assertEquals(order.getString(R.string.adding_all_seats_warning), message(dialog()))
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(2L, count("order_item", "_item='Cola'"))
        assertEquals(2L, count("menu_sidenote_order_item"))
        // Removing one of those copies warns again. After idling, OK deletes one item row and one
        // link.
        line(order, "Cola", 1).findViewById<View>(R.id.cancel).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(order.getString(R.string.removing_all_seats_warning), message(dialog()))
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(1L, count("order_item"))
        assertEquals(1L, count("menu_sidenote_order_item"))
    }

    @Test
    fun loweringThePeopleCount() {
        addMenu()
        OrderScreen.setting("enableSeating", true)
        val order = openTable()
        press(people(3), BUTTON_POSITIVE)
        seatBar(order)
        // Seat 3 of 3 gets the Cola with Ice.
        click(dialog().findViewById(R.id.gridview_seats)!!, "S3")
        click(OrderScreen.types(order), "Drinks")
        addWithNotes(order, "Cola", "Ice")
        // Cancel in the warning keeps seat 3 and its order
        menu(order, R.id.action_people)
        press(people(2), BUTTON_POSITIVE)
        assertEquals("The seats [3] still have orders. These orders will be removed.", message(dialog()))
        press(dialog(), BUTTON_NEGATIVE)
        assertEquals("Serving SEAT 3  [ 3 ]", text(order, R.id.seating_information_text))
        assertEquals(1L, count("order_item"))
        // OK with "don't show me again" removes the seat's items and their sidenote links
        menu(order, R.id.action_people)
        press(people(2), BUTTON_POSITIVE)
        dialog().findViewById<View>(R.id.dontShowMeAgainCheckboxLayout)!!.performClick()
        press(dialog(), BUTTON_POSITIVE)
        // The serving seat falls to the new highest seat, 2. Seat 3's item, statistics row and
        // link are all gone.
        assertEquals("Serving SEAT 2  [ 2 ]", text(order, R.id.seating_information_text))
        assertEquals(0L, count("order_item") + count("order_item_statistics") + count("menu_sidenote_order_item"))
        // Then lowering removes without asking
        click(OrderScreen.items(order), "Water")
        menu(order, R.id.action_people)
        // The picker is taken before the reset so it can still be pressed. A null latest dialog
        // afterwards shows that no warning was raised.
        val picker = people(1)
        ShadowDialog.reset()
        press(picker, BUTTON_POSITIVE)
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(0L, count("order_item"))
    }

    @Test
    fun loweringThePeopleCountOfATableWithoutOrder() {
        addMenu()
        OrderScreen.setting("enableSeating", true)
        val order = openTable()
        press(people(3), BUTTON_POSITIVE)
        menu(order, R.id.action_people)
        press(people(2), BUTTON_POSITIVE)
        // With no items there is no warning, and the serving seat follows the new count.
        assertEquals("Serving SEAT 2  [ 2 ]", text(order, R.id.seating_information_text))
    }

    @Test
    fun servedStateReachesTheDatabase() {
        addMenu()
        val order = openTable()
        add(order, "Drinks", "Cola")
        click(OrderScreen.items(order), "Water")
        val check = order.findViewById<Button>(R.id.buttonCheckItems)
        check.performClick()
        val all = dialog().findViewById<Button>(R.id.checkAllButton)!!
        all.performClick()
        // The check-all button flips to checkNone. A second tap unticks everything, so OK leaves
        // both items unserved.
        assertEquals(order.getString(R.string.checkNone), all.text.toString())
        all.performClick()
        press(dialog(), BUTTON_POSITIVE)
        assertEquals(listOf(0, 0), listOf(served("Cola"), served("Water")))
        check.performClick()
        click(dialog().findViewById<ListView>(R.id.checkListview)!!, "Cola")
        // A tick reaches the database at once, before OK, and the negative button puts it back to
        // 0.
        assertEquals(1, served("Cola"))
        press(dialog(), BUTTON_NEGATIVE)
        assertEquals(0, served("Cola"))
    }
}
