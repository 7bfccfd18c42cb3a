/*
 * Robolectric tests of the TableNames screen, which edits the table names shown on the main grid.
 * The names are kept as a JSON string array in the app's shared preferences. Each test starts on
 * an empty database and renames grid cells through their dialog. It then checks both the grid and
 * the stored array, covering trimming, cancel and the restore-defaults menu action.
 */
package com.brimetia.waiterapp.Main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brimetia.waiterapp.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** TableNames is reached through an intent preference of the settings screen: started here by its Intent. */
@RunWith(RobolectricTestRunner::class)
class TableNamesTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Read again on every access, so each assertion sees the latest saved array, or null before
     * anything is saved.
     */
    private val stored get() = app.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        .getString("com.brimetia.waiterapp.table_names", null)

    @Before
    fun setUp() = resetDatabaseHelper()

    private fun names(grid: GridView) =
        (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.text1).text.toString() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun rename(grid: GridView, position: Int, name: String, which: Int = DialogInterface.BUTTON_POSITIVE) {
        // Clicks the laid-out child at position, so that cell must be visible; the latest dialog
        // is then the rename dialog.
        grid.performItemClick(grid.getChildAt(position), position, position.toLong())
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.tablenames_edittext)!!.setText(name)
        click(dialog, which)
    }

    private fun start() = Robolectric.buildActivity(TableNames::class.java, Intent(app, TableNames::class.java)).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    @Test
    fun renamedTableShowsOnTheMainScreen() {
        rename(start().gridView, 1, "Terrace")
        // A new MainActivity reads the stored names, so the rename shows up there with no further
        // steps.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Table 1", "Terrace", "Table 3"), names(main.findViewById(R.id.gridview)).take(3))
    }

    @Test
    fun renameTrimsCancelKeepsAndRefreshRestoresDefaultsAfterConfirm() {
        val activity = start()
        val grid = activity.gridView
        // "  Bar \n" is expected back trimmed to "Bar", and the negative button leaves position 2
        // as Table 3.
        rename(grid, 0, "  Bar \n")
        rename(grid, 2, "Kitchen", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("Bar", "Table 2", "Table 3"), names(grid).take(3))
        assertEquals(listOf("Bar", "Table 2"), Gson().fromJson(stored, Array<String>::class.java).take(2))

        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        // Refresh asks first, and the negative button keeps the renamed names.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Bar", names(grid)[0])
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        // The defaults run from Table 1 to Table n, where n is the nbOfTables resource; the grid
        // and the stored array must both match.
        val tables = app.resources.getInteger(R.integer.nbOfTables)
        assertEquals((1..tables).map { "Table $it" }, names(grid))
        assertEquals((1..tables).map { "Table $it" }, Gson().fromJson(stored, Array<String>::class.java).toList())
    }
}
