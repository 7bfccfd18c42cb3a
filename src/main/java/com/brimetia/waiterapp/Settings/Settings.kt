/*
 * Activity that puts SettingsFragment in place of the whole content area under the title
 * "Settings". Both the home button and the back button close it with RESULT_OK, so the caller gets
 * the same result either way. restart relaunches the app's launch activity.
 */
package com.brimetia.waiterapp.Settings

import android.content.Intent
import android.os.Bundle

import com.brimetia.waiterapp.Main.CustomActionBarActivity

class Settings : CustomActionBarActivity() {
    private var settingsFragment: SettingsFragment? = null

    fun restart() {
        val packageManager = baseContext.packageManager
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // the !! on the next line then throws.
        val intent = packageManager.getLaunchIntentForPackage(baseContext.packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // finish only marks the activity to close, so the following startActivity still runs from
        // this context.
        finish()
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setActionBarTitle("Settings")

        settingsFragment = SettingsFragment()
        // android.R.id.content is the activity's root content view, so the fragment fills the
        // screen below the action bar.
        fragmentManager.beginTransaction().replace(android.R.id.content, settingsFragment).commit()

    }


    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home -> {
                setResult(RESULT_OK)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the default back handling so that leaving by back reports RESULT_OK, just as the
     * home button does.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK)
        finish()
    }

}
