// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions of Google Play services,
// a service that is not rebuilt here. The stand-in sign-in always hands back the e-mail.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val requestsEmail: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var email = options.requestsEmail

        fun requestEmail(): Builder {
            email = true
            return this
        }

        /**
         * Nothing reads requestsEmail; Play services returns an e-mail only when it is requested.
         */
        fun build(): GoogleSignInOptions = GoogleSignInOptions(email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}
