/*
 * Exercises the settings editor for sidenotes, whose top list chooses a menu item and whose lower
 * list holds that item's notes. The first test adds, renames, reorders and removes notes, and
 * checks that an order item linked to a note follows the renamed note. The second covers copying:
 * the neutral button hides the dialog and opens the sliding panel of menu items in the Settings
 * screen, and tapping one copies its notes to the chosen item before the dialog returns. slide
 * must run after each panel change, since the panel only moves while frames are drawn.
 */
package com.brimetia.waiterapp.Settings

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.ListView
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.mobeta.android.dslv.DragSortListView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MenuSidenoteDialogTest {

    /** Draws frames while the clock runs, as the screen does, so the panel's slide animation ends. */
    private fun Settings.slide() {
        // A 1 by 1 bitmap is enough because only the drawing pass matters, not its pixels; 60
        // rounds of 20 ms advance the clock 1.2 seconds.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        repeat(60) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            window.decorView.draw(canvas)
        }
    }

    @Test
    fun addRenameReorderAndRemoveSidenotes() {
        val s = openSettings()
        val db = SQLiteAdapter(s).openToWrite()
        db.insert_menu_item(null, "Steak", "12.50", "Food")
        db.insert_menu_item(null, "Fish", "10.00", "Food")
        val d = s.tap("menu_sidenotes")!!
        val choice = d.findViewById<ListView>(R.id.player_types)
        // The top list here lists menu items, in insert order.
        assertEquals(listOf("Steak", "Fish"), rows(choice))
        click(choice, 0)
        for (note in listOf("Rare", "Medium", "Well done")) {
            d.type(R.id.menuItem1, note)
            d.clickView(R.id.button1)
        }
        val notes = d.findViewById<DragSortListView>(R.id.player_names)
        // The id of Medium, read from the table, so an order item can be linked to it.
        val medium = db.queue_all_menu_sidenote().read("_id", "sidenote").first { it[1] == "Medium" }[0]!!
        // Links Medium to the key orderItem1, which has no order_item row of its own in this test.
        db.insert_menu_sidenote_order_item(null, medium, "orderItem1")

        // renaming changes that one note; the order that has it shows the new text
        click(notes, 1)
        d.type(R.id.menuItem2, "Pink")
        d.clickView(R.id.button_change_menuitem)
        assertEquals(listOf(listOf("Rare"), listOf("Pink"), listOf("Well done")), db.queue_all_menu_sidenote().read("sidenote"))

        // reordering writes the notes back with their ids, so the order keeps its note
        notes.moveItem(0, 2)
        assertEquals(listOf("Pink", "Well done", "Rare"), rows(notes))
        assertEquals(listOf(listOf("Pink"), listOf("Well done"), listOf("Rare")), db.queue_all_menu_sidenote().read("sidenote"))
        assertEquals(listOf("Pink"), db.get_sidenotes_order_item("orderItem1").map { it.sidenote })

        // Removing Well done shows no warning; the list and the table drop it at once.
        tapRemove(notes, 1)
        assertEquals(listOf("Pink", "Rare"), rows(notes))
        assertEquals(listOf(listOf("Pink"), listOf("Rare")), db.queue_all_menu_sidenote().read("sidenote"))
    }

    @Test
    fun copyTakesTheNotesOfTheMenuItemTappedInThePanel() {
        val s = openSettings()
        val db = SQLiteAdapter(s).openToWrite()
        db.insert_menu_item(null, "Steak", "12.50", "Food")
        db.insert_menu_item(null, "Fish", "10.00", "Food")
        val steak = db.queue_all_menu_item().read("_id")[0][0]!!
        db.insert_menu_sidenote(null, "Rare", steak)
        db.insert_menu_sidenote(null, "Medium", steak)
        val d = s.tap("menu_sidenotes")!!
        // Fish is chosen as the target of the copy.
        click(d.findViewById(R.id.player_types), 1)
        val notes = d.findViewById<DragSortListView>(R.id.player_names)
        val panel = s.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        val menuItems = s.findViewById<ListView>(R.id.menuItemsListView)

        // The neutral button starts the copy.
        d.button(BUTTON_NEUTRAL)
        s.slide()
        assertFalse(d.isShowing)
        // The panel rests at its anchor point, listing every menu item.
        assertEquals(PanelState.ANCHORED, panel.panelState)
        assertEquals(listOf("Steak", "Fish"), rows(menuItems))
        // Tapping Steak copies Rare and Medium to Fish, collapses the panel and shows the dialog
        // again.
        click(menuItems, 0)
        s.slide()
        assertTrue(d.isShowing)
        assertEquals(PanelState.COLLAPSED, panel.panelState)
        assertEquals(listOf("Rare", "Medium"), rows(notes))
        assertEquals(listOf(listOf("Rare"), listOf("Medium")), db.queue_all_menu_sidenote_menu_item("Fish").read("sidenote"))

        // closing the panel without a choice brings the dialog back as it was
        d.button(BUTTON_NEUTRAL)
        s.slide()
        // The panel's close button belongs to the Settings layout, not to the dialog.
        s.findViewById<Button>(R.id.sideNotesCopyCloseButton).performClick()
        s.slide()
        assertTrue(d.isShowing)
        assertEquals(listOf("Rare", "Medium"), rows(notes))
    }
}
