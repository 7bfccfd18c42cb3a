// Stand-in for es.dmoral.toasty.Toasty (the Toasty library), which is not served by any registry
// reachable here. Only what the app calls: the four typed toasts and Config. Each toast is a real
// android.widget.Toast made with Toast.makeText (so its text is the toast's text) whose view is a
// TextView with the type's colour behind the text.
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast

object Toasty {

    /**
     * Null keeps the TextView's default font, whereas Toasty starts from sans-serif-condensed.
     */
    private var typeface: Typeface? = null
    private var infoColor = Color.parseColor("#3F51B5")
    private var warningColor = Color.parseColor("#FFA900")
    private var successColor = Color.parseColor("#388E3C")
    /**
     * Fixed here, unlike Toasty, whose Config also sets the error and text colours.
     */
    private val errorColor = Color.parseColor("#D50000")
    private val textColor = Color.WHITE

    @JvmStatic
    fun info(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
            custom(context, message, duration, infoColor, if (withIcon) "\u2139 " else "")

    @JvmStatic
    fun warning(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
            custom(context, message, duration, warningColor, if (withIcon) "\u26A0 " else "")

    @JvmStatic
    fun success(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
            custom(context, message, duration, successColor, if (withIcon) "\u2714 " else "")

    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
            custom(context, message, duration, errorColor, if (withIcon) "\u2716 " else "")

    @Suppress("DEPRECATION")
    private fun custom(context: Context, message: CharSequence, duration: Int, color: Int, icon: String): Toast {
        val toast = Toast.makeText(context, message, duration)
        val dp = context.resources.displayMetrics
        val padH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, dp).toInt()
        val padV = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dp).toInt()
        val background = GradientDrawable()
        background.setColor(color)
        background.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, dp)
        // The icon is a Unicode sign inside the text itself, whereas Toasty shows a drawable icon
        // in an ImageView beside the text.
        val view = TextView(context)
        // The icon is only shown; the toast's text stays the message itself.
        view.text = icon + message
        view.setTextColor(textColor)
        view.textSize = 16f
        view.setPadding(padH, padV, padH, padV)
        view.background = background
        if (typeface != null) view.typeface = typeface
        toast.view = view
        return toast
    }

    /** Settings for all later toasts: setters collect them, apply() puts them in force. */
    class Config private constructor() {

        private var typeface: Typeface? = Toasty.typeface
        private var infoColor = Toasty.infoColor
        private var warningColor = Toasty.warningColor
        private var successColor = Toasty.successColor

        fun setToastTypeface(typeface: Typeface): Config {
            this.typeface = typeface
            return this
        }

        fun setInfoColor(infoColor: Int): Config {
            this.infoColor = infoColor
            return this
        }

        fun setWarningColor(warningColor: Int): Config {
            this.warningColor = warningColor
            return this
        }

        fun setSuccessColor(successColor: Int): Config {
            this.successColor = successColor
            return this
        }

        fun apply() {
            Toasty.typeface = typeface
            Toasty.infoColor = infoColor
            Toasty.warningColor = warningColor
            Toasty.successColor = successColor
        }

        companion object {
            @JvmStatic
            fun getInstance(): Config = Config()
        }
    }
}
