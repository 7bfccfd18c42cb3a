/*
 * A dialog preference that edits one stored integer with two number pickers, a whole part and a
 * two-digit fraction, packed as whole * 1000 + fraction. Opening the dialog splits the stored
 * value across the pickers. Confirming recombines them, offers the result to the change listener,
 * persists it through the value setter and rewrites the title. The title is expected to contain a
 * number, which setTitles replaces with the formatted value, while the dialog title gets that
 * number removed.
 */
package com.brimetia.waiterapp.Settings.Preferences

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.preference.DialogPreference
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.View
import android.widget.NumberPicker

import com.brimetia.waiterapp.R

class DoubleNumberPickerPreference: DialogPreference {
    private var picker1: NumberPicker? = null
    private var picker2: NumberPicker? = null
    private var MIN_VALUE = 0
    private var MAX_VALUE = 99
    /**
     * Labels "00" to "99" for the second picker, filled in processAttributeSet.
     */
    val cents = Array(100) { "" }

    /**
     * Every assignment is persisted at once, including the one made while the initial value is
     * loaded.
     */
    var value: Int = 0
        set(value) {
            field = value
            persistInt(this.value )
        }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        processAttributeSet(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        processAttributeSet(attrs)
    }

    private fun processAttributeSet(attrs: AttributeSet) {
        // Attributes are read with no namespace. Without them the pickers run from 1 to
        // Integer.MAX_VALUE, and both pickers share the same range.
        MIN_VALUE = attrs.getAttributeIntValue(null, "min", 1)
        MAX_VALUE = attrs.getAttributeIntValue(null, "max", Integer.MAX_VALUE)
        for (i in 0..99) { cents[i] = if (i < 10) "0$i" else "$i" }

        dialogLayoutResource = R.layout.preference____double_number_picker
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        picker1 = view.findViewById(R.id.picker1)
        picker2 = view.findViewById(R.id.picker2)

        picker1!!.minValue = MIN_VALUE
        picker1!!.maxValue = MAX_VALUE
        picker1!!.wrapSelectorWheel = WRAP_SELECTOR_WHEEL
        picker1!!.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // For example, a stored 3001 puts 3 in the first picker and 1, shown as "01", in the
        // second.
        picker1!!.value = value / 1000 // bijv. euros

        picker2!!.minValue = MIN_VALUE
        picker2!!.maxValue = MAX_VALUE
        picker2!!.wrapSelectorWheel = WRAP_SELECTOR_WHEEL
        picker2!!.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        picker2!!.value = value % 1000 // bijv. dubbele centen
        picker2!!.displayedValues = cents
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            picker1!!.clearFocus()
            picker2!!.clearFocus()

            val value1 = picker1!!.value
            val value2 = picker2!!.value

            // The listener gets the combined value that is stored.
            if (callChangeListener(value1 * 1000 + value2)) {
                value = (value1 * 1000 + value2)
            }

            // Runs even when the listener rejects the change, and then shows the unchanged value.
            setTitles(value)
        }
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getInt(index, MIN_VALUE)
    }

    override fun onSetInitialValue(restorePersistedValue: Boolean, defaultValue: Any?) {
        value = if (restorePersistedValue) getPersistedInt(MIN_VALUE) else defaultValue as Int
        setTitles(value) // by example "3000"
    }

    fun setTitles(value: Int) {
        // For example, 3001 gives "3.01" and 5 gives "0.05", since the fraction comes from the
        // last two decimal digits.
        val valueConverted = "${value / 1000}.${value.toString().takeLast(2).padStart(2, '0')}" // bijv. 3.01
        setTitle(title.replace("\\d+\\.*\\d*".toRegex(), valueConverted))
        // title now holds the formatted number, which is stripped here; for example, "Price 3.01"
        // becomes "Price " for the dialog.
        setDialogTitle(title.replace("\\d+\\.*\\d*".toRegex(), ""))
    }

    override fun showDialog(state: Bundle?) {
        super.showDialog(state)

        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode",false)) {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
        } else {
            dialog.window.setBackgroundDrawableResource(R.drawable.dialog_background)
        }
    }

    companion object {
        private const val WRAP_SELECTOR_WHEEL = false
    } // end companion object
}
