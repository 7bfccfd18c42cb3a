/*
 * A list preference that picks a statistics ordering from OrderingType and saves the enum name in
 * the default preferences under its own fixed key. The dialog shows the entries as single-choice
 * radio rows with the stored choice checked. A tap records the index, simulates a positive button
 * click and dismisses the dialog, so onDialogClosed receives true and writes the enum name at that
 * index. Entries must list the OrderingType values in enum order, because row positions and
 * ordinals are used interchangeably.
 */
package com.brimetia.waiterapp.Settings.Preferences

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Statistics.OrderingType

class CustomListPreference : ListPreference {
    private var listView: ListView? = null
    private var selected_index = 0
    private var _context: Context? = null
    private var prefs: SharedPreferences? = null
    private var _editor: SharedPreferences.Editor? = null

    constructor(context: Context) : super(context) {
        _context = context
        prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        _editor = prefs!!.edit()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _context = context
        prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        _editor = prefs!!.edit()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        _context = context
        prefs = PreferenceManager.getDefaultSharedPreferences(_context)
        _editor = prefs!!.edit()
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        // When both entries and values are present, the OK button is dropped, because a row tap
        // alone confirms the choice.
        if (entries != null && entryValues != null) {
            builder.setPositiveButton(null, null)
            return
        }
        super.onPrepareDialogBuilder(builder)
    }

    override fun onCreateDialogView(): View {
        val view = LayoutInflater.from(_context).inflate(R.layout.preference____checked_textview_dialog, null, false)
        listView = view.findViewById(R.id.itemslistview)

        val adapter: ArrayAdapter<CharSequence> = ArrayAdapter(context, R.layout.preference____radio_button, entries)
        listView!!.divider = null
        listView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView!!.adapter = adapter
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selected_index = position

                // Marks the positive button as clicked, so the dismissal that follows reports a
                // positive result to onDialogClosed.
                onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                dialog.dismiss()
            }
        }

        // With nothing stored, this falls back to NONE. A stored string that is not an enum name
        // makes valueOf throw. For example, a stored "NONE" checks the row at NONE's ordinal.
        val prefered = prefs!!.getString(
            PREF_KEY,
            OrderingType.NONE.toString()
        )
        val index = OrderingType.valueOf(prefered).ordinal
        listView!!.setItemChecked(index, true)

        return view
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        super.onDialogClosed(positiveResult)
        if (positiveResult) {
            // For example, a tap on the third row stores the name of the enum constant with
            // ordinal 2.
            _editor!!.putString(PREF_KEY, OrderingType.values()[selected_index].toString()).commit()
        }
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)

        if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode",false)) {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
    }

    companion object {
        private var PREF_KEY = "statistics_ordering_method"
    }
} // end class
