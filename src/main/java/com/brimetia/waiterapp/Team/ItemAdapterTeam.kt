/*
 * Shows team members in a list, one row per waiter with a display name and email, and greys out
 * invited members with a different hint colour. Each row's remove button reads the signed-in email
 * from shared preferences and reads the row's email from its own text view. It then asks for
 * confirmation in a dialog whose title depends on whether that member is invited or is the user.
 * On confirmation it passes the email to team.cloud_unlink_user.
 */
package com.brimetia.waiterapp.Team

import android.content.Context
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.brimetia.waiterapp.R

import java.util.ArrayList

class ItemAdapterTeam(private val team: Team, private var titles: ArrayList<JsonMessage.Waiter>, private val context: Context): BaseAdapter(){

    private val invited: ArrayList<Boolean> = ArrayList()
    private class ViewHolder{
        internal var itemView: TextView? = null
        internal var itemView2: TextView? = null
        internal var cancelView: ImageView? = null
    }
    /**
     * Set again on every getView call, either to a new holder or to the holder stored in a
     * recycled row's tag.
     */
    private var viewHolder: ViewHolder? = null
    override fun getCount(): Int {
        return titles.size
    }

    override fun getItem(position: Int): Any {
        return titles[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertedView: View? = convertView
        // Only newly inflated rows get a holder and a click listener; recycled rows reuse both
        // through their tag.
        if (convertedView == null) {
            convertedView = LayoutInflater.from(context).inflate(R.layout.team____addresses_list_item, parent, false)
            viewHolder = ViewHolder()
            viewHolder!!.itemView = convertedView!!.findViewById(R.id.numberTextView)
            viewHolder!!.itemView2 = convertedView.findViewById(R.id.numberTextView2)
            //Init cancel button
            viewHolder!!.cancelView = convertedView.findViewById(R.id.cancel)
            viewHolder!!.cancelView!!.visibility = View.VISIBLE
            viewHolder!!.cancelView!!.setOnClickListener{ view ->
                val sharedPreferences = team.getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE)
                val email = sharedPreferences.getString("signin_email", "unknown@gmail.com")
                // The email comes from the clicked row's text, not from position, because the
                // listener is attached once and the row may later be bound to another member.
                val parentLayout: LinearLayout? = view.parent as LinearLayout
                val emailtext = parentLayout!!.findViewById<TextView>(R.id.numberTextView2)
                val text = emailtext.text.toString()
                // Only the positive button unlinks; the negative button just closes, and other
                // values do nothing.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            team.cloud_unlink_user(text)
                            dialog.dismiss()
                        }

                        DialogInterface.BUTTON_NEGATIVE -> {
                            dialog.dismiss()
                        }
                        else -> {

                        }
                    }
                }

                val builder = AlertDialog.Builder(context)
                builder.setTitle(getRemoveMessage(email, text, isInvited(text))).setPositiveButton(context.resources.getString(R.string.remove_user), dialogClickListener)
                    .setNegativeButton(context.resources.getString(R.string.cancelcaps), dialogClickListener).show().apply {
                    // Runs after show(), and picks the dark background when the default preference
                    // enableNightMode is true.
                    when (PreferenceManager.getDefaultSharedPreferences(this@ItemAdapterTeam.context).getBoolean("enableNightMode", false)) {
                        true -> { window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark) }
                        false -> { window!!.setBackgroundDrawableResource(R.drawable.dialog_background) }
                    }

                }

            }


            convertedView.tag = viewHolder
        }
        else {
            viewHolder = convertedView?.tag as ViewHolder
        }

        val email = titles[position].mail
        // replace_email returns the address unchanged, so both text views show the email.
        val name = Replace.replace_email(email!!)

        viewHolder!!.itemView!!.text = name
        viewHolder!!.itemView2!!.text = email
        // Both branches set a colour, so a recycled row never keeps the previous member's colour.
        if (titles[position].isInvited) {
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(context, R.color.hint_foreground_light))
        } else {
            viewHolder!!.itemView!!.setTextColor(ContextCompat.getColor(context, R.color.hint_foreground_dark))
        }

        return convertedView
    }

    private fun isInvited(email: String): Boolean {
        // Waiter equality compares mail only, so a throwaway Waiter finds the entry; the email
        // must be present in titles.
        val index = titles.indexOf(JsonMessage().Waiter(email))
        return titles[index].isInvited
    }

    /**
     * Invited wins first; otherwise an equal name and email gives the "yourself" message, and
     * anything else gives the general one.
     */
    private fun getRemoveMessage(name: String?, email: String, isInvited: Boolean): String {
        return when (isInvited) {
            true -> context.getString(R.string.deleteAreYouSureTeamInvited)
            else -> {
                when (name == email) {
                    true -> context.getString(R.string.deleteAreYouSureTeamYourself)
                    else -> context.getString(R.string.deleteAreYouSureTeam)
                }
            }
        }
    }


}
