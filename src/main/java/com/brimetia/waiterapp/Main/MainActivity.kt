/*
 * Shows the app's main screen, choosing between two layouts based on what is on disk. If
 * PRINT_DATABASE lacks a States column in its PRINT table, or TABS_DATABASE exists, it shows a
 * reduced layout and menu. Otherwise it builds a ViewPager over ScreenSlidePagerAdapter's three
 * fragments, links it to a PagerSlidingTabStrip, and migrates stored preferences. Setup order
 * matters: initSwipe fills adapter and mViewPager, and only then are tabs configured and
 * recolored. The menu and lifecycle callbacks then reach those fragments through the shared
 * adapter field.
 */
package com.brimetia.waiterapp.Main

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.astuetz.PagerSlidingTabStrip
import com.brimetia.waiterapp.Main.Fragments.ScreenSlidePagerAdapter
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Settings.Settings
import com.brimetia.waiterapp.Statistics.OrderingType
import com.brimetia.waiterapp.Statistics.Statistics
import es.dmoral.toasty.Toasty
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

class MainActivity : CustomActionBarActivity() {

    /**
     * Null until initSwipe runs, and it stays null in the deprecated layout, where the fragment
     * calls in onResume throw and are caught.
     */
    internal var adapter: ScreenSlidePagerAdapter? = null

    private var notConnectedReceiver: BroadcastReceiver? = null

    private var tabs: PagerSlidingTabStrip? = null
    private var toolbar: Toolbar? = null

    private var mViewPager: ViewPager? = null

    /**
     * Repeats both database checks, so the menu matches the layout that onCreate picked.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (deprecatedCheck() || deprecatedTabsCheck()) {
            menuInflater.inflate(R.menu.menu_deprecated, menu)
        } else {
            menuInflater.inflate(R.menu.menu_main, menu)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreateToolbar(savedInstanceState)

        // Computed once and reused, both to pick the layout and to gate the preference migration.
        val deprecated = deprecatedCheck() || deprecatedTabsCheck()

        if (deprecated) {
            setContentView(R.layout.deprecated____)
            toolbarSetup()
            calligraphySetup()
        } else {
            setContentView(R.layout.main____)
            toolbarSetup()
            calligraphySetup()
            tabsSetup()
        }

        setActionBarTitle(resources.getString(R.string.app_name))

        if (!deprecated) {
            compatibilityChecks()
            showPopUp()
        }
    }

    /**
     * Runs on every non-deprecated start, but each branch either removes its trigger or writes a
     * guard flag, so a second run changes nothing.
     */
    private fun compatibilityChecks() {

        val preferencesManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                this
        )
        val editor = preferencesManager.edit()

        // brings enableMultipleTypesStats into statistics_ordering_method
        val stats_ordering_method = preferencesManager.getString("statistics_ordering_method", null)
        // The old flag wins even if statistics_ordering_method is already stored: that value is
        // overwritten with TYPES and the flag is deleted.
        if (preferencesManager.getBoolean("enableMultipleTypesStats", false)) {
            editor.putString("statistics_ordering_method", OrderingType.TYPES.toString())
            editor.remove("enableMultipleTypesStats")
            editor.commit()
        } else if (stats_ordering_method == null) {
            // in the same method, this is required to create that setting, if not done previously
            editor.putString("statistics_ordering_method", OrderingType.NONE.toString())
            editor.remove("enableMultipleTypesStats")
            editor.commit()
        }


        // Scales the stored tax once, and the guard flag blocks any repeat. For example, a stored
        // 20 becomes 20000, or defaultTax times 1000 if nothing was stored.
        if (!preferencesManager.getBoolean("applied_tax_amount_compatibility", false)) {
            val currentValue: Int = preferencesManager.getInt(
                    "tax_amount",
                    resources.getInteger(R.integer.defaultTax)
            )
            editor.putInt("tax_amount", currentValue * 1000)
            editor.putBoolean("applied_tax_amount_compatibility", true) // make sure this won't be performed again
            editor.commit()
        } // updates the tax multiplier
    }

    private fun deprecatedCheck(): Boolean {

        if (this.getDatabasePath("PRINT_DATABASE").exists()) {
            val file = this.getDatabasePath("PRINT_DATABASE")
            val database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
            val cursor = database.rawQuery("PRAGMA table_info(PRINT)", null)
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1) == "States") {
                        cursor.close()
                        database.close()
                        return false
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
            database.close()
            return true
        }
        return false
    }

    /**
     * Existence of the file alone marks the old format; its contents are not read.
     */
    private fun deprecatedTabsCheck(): Boolean {
        return if (this.getDatabasePath("TABS_DATABASE").exists()) {
            true
        } else false
    }

    private fun toolbarSetup() {
        toolbar = findViewById(R.id.toolbar)
        super.setToolbarNightMode(toolbar!!)
        setSupportActionBar(toolbar)
    }

    /**
     * Needs mViewPager already set, so it is called only from initSwipe after the adapter is
     * attached.
     */
    private fun tabs() {

        tabs = findViewById(R.id.tabs)

        if (nightModeEnabled()) {
            tabs!!.setBackgroundColor(ContextCompat.getColor(this, R.color.dark2))
        } else {
            tabs!!.setBackgroundColor(ContextCompat.getColor(this, R.color.blue))
        }
        tabs!!.setShouldExpand(true)
        tabs!!.setViewPager(mViewPager)
        tabs!!.setIndicatorColorResource(R.color.white)
        tabs!!.setIndicatorHeight(5)
        tabs!!.setAllCaps(true)
        tabs!!.setDividerColorResource(android.R.color.transparent)

        // Repaints the tab icons and the title on every page change.
        tabs!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                changeTabColor(position)
            }
        })

    }

    /**
     * Reads the preference fresh on each call, so a changed night-mode setting applies at the next
     * recolor.
     */
    private fun nightModeEnabled(): Boolean {
        val preferencesManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                this
        )
        return preferencesManager.getBoolean("enableNightMode", false)
    }

    /**
     * Configures process-wide Toasty and Calligraphy defaults in both layouts, before any toast is
     * shown.
     */
    private fun calligraphySetup() {

        // setup Toasty
        Toasty.Config.getInstance()
                .setToastTypeface(Typeface.createFromAsset(assets, "Quicksand-Regular.ttf"))
                .setInfoColor(ContextCompat.getColor(this, R.color.darkblue))
                .setWarningColor(ContextCompat.getColor(this, R.color.myOrange))
                .setSuccessColor(ContextCompat.getColor(this, R.color.green))
                .apply()

        // default font
        CalligraphyConfig.initDefault(
                CalligraphyConfig.Builder().setDefaultFontPath("Quicksand.ttf").setFontAttrId(R.attr.fontPath).build()
        )
    }

    /**
     * tabs is assigned inside initSwipe, so the typeface must come after it. changeTabColor(0) is
     * needed because the page listener does not fire for the initial page.
     */
    private fun tabsSetup() {
        initSwipe()
        tabs!!.setTypeface(Typeface.createFromAsset(assets, "Quicksand.ttf"), Typeface.NORMAL)
        changeTabColor(0)
    }

    /**
     * Refreshes the currency display in two fragments, for example after returning from Settings.
     * Any exception is swallowed, including the one from a null adapter in the deprecated layout.
     */
    override fun onResume() {
        super.onResume()
        try {
            adapter!!.secondFragment.setCurrency()
            adapter!!.thirdFragment.set_currency()
        } catch (e: Exception) {
        }
    }

    /**
     * Any failure of the unregister call, such as a receiver that was never registered, is caught
     * and ignored.
     */
    override fun onPause() {
        super.onPause()
        try {
            unregisterReceiver(notConnectedReceiver)
            notConnectedReceiver = null
        } catch (e: Exception) {
        }

    }

    private fun initSwipe() {
        mViewPager = findViewById(R.id.pager)
        adapter = ScreenSlidePagerAdapter(supportFragmentManager, this)
        mViewPager!!.adapter = adapter

        // Keeps every page resident instead of destroying offscreen ones, so the adapter's
        // fragment references stay attached to live views.
        mViewPager!!.setOffscreenPageLimit(Integer.MAX_VALUE)

        tabs()
    }

    /**
     * Sets the title from the page and assumes the strip's first child is a LinearLayout holding
     * one ImageButton per page. For position 1, button 1 turns white and buttons 0 and 2 get the
     * grey (night) or blue tint.
     */
    private fun changeTabColor(position: Int) {
        val title = adapter!!.getPageTitle(position)
        setActionBarTitle(title!!)

        val vg = tabs!!.getChildAt(0) as LinearLayout
        val childCount = vg.childCount
        for (j in 0 until childCount) {
            // highlight the selected tab icon, reset the others to their normal state
            if (j != position) {
                val tab = vg.getChildAt(j) as ImageButton
                if (nightModeEnabled()) {
                    tab.setColorFilter(Color.argb(255, 91, 92, 98))
                } else {
                    tab.setColorFilter(Color.argb(255, 73, 146, 255))
                }
            } else {
                val tab = vg.getChildAt(j) as ImageButton
                tab.setColorFilter(Color.WHITE)
            }
        }
    }

    private fun showPopUp() {
    }


    /**
     * Each item id is checked separately, and the call always falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, Settings::class.java))
        }
        if (item.itemId == R.id.action_statistics) {
            startActivity(Intent(this, Statistics::class.java))
        }
        if (item.itemId == R.id.action_refresh) {
            // Deleting clears all three fragments in order; cancel only dismisses the dialog.
            val dialogClickListener = { dialog: DialogInterface, which: Int ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        adapter!!.firstFragment.refreshClearAll()
                        adapter!!.secondFragment.refreshClearAll()
                        adapter!!.thirdFragment.refreshClearAll()
                        dialog.dismiss()
                    }

                    DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                }
            }
            val preferencesManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                    this
            )
            val dialog = AlertDialog.Builder(this)
                    .setMessage(getString(R.string.refreshAreYouSure))
                    .setPositiveButton(
                            resources.getString(R.string.deletecaps),
                            dialogClickListener
                    )
                    .setNegativeButton(
                            resources.getString(R.string.cancelcaps),
                            dialogClickListener
                    ).show()

            // The window exists once show() has returned, so its background can be themed
            // afterwards.
            if (preferencesManager.getBoolean("enableNightMode", false)) {
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            } else {
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
