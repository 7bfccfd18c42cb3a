/*
 * Exercises the settings editor for menu items: tapping a type in the dialog's type list shows
 * that type's items, and the input fields and buttons add, rename, reprice, reorder and remove
 * them. Each step is checked both in the dialog's list and in the tables, including how order
 * items and sidenotes follow their menu item. A removal or move that needs confirmation hides the
 * editor, shows a warning, and brings the editor back after the answer.
 */
package com.brimetia.waiterapp.Settings

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.ListView
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.mobeta.android.dslv.DragSortListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuItemDialogTest {

    @Test
    fun addEditReorderAndRemoveItemsOfAType() {
        val s = openSettings()
        val db = SQLiteAdapter(s).openToWrite()
        db.insert_menu_type(null, "Food")
        db.insert_menu_type(null, "Drinks")
        // The types are inserted before the dialog opens, so its type list shows them in insert
        // order.
        val d = s.tap("menu_items")!!
        val types = d.findViewById<ListView>(R.id.player_types)
        assertEquals(listOf("Food", "Drinks"), rows(types))
        click(types, 0)
        // Prices are normalised: 12,5 is stored as 12.50, while cheap is refused with a toast and
        // never listed.
        for ((name, price) in listOf("Steak" to "12,5", "Soup" to "4", "Pie" to "cheap")) {
            d.type(R.id.menuItem1, name)
            d.type(R.id.price1, price)
            d.clickView(R.id.button1)
        }
        assertEquals(s.getString(R.string.notValidPrice), ShadowToast.getTextOfLatestToast())
        val items = d.findViewById<DragSortListView>(R.id.player_names)
        assertEquals(listOf("Steak", "Soup"), rows(items))

        // Soup is now ordered, so renaming it is expected to carry the new name and price into the
        // order item too.
        db.insert_order_item(null, "Table 1", "Soup", "4.00", 0, 0, "Food", "1", "o1", 1, 0)
        click(items, 1)
        d.type(R.id.menuItem2, "Broth")
        d.type(R.id.price2, "5")
        d.clickView(R.id.button_change_menuitem)
        assertEquals(listOf(listOf("Broth", "5.00")), db.queue_all_order_item().read("_item", "price"))

        // the moved rows keep their ids, so the sidenotes stay with their item
        val steak = db.queue_all_menu_item().read("_id")[0][0]!!
        db.insert_menu_sidenote(null, "Rare", steak)
        // moveItem does what a drag does: Steak goes from position 0 to 1 and the table is
        // rewritten in that order.
        items.moveItem(0, 1)
        assertEquals(listOf("Broth", "Steak"), rows(items))
        assertEquals(listOf(listOf("Broth", "5.00", "Food"), listOf("Steak", "12.50", "Food")), db.queue_all_menu_item().read("_item", "price", "type"))
        assertEquals(listOf(listOf("Rare")), db.queue_all_menu_sidenote_menu_item("Steak").read("sidenote"))

        // an item that is ordered asks before it goes, with its order items
        tapRemove(items, 0)
        // The editor hides while the warning is up.
        assertFalse(d.isShowing)
        warning().button(BUTTON_POSITIVE)
        assertTrue(d.isShowing)
        assertEquals(listOf("Steak"), rows(items))
        assertEquals(listOf(listOf("Steak")), db.queue_all_menu_item().read("_item"))
        assertEquals(emptyList<Any>(), db.queue_all_order_item().read("_item"))

        // adding a listed name again only takes the new price, on the same row; its orders stay
        db.insert_order_item(null, "Table 1", "Steak", "12.50", 0, 0, "Food", "2", "o2", 1, 0)
        d.type(R.id.menuItem1, "Steak")
        d.type(R.id.price1, "14")
        d.clickView(R.id.button1)
        // No warning was shown, so the editor stayed open.
        assertTrue(d.isShowing)
        assertEquals(listOf("Steak"), rows(items))
        // Same id as before, with the new price written as 14.00.
        assertEquals(listOf(listOf(steak, "14.00")), db.queue_all_menu_item().read("_id", "price"))
        assertEquals(listOf(listOf("Steak")), db.queue_all_order_item().read("_item"))
    }

    @Test
    fun addingANameOfAnotherTypeMovesItThereOnlyAfterOk() {
        val s = openSettings()
        val db = SQLiteAdapter(s).openToWrite()
        db.insert_menu_type(null, "Food")
        db.insert_menu_type(null, "Drinks")
        db.insert_menu_item(null, "Fish", "10.00", "Food")
        // Kept to show that the item keeps its row when it changes type.
        val fish = db.queue_all_menu_item().read("_id")[0][0]
        val d = s.tap("menu_items")!!
        // Position 1 is Drinks, so the editor now lists the items of Drinks, which is empty.
        click(d.findViewById(R.id.player_types), 1)
        val items = d.findViewById<DragSortListView>(R.id.player_names)

        d.type(R.id.menuItem1, "Fish")
        d.type(R.id.price1, "3")
        d.clickView(R.id.button1)
        // Declining the warning leaves Fish in Food at 10.00 and Drinks empty.
        warning().button(BUTTON_NEGATIVE)
        assertEquals(emptyList<String>(), rows(items))
        assertEquals(listOf(listOf(fish, "Fish", "10.00", "Food")), db.queue_all_menu_item().read("_id", "_item", "price", "type"))

        d.type(R.id.menuItem1, "Fish")
        d.type(R.id.price1, "3")
        d.clickView(R.id.button1)
        // Confirming moves Fish to Drinks with price 3.00 on its existing row.
        warning().button(BUTTON_POSITIVE)
        assertEquals(listOf("Fish"), rows(items))
        assertEquals(listOf(listOf(fish, "Fish", "3.00", "Drinks")), db.queue_all_menu_item().read("_id", "_item", "price", "type"))
    }
}
