/*
 * An edit text preference that keeps its normal persisted value and also copies every value set
 * through setText into a separate private preferences file under the currency key. The initial
 * value goes only through the superclass setText, so loading it writes nothing to that file. When
 * the dialog opens, its background follows the night mode flag in the default preferences. The
 * input field is restyled once the dialog is up.
 */
package com.brimetia.waiterapp.Settings.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.preference.EditTextPreference
import android.preference.PreferenceManager
import android.text.InputType
import android.util.AttributeSet

import com.brimetia.waiterapp.R

class CustomEditTextPreference : EditTextPreference {
    private var _context: Context? = null
    private var prefs: SharedPreferences? = null
    private var _editor: SharedPreferences.Editor? = null

    constructor(context: Context) : super(context) {
        _context = context
        prefs = _context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        _editor = prefs!!.edit()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        _context = context
        prefs = _context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        _editor = prefs!!.edit()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        _context = context
        prefs = _context!!.getSharedPreferences("com.brimetia.waiterapp.prefs", Context.MODE_PRIVATE)
        _editor = prefs!!.edit()
    }

    override fun getText(): String {
        return super.getText()
    }

    override fun setText(text: String) {
        // also store the value under the currency key
        _editor!!.putString("com.brimetia.waiterapp.currency", text)
        // commit writes synchronously, so the copy is stored before the superclass persists its
        // own value.
        _editor!!.commit()

        super.setText(text)
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        // With restoring, a missing value becomes the empty string; without it, defaultValue must
        // be a non-null String or the cast throws.
        val value = if (restoreValue) getPersistedString("") else defaultValue as String

        super.setText(value) // Om superclass to callen
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)
        // Posted to run after showDialog returns, so the field already holds the bound text and
        // the cursor lands after its last character.
        Handler().post {
            val editText = this.editText
            // Plain text without suggestions.
            editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            editText.setTypeface(Typeface.createFromAsset(_context!!.assets, "Quicksand-Regular.ttf"))
            editText.setSelection(editText.text.length)
        }

        if (PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("enableNightMode",false)) {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
    }
}
