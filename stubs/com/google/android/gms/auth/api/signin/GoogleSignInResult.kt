// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult of Google Play services,
// a service that is not rebuilt here: a success exactly when it holds an account.
package com.google.android.gms.auth.api.signin

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?) {

    /**
     * Derived from the account alone; Play services reads it from a Status.
     */
    val isSuccess: Boolean
        get() = signInAccount != null
}
