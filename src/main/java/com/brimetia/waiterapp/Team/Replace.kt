/*
 * Checks an email against Android's email pattern as a full match, and returns addresses
 * unchanged.
 */
package com.brimetia.waiterapp.Team

import android.util.Patterns

class Replace {
    companion object {
        fun valid_email(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        fun replace_email(email: String): String {
            return email
        }
    }
}
