/*
 * Stores an Int preference and edits it in a dialog that holds a centred NumberPicker. Bounds come
 * from XML when the preference is built. onCreateDialogView creates the picker, onBindDialogView
 * loads it with the bounds and the current value, and onDialogClosed saves a confirmed pick. After
 * the first load and after each confirmed pick, setTitles writes the value into the titles.
 */
package com.brimetia.waiterapp.Settings.Preferences

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.preference.DialogPreference
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.NumberPicker
import com.brimetia.waiterapp.R

/**
 * Preference that lets the user pick a number in a dialog.
 */
class NumberPickerPreference : DialogPreference {

    private var picker: NumberPicker? = null
    private var MIN_VALUE: Int = 0
    private var MAX_VALUE: Int = 0
    /**
     * Every assignment calls persistInt, so the default value set in onSetInitialValue is also
     * written to storage.
     */
    var value: Int = 0
        set(value) {
            field = value
            persistInt(field)
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        processAttributeSet(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        processAttributeSet(attrs)
    }

    private fun processAttributeSet(attrs: AttributeSet) {
        // Attributes are read with no namespace: a missing min gives 1, a missing max gives
        // Integer.MAX_VALUE.
        this.MIN_VALUE = attrs.getAttributeIntValue(null, "min", 1)
        this.MAX_VALUE = attrs.getAttributeIntValue(null, "max", Integer.MAX_VALUE)
    }

    override fun onCreateDialogView(): View {
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        picker = NumberPicker(context)
        picker!!.layoutParams = params

        val dialogView = FrameLayout(context)
        dialogView.addView(picker)

        return dialogView
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        picker!!.minValue = MIN_VALUE
        picker!!.maxValue = MAX_VALUE
        picker!!.wrapSelectorWheel = WRAP_SELECTOR_WHEEL
        picker!!.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // The value is set after the bounds, so the picker keeps it within the new range.
        picker!!.value = value
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            picker!!.clearFocus()
            val newValue = picker!!.value
            // If the listener rejects the pick, value keeps its old number, and setTitles still
            // runs with that old number.
            if (callChangeListener(newValue)) {
                value = newValue
            }
            setTitles(value)
        }
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInt(index, MIN_VALUE)
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        value = if (restorePersistedValue) {
            getPersistedInt(MIN_VALUE)
        } else {
            defaultValue as Int
        }
        setTitles(this.value)
    }

    fun setTitles(value: Int) {
        // Every run of digits is replaced: with value 6, "Tables (4)" becomes "Tables (6)", and
        // the dialog title loses "(6" and ")" to become "Tables ".
        this.title = Regex("\\d+").replace(getTitle(), value.toString())
        val titleWithoutNumber = Regex("\\(\\d+").replace(getTitle(), "")
        this.dialogTitle = Regex("\\)").replace(titleWithoutNumber, "")
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)
        val useDarkTheme = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false)
        if (useDarkTheme) {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
    }

    companion object {
        /**
         * The wheel stops at the bounds instead of wrapping from max back to min.
         */
        private const val WRAP_SELECTOR_WHEEL = false
    }
}
