/*
 * Starts MainActivity under Robolectric against orders written straight through SQLiteAdapter and
 * preferences set before the start. It then checks what the activity shows and what it writes
 * back: tile tints and names, take-out numbering, tab tinting, menu actions, the choice of layout
 * by old databases, and the one-time migration of stored preferences.
 */
package com.brimetia.waiterapp.Main

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.astuetz.PagerSlidingTabStrip
import com.brimetia.waiterapp.Order.Order
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.Settings.Settings
import com.brimetia.waiterapp.Statistics.Statistics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The default preferences hold settings such as the table count and night mode. Table names
     * and currency live in a separate named file.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = resetDatabaseHelper()

    /**
     * Idles the main looper after setup, so work the activity posted has run before any assertion.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun tiles(activity: MainActivity): List<View> {
        val grid = activity.findViewById<GridView>(R.id.gridview)
        // getView with a null convertView builds a fresh tile for every adapter position,
        // including positions not on screen.
        return (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
    }

    private fun names(activity: MainActivity) = tiles(activity).map { it.findViewById<TextView>(R.id.text1).text.toString() }

    private fun tints(activity: MainActivity) = tiles(activity).map { it.findViewById<ImageView>(R.id.image1).colorFilter }

    /**
     * The filter a tinted tile is expected to carry: the colour resource applied with SRC_ATOP.
     */
    private fun tint(color: Int) = PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_ATOP)

    /**
     * Presses a button of the newest dialog and lets the posted result run.
     */
    private fun confirm(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startShowsOneTilePerTableTintedByItsOrder() {
        addOrderItem(app, "Table 2", served = false)
        addOrderItem(app, "Table 3", served = true)
        val activity = start()
        // The default table count comes from resources, and the tables are named Table 1 to Table
        // n.
        val tables = activity.resources.getInteger(R.integer.nbOfTables)
        assertEquals((1..tables).map { "Table $it" }, names(activity))
        // A table with no order gives dimblack, one with an unserved item gives dimorange, and one
        // with only served items gives green.
        assertEquals(listOf(tint(R.color.dimblack), tint(R.color.dimorange), tint(R.color.green)), tints(activity).take(3))
    }

    @Test
    fun tileTintCountsOnlyUnfinishedRowsOfTheTable() {
        addOrderItem(app, "Table 1", served = true)
        addOrderItem(app, "Table 1", served = false)
        val finished = addOrderItem(app, "Table 2", served = false)
        SQLiteAdapter(app).openToWrite().update_finished_order_item(finished, true)
        addOrderItem(app, "Table 3", served = true)
        addOrderItem(app, "Table 3", served = false).let { SQLiteAdapter(app).openToWrite().update_finished_order_item(it, true) }
        // Finished rows are ignored. Table 1, with mixed rows, gives dimorange. Table 2 has only a
        // finished row and looks empty. Table 3 keeps just its served row and turns green.
        assertEquals(listOf(tint(R.color.dimorange), tint(R.color.dimblack), tint(R.color.green)), tints(start()).take(3))
    }

    @Test
    fun tableCountNamesAndColumnsFollowTheSettings() {
        prefs.edit().putInt("nbOfTables", 3).putInt("nbOfColumns", 5).commit()
        val names = app.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        names.edit().putString("com.brimetia.waiterapp.table_names", "[\"Bar\",\"Terrace\"]").commit()
        var activity = start()
        // The stored names cover the first two tables, and the third falls back to "Table 3".
        assertEquals(listOf("Bar", "Terrace", "Table 3"), names(activity))
        assertEquals(5, activity.findViewById<GridView>(R.id.gridview).numColumns)

        prefs.edit().putInt("nbOfTables", 1).putBoolean("enableAutoColumn", true).commit()
        activity = start()
        assertEquals(listOf("Bar"), names(activity))
        // Dropping to one table also trims the stored name list to one entry.
        assertEquals("[\"Bar\"]", names.getString("com.brimetia.waiterapp.table_names", null))
        // With automatic columns, the count is the screen width over 100 dp, truncated: 1080 px at
        // density 2.625 gives 1080 / 262.5, which is 4.
        val itemWidth = 100 * activity.resources.displayMetrics.density
        assertEquals((activity.resources.displayMetrics.widthPixels / itemWidth).toInt(),
            activity.findViewById<GridView>(R.id.gridview).numColumns)
    }

    @Test
    fun tapOnTileOpensOrderForThatTable() {
        val activity = start()
        val grid = activity.findViewById<GridView>(R.id.gridview)
        grid.performItemClick(grid.getChildAt(1), 1, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Order::class.java.name, intent.component!!.className)
        // The chosen table's name travels as the intent action.
        assertEquals("Table 2", intent.action)
    }

    @Test
    fun takeOutButtonShowsFirstFreeNumberAndOpensOrder() {
        addOrderItem(app, "Take out 1", served = false)
        val activity = start()
        val button = activity.findViewById<Button>(R.id.take_out_button)
        // Take out 1 has an open order, so the button offers the next number.
        assertEquals("Take out 2", button.text.toString())
        button.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Order::class.java.name, intent.component!!.className)
        assertEquals("Take out 2", intent.action)
    }

    @Test
    fun takeOutStartsAtTheSetNumberSkipsOnlyOpenOrdersAndHidesWhenDisabled() {
        prefs.edit().putInt("defaultTakeOutNb", 5).commit()
        addOrderItem(app, "Take out 5", served = true)
        val done = addOrderItem(app, "Take out 6", served = false)
        SQLiteAdapter(app).openToWrite().update_finished_order_item(done, true)
        val button = start().findViewById<Button>(R.id.take_out_button)
        // Counting starts at 5. Take out 5 is still open, although served, and is skipped; Take
        // out 6 is finished and so free again.
        assertEquals("Take out 6", button.text.toString())
        assertEquals(View.VISIBLE, button.visibility)

        prefs.edit().putBoolean("enableTakeOut", false).commit()
        assertEquals(View.GONE, start().findViewById<Button>(R.id.take_out_button).visibility)
    }

    @Test
    fun tabSwitchChangesTitleAndTintsSelectedIcon() {
        val activity = start()
        // The strip's first child is the row of tab buttons.
        val strip = (activity.findViewById<PagerSlidingTabStrip>(R.id.tabs).getChildAt(0) as LinearLayout)
        assertEquals("Waiter App", activity.supportActionBar!!.title.toString())
        strip.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, activity.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals("Tabs", activity.supportActionBar!!.title.toString())
        val white = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        val dim = PorterDuffColorFilter(Color.argb(255, 73, 146, 255), PorterDuff.Mode.SRC_ATOP)
        // The selected tab is white, and the other two carry the dim filter.
        assertEquals(listOf(dim, white, dim), (0 until 3).map { (strip.getChildAt(it) as ImageButton).colorFilter })
        strip.getChildAt(2).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Finished", activity.supportActionBar!!.title.toString())
    }

    @Test
    fun mainMenuOpensSettingsAndStatisticsAndRefreshClearsOpenOrdersAfterConfirm() {
        val itemId = addOrderItem(app, "Table 1", served = false)
        SQLiteAdapter(app).openToWrite().apply {
            // A sidenote is linked to the item, so the refresh can be checked for removing it as
            // well.
            insert_menu_sidenote("note", "No ice", "menuItem")
            insert_menu_sidenote_order_item(null, "note", itemId)
        }
        val activity = start()
        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.action_settings)
        assertEquals(Settings::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(R.id.action_statistics)
        assertEquals(Statistics::class.java.name, shadow.nextStartedActivity.component!!.className)

        shadow.clickMenuItem(R.id.action_refresh)
        confirm(DialogInterface.BUTTON_NEGATIVE)
        // Negative keeps the open order, so the tile stays dimorange.
        assertEquals(tint(R.color.dimorange), tints(activity)[0])
        shadow.clickMenuItem(R.id.action_refresh)
        confirm(DialogInterface.BUTTON_POSITIVE)
        val db = SQLiteAdapter(app).openToRead()
        // Positive deletes every order item together with its sidenotes, leaving the tile
        // dimblack.
        assertEquals(0, db.queue_all_order_item().count)
        assertEquals(0, db.get_sidenotes_order_item(itemId).size)
        assertEquals(tint(R.color.dimblack), tints(activity)[0])
    }

    private fun menuIds(activity: MainActivity): List<Int> {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        return (0 until menu.size()).map { menu.getItem(it).itemId }
    }

    @Test
    fun deprecatedLayoutFollowsTheOldDatabases() {
        // A PRINT_DATABASE with a PRINT table keeps the tabbed layout and the refresh menu item.
        app.openOrCreateDatabase("PRINT_DATABASE", 0, null).use { it.execSQL("CREATE TABLE PRINT (_id TEXT, States TEXT)") }
        var activity = start()
        assertNotNull(activity.findViewById<View>(R.id.pager))
        assertTrue(menuIds(activity).contains(R.id.action_refresh))

        app.openOrCreateDatabase("TABS_DATABASE", 0, null).close()
        activity = start()
        // Once TABS_DATABASE also exists, the pager is gone and settings is the only menu item.
        assertNull(activity.findViewById<View>(R.id.pager))
        assertEquals(listOf(R.id.action_settings), menuIds(activity))

        app.deleteDatabase("TABS_DATABASE")
        app.deleteDatabase("PRINT_DATABASE")
        app.openOrCreateDatabase("PRINT_DATABASE", 0, null).close()
        // A PRINT_DATABASE on its own without the PRINT table also leads to the layout without a
        // pager.
        assertNull(start().findViewById<View>(R.id.pager))
    }

    @Test
    fun firstStartMigratesStatisticsFlagAndScalesTaxOnce() {
        prefs.edit().putBoolean("enableMultipleTypesStats", true).putInt("tax_amount", 6).commit()
        // Started twice so the checks prove the migration runs only once. Tax 6 becomes 6000, not
        // 6000000, and the old flag becomes the ordering TYPES and is removed.
        start()
        start()
        assertEquals("TYPES", prefs.getString("statistics_ordering_method", null))
        assertFalse(prefs.contains("enableMultipleTypesStats"))
        assertEquals(6000, prefs.getInt("tax_amount", 0))
    }

    @Test
    fun firstStartDefaultsOrderingAndTaxAndKeepsAChosenOrdering() {
        start()
        assertEquals("NONE", prefs.getString("statistics_ordering_method", null))
        // Without a stored tax, the resource default is saved times 1000, the same scale the
        // migration uses.
        assertEquals(app.resources.getInteger(R.integer.defaultTax) * 1000, prefs.getInt("tax_amount", 0))
        prefs.edit().putString("statistics_ordering_method", "DATE").commit()
        start()
        // An ordering chosen later is not overwritten on the next start.
        assertEquals("DATE", prefs.getString("statistics_ordering_method", null))
    }

    @Test
    fun nightModeDarkensToolbarTabsAndIcons() {
        prefs.edit().putBoolean("enableNightMode", true).commit()
        val activity = start()
        val dark = ContextCompat.getColor(app, R.color.dark2)
        val primary = TypedValue().also { activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        // Night mode switches the theme itself, so colorPrimary resolves to dark2.
        assertEquals(dark, primary.data)
        assertEquals(dark, (activity.findViewById<Toolbar>(R.id.toolbar).background as ColorDrawable).color)
        val tabs = activity.findViewById<PagerSlidingTabStrip>(R.id.tabs)
        assertEquals(dark, (tabs.background as ColorDrawable).color)
        val other = ((tabs.getChildAt(0) as LinearLayout).getChildAt(1) as ImageButton).colorFilter
        // In night mode, unselected tabs carry a different filter from the one used in day mode.
        assertEquals(PorterDuffColorFilter(Color.argb(255, 91, 92, 98), PorterDuff.Mode.SRC_ATOP), other)
        val image = tiles(activity)[0].findViewById<ImageView>(R.id.image1)
        // The tile of a table without orders uses the white table image tinted darkgrey.
        assertEquals(R.mipmap.table_white, shadowOf(image.drawable).createdFromResId)
        assertEquals(tint(R.color.darkgrey), image.colorFilter)
    }
}
