/*
 * The fragment shows the preference screen from R.xml.preferences and copies each switch change
 * into the default SharedPreferences under its own key, committing right away. Some changes are
 * held back. Turning seating off while order items exist, or toggling night mode, opens a dialog,
 * and only its positive button applies the value. Turning multiple waiters on opens sign-in, and a
 * later purchase_complete broadcast checks the switch. A copy_sidenotes broadcast fills a sliding
 * panel with menu item names; when the panel collapses it broadcasts the picked name, or a down
 * action if nothing was picked. onCreate must run before onCreateView, because it sets _activity,
 * which the view setup dereferences.
 */
package com.brimetia.waiterapp.Settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.SQL.SQLiteAdapter
import com.brimetia.waiterapp.Settings.Menu.ItemAdapterMenuString
import com.brimetia.waiterapp.Team.SignIn.SignInActivity
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class SettingsFragment : PreferenceFragment() {
    /**
     * The host activity cast to Settings; the cast in onCreate throws if any other activity hosts
     * the fragment.
     */
    private var settings: Settings? = null
    /**
     * The same object as the multiple_waiters switch, kept so purchaseReceiver can check it after
     * sign-in completes.
     */
    private var checkboxPref: SwitchPreference? = null
    /**
     * One editor is shared by every listener and receiver, and each one commits right after its
     * puts, so no edit is left pending between callbacks.
     */
    internal var editor: SharedPreferences.Editor? = null
    /**
     * Set in onCreate and dereferenced with !! in onCreateView, in the dialogs, in the broadcasts
     * and when receivers are registered and unregistered.
     */
    internal var _activity: Activity? = null
    private var slidingLayout: SlidingUpPanelLayout? = null
    private var listView: ListView? = null
    private var purchaseReceiver: BroadcastReceiver? = null
    private var copySideNotesReceiver: BroadcastReceiver? = null
    /**
     * The backing list handed to the menu adapter; it is refilled in place, so the adapter keeps
     * the same reference.
     */
    private val mListItems = ArrayList<String>()
    private var arrayAdapter: ItemAdapterMenuString? = null
    /**
     * Opened for writing in onCreate and used by the seating listener to look for order items and
     * reset their seating.
     */
    internal var mySQLiteAdapterOrderItems: SQLiteAdapter? = null
    private var mySQLiteAdapterMenuItem: SQLiteAdapter? = null
    /**
     * The name picked in the panel list; the collapse callback reads it and then clears it, and
     * null there means the panel closed without a pick.
     */
    private var selectedMenuItemToCopy: String? = null
    private var bottomLayoutSlider: LinearLayout? = null

    /**
     * Collapses the side-notes panel whenever the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        hideSlidePanel()
    }

    /**
     * The receivers registered in onCreate are released with the fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        _activity!!.unregisterReceiver(purchaseReceiver)
        _activity!!.unregisterReceiver(copySideNotesReceiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        val rootView = inflater.inflate(R.layout.settings____, container, false)
        slidingLayout = rootView.findViewById(R.id.sliding_layout)
        bottomLayoutSlider = rootView.findViewById(R.id.bottomLayoutSlider)
        // The panel background follows the stored night-mode value, which may differ from a switch
        // the user has just tapped but not confirmed.
        if (PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("enableNightMode", false)) {
            bottomLayoutSlider!!.setBackgroundResource(R.drawable.dialog_rounded_corners_dark)
        } else {
            bottomLayoutSlider!!.setBackgroundResource(R.drawable.dialog_rounded_corners)
        }
        // Dragging is off, so the panel moves only through showSlidePanel and hideSlidePanel.
        slidingLayout!!.isTouchEnabled = false

        listView = rootView.findViewById(android.R.id.list)

        slidingLayout!!.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {}

            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                // On collapse, broadcast the pick or the down action, then re-enable the settings
                // list and clear the pick so the next opening starts empty.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (selectedMenuItemToCopy != null) {
                        val _broadcastCopySideNotesAction = Intent("com.brimetia.waiterapp.copy_sidenotes_selected_menuitem")
                        _broadcastCopySideNotesAction.putExtra("menuItem", selectedMenuItemToCopy)
                        _activity!!.sendBroadcast(_broadcastCopySideNotesAction)
                    } else {
                        val _broadcastCopySideNotesActionDown = Intent("com.brimetia.waiterapp.copy_sidenotes_down")
                        _activity!!.sendBroadcast(_broadcastCopySideNotesActionDown)
                    }
                    listView!!.isClickable = true
                    listView!!.isFocusable = true
                    listView!!.isEnabled = true
                    selectedMenuItemToCopy = null
                }
                // While the panel is anchored, the settings list behind it is disabled, so taps
                // reach only the panel.
                if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    listView!!.isClickable = false
                    listView!!.isFocusable = false
                    listView!!.isEnabled = false
                }
            }
        })

        val sideNotesCopyCloseButton = rootView.findViewById<Button>(R.id.sideNotesCopyCloseButton)
        sideNotesCopyCloseButton.setOnClickListener { hideSlidePanel() }

        // Created here, but only opened for reading when the panel list is filled.
        mySQLiteAdapterMenuItem = SQLiteAdapter(_activity!!)

        val menuItemsListView = rootView.findViewById<ListView>(R.id.menuItemsListView)
        arrayAdapter = ItemAdapterMenuString(_activity!!, mListItems)
        menuItemsListView.adapter = arrayAdapter
        // The name comes from the row's text1 view rather than from mListItems at the position;
        // hiding the panel then reaches the COLLAPSED branch that broadcasts it.
        menuItemsListView.setOnItemClickListener { arg0, view, position, id ->
            selectedMenuItemToCopy = view.findViewById<TextView>(R.id.text1).text.toString()
            hideSlidePanel()
        }
        return rootView
    }

    /**
     * Sets the panel state, then slides bottomLayoutSlider down by the layout's full height over
     * 100 ms. fillAfter keeps it offset after the animation ends. For a layout 1200 px tall, the
     * view moves from 0 to 1200.
     */
    private fun hideSlidePanel() {
        slidingLayout!!.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        val endY = slidingLayout!!.height.toFloat()
        val anim = TranslateAnimation(0f, 0f, 0f, endY)
        anim.duration = 100
        anim.fillAfter = true
        bottomLayoutSlider!!.startAnimation(anim)
    }

    /**
     * The mirror of hideSlidePanel: the view slides from the full height back to 0, taking 200 ms,
     * twice as long as hiding.
     */
    private fun showSlidePanel() {
        slidingLayout!!.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
        val endY = slidingLayout!!.height.toFloat()
        val anim = TranslateAnimation(0f, 0f, endY, 0f)
        anim.duration = 200
        anim.fillAfter = true
        bottomLayoutSlider!!.startAnimation(anim)
    }

    /**
     * Column 1 of each menu item row is used as the shown name, and an empty cursor leaves the
     * list empty. The database is reopened for writing after the read, and notifyDataSetChanged
     * redraws from mListItems.
     */
    private fun addMenuItemsToListView() {
        mListItems.clear()
        val cursor = mySQLiteAdapterMenuItem!!.openToRead().queue_all_menu_item()
        if (cursor.moveToFirst()) {
            do {
                mListItems.add(cursor.getString(1))
            } while (cursor.moveToNext())
        }
        cursor.close()
        mySQLiteAdapterMenuItem!!.openToWrite()
        arrayAdapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each listener below returns true to let the switch take newValue, or false to leave it
        // unchanged.
        addPreferencesFromResource(R.xml.preferences)
        settings = activity as Settings
        _activity = activity

        mySQLiteAdapterOrderItems = SQLiteAdapter(_activity!!)
        mySQLiteAdapterOrderItems!!.openToWrite()
        // Stored keys differ from the preference keys; for example, enable_take_out is saved as
        // enableTakeOut.
        editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit()

        val enableTakeOut = preferenceManager.findPreference("enable_take_out") as SwitchPreference
        enableTakeOut.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            editor!!.putBoolean("enableTakeOut", newValue.toString().toBoolean())
            editor!!.commit()
            true
        }

        val enablePayment = preferenceManager.findPreference("enable_payment") as SwitchPreference
        val enableTax = preferenceManager.findPreference("enable_tax") as SwitchPreference
        // Turning payment off also forces tax off, both the stored value and the visible switch;
        // turning payment on leaves tax as it was.
        enablePayment.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            editor!!.putBoolean("enablePayment", newValue.toString().toBoolean())
            if (newValue.toString().toBoolean() == false) {
                editor!!.putBoolean("enableTax", false)
                enableTax.isChecked = false
            }
            editor!!.commit()
            true
        }

        enableTax.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            editor!!.putBoolean("enableTax", newValue.toString().toBoolean())
            editor!!.commit()
            true
        }

        val enableAutoColumnCheckbox = preferenceManager.findPreference("enable_auto_column_tables") as SwitchPreference
        enableAutoColumnCheckbox.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            editor!!.putBoolean("enableAutoColumn", newValue.toString().toBoolean())
            editor!!.commit()
            true
        }


        val enableSeatingPreference = preferenceManager.findPreference("enable_seating") as SwitchPreference
        enableSeatingPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            if (!newValue.toString().toBoolean()) {
                // Only turning seating off is checked. The cursor just tests whether any order
                // item exists, and use closes it.
                val cursor = mySQLiteAdapterOrderItems!!.queue_all_order_item()
                if (cursor.use { it.moveToFirst() }) {
                    // Existing order items lose their seating, so the switch only changes after confirmation
                    val dialogClickListener: (DialogInterface, Int) -> Unit = { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                // The switch is set by hand because the listener already returned
                                // false before the dialog was answered.
                                enableSeatingPreference.isChecked = newValue.toString().toBoolean()
                                // Seating is cleared on order items and on their statistics before
                                // the new value is saved.
                                mySQLiteAdapterOrderItems!!.reset_seating_order_item()
                                mySQLiteAdapterOrderItems!!.reset_seating_order_item_statistics()
                                editor!!.putBoolean("enableSeating", newValue.toString().toBoolean())
                                editor!!.commit()
                                dialog.dismiss()
                            }

                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                        }
                    }
                    val builder = AlertDialog.Builder(_activity!!)
                    builder.setMessage(getString(R.string.disableSeating)).setPositiveButton(resources.getString(R.string.okcaps), dialogClickListener).setNegativeButton(resources.getString(R.string.cancelcaps), dialogClickListener)
                    val alert = builder.show()
                    // The dialog background follows the stored night-mode value.
                    if (PreferenceManager.getDefaultSharedPreferences(_activity).getBoolean("enableNightMode", false)) {
                        alert.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
                    } else {
                        alert.window.setBackgroundDrawableResource(R.drawable.dialog_background)
                    }
                    // Returning false keeps the switch on until the user confirms.
                    false
                } else {
                    // With no order items, turning seating off needs no dialog and is saved at
                    // once.
                    editor!!.putBoolean("enableSeating", newValue.toString().toBoolean())
                    editor!!.commit()
                    true
                }
            } else {
                editor!!.putBoolean("enableSeating", newValue.toString().toBoolean())
                editor!!.commit()
                true
            }
        }

        val enableNightModePreference = preferenceManager.findPreference("enable_night_mode") as SwitchPreference
        enableNightModePreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            // Switching the theme needs a restart, which the user has to confirm first
            val dialogClickListener: (DialogInterface, Int) -> Unit = { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Setting isChecked in code does not call this listener again, so the
                        // value is applied only once.
                        enableNightModePreference.isChecked = newValue.toString().toBoolean()
                        editor!!.putBoolean("enableNightMode", newValue.toString().toBoolean())
                        editor!!.commit()
                        (activity as Settings).restart()
                        dialog.dismiss()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                }
            }
            val builder = AlertDialog.Builder(_activity!!)
            builder.setMessage(getString(R.string.restart)).setPositiveButton(resources.getString(R.string.okcaps), dialogClickListener).setNegativeButton(resources.getString(R.string.cancelcaps), dialogClickListener)
            val alert = builder.show()
            // This reads the stored value, which is still the old one, so the dialog uses the
            // current theme.
            if (PreferenceManager.getDefaultSharedPreferences(_activity!!).getBoolean("enableNightMode", false)) {
                alert.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                alert.window.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
            // Returning false holds the old value; only the positive button changes it.
            false
        }


        val enableMultipleWaitersPreference = preferenceManager.findPreference("multiple_waiters") as SwitchPreference
        checkboxPref = enableMultipleWaitersPreference
        enableMultipleWaitersPreference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            if (newValue.toString() == "true") {
                // Enabling goes through sign-in; the purchase_complete broadcast switches it on
                activity.startActivity(Intent(activity, SignInActivity::class.java))
                // Returning false leaves the switch off, and purchaseReceiver turns it on later.
                false
            } else {
                // Turning multiple waiters off needs no sign-in and is saved at once.
                editor!!.putBoolean("enableMultipleWaiters", false)
                editor!!.commit()
                true
            }
        }


        purchaseReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Set in code, so the multiple_waiters listener is not called and sign-in does not
                // open again.
                checkboxPref!!.isChecked = true
                editor!!.putBoolean("enableMultipleWaiters", true)
                editor!!.commit()
            }
        }
        // Not exported, so only this app's broadcasts reach it; it stays registered until
        // onDestroy.
        ContextCompat.registerReceiver(_activity!!, purchaseReceiver!!, IntentFilter("com.brimetia.waiterapp.purchase_complete"), ContextCompat.RECEIVER_NOT_EXPORTED)

        copySideNotesReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The list is reloaded from the database each time, so menu items added since the
                // last opening show up before the panel slides in.
                addMenuItemsToListView()
                showSlidePanel()
            }
        }
        // Registered in onCreate, before onCreateView has set slidingLayout.
        ContextCompat.registerReceiver(_activity!!, copySideNotesReceiver!!, IntentFilter("com.brimetia.waiterapp.copy_sidenotes"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
