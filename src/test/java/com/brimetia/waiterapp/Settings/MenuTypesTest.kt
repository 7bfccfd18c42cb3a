/*
 * Exercises the settings editor for menu types through one dialog: adding, renaming, reordering
 * and removing types, and how each change reaches menu items and order items. Renames cascade to
 * the type of menu items and to the category of order items and their statistics. Removing a type
 * in use first asks through a warning, and ticking don't-show-again lets later removals of types
 * in use go straight through.
 */
package com.brimetia.waiterapp.Settings

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.LinearLayout
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.mobeta.android.dslv.DragSortListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MenuTypesTest {

    @Test
    fun addRenameReorderAndRemoveTypes() {
        val s = openSettings()
        val db = SQLiteAdapter(s).openToWrite()
        val d = s.tap("menu_types")!!
        for (type in listOf("Food", "Drinks", "Desserts")) {
            d.type(R.id.menuItem1, type)
            d.clickView(R.id.button1)
        }
        // Steak under Food and Cake under Desserts, with Steak ordered, put Food and Desserts in
        // use.
        db.insert_menu_item(null, "Steak", "12.50", "Food")
        db.insert_menu_item(null, "Cake", "4.00", "Desserts")
        db.insert_order_item(null, "Table 1", "Steak", "12.50", 0, 0, "Food", "1", "o1", 1, 0)
        db.insert_order_item_statistics(null, "Table 1", "Steak", "12.50", 0, 0, "Food", "1", "o1", 1, 0)
        val list = d.findViewById<DragSortListView>(R.id.player_names)

        click(list, 0)
        d.type(R.id.menuItem2, "Mains")
        d.clickView(R.id.button_change_menuitem)
        assertEquals(listOf("Mains", "Drinks", "Desserts"), rows(list))
        assertEquals(listOf(listOf("Steak", "Mains"), listOf("Cake", "Desserts")), db.queue_all_menu_item().read("_item", "type"))
        // The order item and its statistics copy store the category as text, so the rename is
        // written into both.
        assertEquals(listOf(listOf("Mains")), db.queue_all_order_item().read("category"))
        assertEquals(listOf(listOf("Mains")), db.queue_all_order_item_statistics().read("category"))
        // a name already listed is not taken
        click(list, 1)
        // Drinks cannot become Mains because Mains is already listed; the list and the table stay
        // as they were.
        d.type(R.id.menuItem2, "Mains")
        d.clickView(R.id.button_change_menuitem)
        assertEquals(listOf("Mains", "Drinks", "Desserts"), rows(list))
        assertEquals(listOf(listOf("Mains"), listOf("Drinks"), listOf("Desserts")), db.queue_all_menu_type().read("type"))

        // Desserts moves from the end to the top, and the table follows the new order.
        list.moveItem(2, 0)
        assertEquals(listOf("Desserts", "Mains", "Drinks"), rows(list))
        assertEquals(listOf(listOf("Desserts"), listOf("Mains"), listOf("Drinks")), db.queue_all_menu_type().read("type"))

        // a type in use asks first, and back keeps it; "don't show again" skips the question next time
        tapRemove(list, 1)
        assertFalse(d.isShowing)
        // cancel acts as back: nothing is removed and the editor returns.
        warning().cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(d.isShowing)
        assertEquals(listOf("Desserts", "Mains", "Drinks"), rows(list))
        tapRemove(list, 1)
        warning().findViewById<LinearLayout>(R.id.dontShowMeAgainCheckboxLayout)!!.performClick()
        warning().button(BUTTON_POSITIVE)
        assertTrue(d.isShowing)
        // Desserts is in use by Cake but goes without a warning because don't-show-again was
        // ticked, so no warning is answered here.
        tapRemove(list, 0)
        assertEquals(listOf("Drinks"), rows(list))
        assertEquals(listOf(listOf("Drinks")), db.queue_all_menu_type().read("type"))
        // Cake went with Desserts, and Steak went with Mains, taking Steak's order item along.
        assertEquals(emptyList<Any>(), db.queue_all_menu_item().read("_item"))
        assertEquals(emptyList<Any>(), db.queue_all_order_item().read("_item"))
    }
}
