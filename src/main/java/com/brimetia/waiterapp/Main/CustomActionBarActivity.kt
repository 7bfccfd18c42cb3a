/*
 * Sets the activity theme and toolbar colour from the "enableNightMode" preference (false when
 * unset), and applies the Quicksand typeface to the action bar title. Subclasses call either
 * onCreate or onCreateToolbar; the second selects the no-action-bar themes. The base context is
 * wrapped so Calligraphy fonts apply to inflated views.
 */
package com.brimetia.waiterapp.Main

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.Spanned
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.brimetia.waiterapp.Helper.TypefaceSpan
import com.brimetia.waiterapp.R
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Makes sure to use custom fonts for the ActionBar
 */
open class CustomActionBarActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // False selects AppTheme or AppThemeNight, which keep the action bar.
        nightMode(false)
    }

    protected fun onCreateToolbar(savedInstanceState: Bundle?) {
        // This calls AppCompatActivity.onCreate directly and skips this class's override, so only
        // the no-action-bar theme below is set.
        super.onCreate(savedInstanceState)
        nightMode(true)
    }

    protected fun setToolbarNightMode(toolbar: Toolbar) {
        if (nightModeEnabled()) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.dark2))
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue))
        }
    }

    private fun nightMode(noActionBar: Boolean) {
        if (noActionBar) {
            if (nightModeEnabled())
                setTheme(R.style.AppThemeNightNoActionBar)
            else
                setTheme(R.style.AppThemeNoActionBar)
        } else {
            if (nightModeEnabled())
                setTheme(R.style.AppThemeNight)
            else
                setTheme(R.style.AppTheme)
        }
    }

    private fun nightModeEnabled(): Boolean {
        // Read on every call, so a preference change shows once a theme or toolbar is applied
        // again.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableNightMode", false)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    protected fun setActionBarTitle(title: String) {
        val string = SpannableString(title)
        // The span covers the whole title, from 0 to its length.
        string.setSpan(TypefaceSpan(this, "Quicksand.ttf"), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        setTitle(string)
    }
}
