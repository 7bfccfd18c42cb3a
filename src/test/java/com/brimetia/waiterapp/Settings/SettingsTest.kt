/*
 * Checks that the settings screen stores what other screens read, and that its confirmations
 * behave. Switches are flipped by tapping their rows, and number and list preferences are set
 * through their dialogs. Stored values are then read from shared preferences under the keys the
 * app uses, which differ from the preference keys. Several tests build MainActivity to see the
 * values take effect there. Settings that ask first are tried with both answers: seating, night
 * mode, and the team entry that depends on a purchase flag.
 */
package com.brimetia.waiterapp.Settings

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.Main.TableNames
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.Settings.Preferences.DoubleNumberPickerPreference
import com.brimetia.waiterapp.Settings.Preferences.NumberPickerPreference
import com.brimetia.waiterapp.Team.Team
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun switchesAndPickersStoreWhatTheScreensRead() {
        val s = openSettings()
        val prefs = PreferenceManager.getDefaultSharedPreferences(s)
        // Each tap flips the switch from its default: take-out and payment start on and auto
        // column starts off, as the asserts below show.
        s.tap("enable_take_out")
        s.tap("enable_payment")
        s.tap("enable_auto_column_tables")
        val tables = s.tap("nbOfTables")!!
        // The picker value is set directly; only the positive button stores it.
        tables.numberPicker().value = 8
        tables.button(BUTTON_POSITIVE)
        val tax = s.tap("tax_amount")!!
        // The two pickers hold the parts of the tax on either side of the point: 6 and 5 are
        // stored as 6005 and shown as 6.05.
        tax.findViewById<NumberPicker>(R.id.picker1).value = 6
        tax.findViewById<NumberPicker>(R.id.picker2).value = 5
        tax.button(BUTTON_POSITIVE)
        val ordering = s.tap("statistics_ordering_method")!!
        // Position 2 of the ordering list is stored as DATE.
        click(ordering.findViewById<ListView>(R.id.itemslistview), 2)

        assertFalse(prefs.getBoolean("enableTakeOut", true))
        // payment off also turns tax off, stored and on its switch
        assertFalse(prefs.getBoolean("enablePayment", true))
        assertFalse(prefs.getBoolean("enableTax", true))
        assertFalse(s.pref<SwitchPreference>("enable_tax").isChecked)
        assertTrue(prefs.getBoolean("enableAutoColumn", false))
        assertEquals(8, prefs.getInt("nbOfTables", 0))
        // The title carries the chosen value in brackets.
        assertEquals("Number of tables (8)", s.pref<NumberPickerPreference>("nbOfTables").title)
        assertEquals(6005, prefs.getInt("tax_amount", 0))
        assertEquals("Tax percentage 6.05", s.pref<DoubleNumberPickerPreference>("tax_amount").title)
        assertEquals("DATE", prefs.getString("statistics_ordering_method", null))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // A fresh MainActivity reads the stored values: 8 table tiles and no take-out button.
        assertEquals(8, main.findViewById<GridView>(R.id.gridview).adapter.count)
        assertEquals(View.GONE, main.findViewById<View>(R.id.take_out_button).visibility)
    }

    @Test
    fun currencyChosenInSettingsAndTheTaxReachTheTabs() {
        val s = openSettings()
        // One open item of 10.00 for Table 1, so the open tab has a row to tap.
        SQLiteAdapter(s).openToWrite().insert_order_item(null, "Table 1", "Steak", "10.00", 0, 0, "Food", "1", "o1", 1, 0)
        val currency = s.tap("currency")!!
        // The text goes into the preference's edit field; only OK stores it.
        s.pref<EditTextPreference>("currency").editText.setText("USD")
        currency.button(BUTTON_POSITIVE)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val open = main.adapter!!.secondFragment.view!!
        // Tapping the first open table shows its totals.
        click(open.findViewById(R.id.listview), 0)
        assertEquals("USD 10.00", open.findViewById<TextView>(R.id.overzichtOrderTextViewPrice).text.toString())
        // With the tax left at its default, 10.00 gives a tax line of 2.10.
        assertEquals(main.getString(R.string.tax) + " 2.10", open.findViewById<TextView>(R.id.overzichtOrderTextViewTax).text.toString())
        val finished = main.adapter!!.thirdFragment.view!!
        assertTrue(finished.findViewById<TextView>(R.id.overzichtOrderTextViewPrice).text.startsWith("USD "))
    }

    @Test
    fun turningSeatingOffAsksWhenItemsAreOrderedThenPutsThemOnSeatOne() {
        val s = openSettings()
        val prefs = PreferenceManager.getDefaultSharedPreferences(s)
        val seating = s.pref<SwitchPreference>("enable_seating")
        s.tap("enable_seating")
        // The first tap turns seating on while nothing is ordered yet.
        assertTrue(prefs.getBoolean("enableSeating", false))
        val db = SQLiteAdapter(s).openToWrite()
        // Seat 3 in both tables, so turning seating off has items to move.
        db.insert_order_item(null, "Table 1", "Steak", "10.00", 0, 0, "Food", "1", "o1", 3, 0)
        db.insert_order_item_statistics(null, "Table 1", "Steak", "10.00", 0, 0, "Food", "1", "o1", 3, 0)

        s.tap("enable_seating")
        // Declining keeps seating on and leaves the seat at 3.
        warning().button(BUTTON_NEGATIVE)
        assertTrue(seating.isChecked)
        assertEquals(listOf(listOf("3")), db.queue_all_order_item().read("seat"))

        s.tap("enable_seating")
        // Confirming turns seating off and puts every item, in both tables, on seat 1.
        warning().button(BUTTON_POSITIVE)
        assertFalse(seating.isChecked)
        assertFalse(prefs.getBoolean("enableSeating", true))
        assertEquals(listOf(listOf("1")), db.queue_all_order_item().read("seat"))
        assertEquals(listOf(listOf("1")), db.queue_all_order_item_statistics().read("seat"))
    }

    @Test
    fun nightModeAsksThenRestartsTheApp() {
        val s = openSettings()
        val prefs = PreferenceManager.getDefaultSharedPreferences(s)
        s.tap("enable_night_mode")
        // Declining leaves the switch off and the activity running.
        warning().button(BUTTON_NEGATIVE)
        assertFalse(s.pref<SwitchPreference>("enable_night_mode").isChecked)
        assertFalse(s.isFinishing)

        s.tap("enable_night_mode")
        warning().button(BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("enableNightMode", false))
        // Confirming stores night mode, finishes Settings and starts MainActivity.
        assertTrue(s.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }

    @Test
    fun tableNamesOpenFromSettingsAndTeamOnceMultipleWaitersIsOn() {
        val s = openSettings()
        s.tap("table_names")
        assertEquals(TableNames::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        s.tap("team")
        // With multiple_waiters unset, tapping team starts nothing.
        assertNull(shadowOf(s).nextStartedActivity)

        // multiple_waiters is switched on only by the purchase; its stored value is what the screen shows
        PreferenceManager.getDefaultSharedPreferences(s).edit().putBoolean("multiple_waiters", true).commit()
        // A new Settings is built after the write, so its preferences are set up from the stored
        // value.
        val again = Robolectric.buildActivity(Settings::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        again.tap("team")
        assertEquals(Team::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
