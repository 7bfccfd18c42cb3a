/*
 * Helpers for the settings tests: opening Settings from the main menu, finding the
 * SettingsFragment and its preferences, tapping rows and dialog buttons, and reading cursors.
 * Every tap idles the main looper afterwards, so dialogs and database writes started by a click
 * have happened before a test asserts. Preference dialogs are platform AlertDialogs while warnings
 * are appcompat ones, so button exists in both forms.
 */
package com.brimetia.waiterapp.Settings

import android.app.AlertDialog
import android.database.Cursor
import android.preference.DialogPreference
import android.preference.Preference
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.NumberPicker
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Main.resetDatabaseHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Main menu -> Settings, the way a user opens it, on a fresh database (the helper is a process-wide singleton). */
fun openSettings(): Settings {
    resetDatabaseHelper()
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(main).clickMenuItem(R.id.action_settings)
    // Robolectric only records the intent the menu click started, so Settings is built from it by
    // hand.
    val settings = Robolectric.buildActivity(Settings::class.java, shadowOf(main).nextStartedActivity).setup().get()
    ShadowLooper.idleMainLooper()
    return settings
}

/**
 * The fragment fills the activity's content view through the platform fragment manager.
 */
fun Settings.settingsFragment() = fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment

@Suppress("UNCHECKED_CAST")
fun <T : Preference> Settings.pref(key: String) = settingsFragment().findPreference(key) as T

/** Taps the preference's row in the settings list; returns the preference's dialog, if it has one. */
fun Settings.tap(key: String): AlertDialog? {
    val list = settingsFragment().view!!.findViewById<ListView>(android.R.id.list)
    // Rows are matched by preference key; first throws if the key is not in the list.
    val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key }
    click(list, pos)
    // Null for switches and other preferences without a dialog; a DialogPreference's dialog is
    // read after the click has shown it.
    return (pref<Preference>(key) as? DialogPreference)?.dialog as AlertDialog?
}

/** The number picker in a preference dialog. */
fun AlertDialog.numberPicker(): NumberPicker {
    // Depth-first over the dialog's views, returning the first NumberPicker found.
    fun find(v: View): NumberPicker? = v as? NumberPicker ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window!!.decorView)!!
}

fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

fun click(list: ListView, pos: Int) {
    // Uses a fresh row view from the adapter instead of an on-screen child, so no layout pass is
    // needed.
    list.performItemClick(list.adapter.getView(pos, null, list), pos, list.adapter.getItemId(pos))
    ShadowLooper.idleMainLooper()
}

/** Taps the remove icon of a row in a menu editor list. */
fun tapRemove(list: ListView, pos: Int) {
    // The icon's click listener must come from getView, since this row view is never attached to
    // the list.
    list.adapter.getView(pos, null, list).findViewById<ImageView>(R.id.cancel).performClick()
    ShadowLooper.idleMainLooper()
}

fun AlertDialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun AlertDialog.clickView(id: Int) { findViewById<Button>(id).performClick(); ShadowLooper.idleMainLooper() }

fun AlertDialog.button(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }

/** The warning (an appcompat dialog) shown over a settings dialog. */
fun warning() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun androidx.appcompat.app.AlertDialog.button(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }

/** The named columns of every row, and closes the cursor. */
fun Cursor.read(vararg columns: String): List<List<String?>> = use {
    val out = ArrayList<List<String?>>()
    // getColumnIndexOrThrow fails on a name the query lacks; a fresh cursor starts before the
    // first row, so moveToNext visits every row.
    while (moveToNext()) out.add(columns.map { getString(getColumnIndexOrThrow(it)) })
    out
}
