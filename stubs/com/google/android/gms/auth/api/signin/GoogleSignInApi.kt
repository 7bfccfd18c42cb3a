// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignInApi of Google
// Play services), a service that is not rebuilt here.
//
// getSignInIntent gives an Intent with the action ACTION_SIGN_IN for package com.google.android.gms;
// nothing here answers it. The account comes back, as from the real service, in the result Intent
// that the run or test delivers to onActivityResult (Robolectric: shadowOf(activity).receiveResult(
// signInIntent, Activity.RESULT_OK, resultIntent)), as these extras:
//   "com.google.android.gms.auth.standin.EXTRA_EMAIL"         (EXTRA_EMAIL) the account's e-mail
//   "com.google.android.gms.auth.standin.EXTRA_DISPLAY_NAME"  (EXTRA_DISPLAY_NAME) its display name
// The result is a success exactly when a non-empty e-mail extra is present; a null Intent or one
// without it (the user cancelled) is a failure.
package com.google.android.gms.auth.api.signin

import android.content.Intent

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Status

class GoogleSignInApi {

    /**
     * The client is ignored; Play services takes the sign-in options from it.
     */
    fun getSignInIntent(client: GoogleApiClient?): Intent {
        return Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms")
    }

    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        if (email.isNullOrEmpty()) {
            return GoogleSignInResult(null)
        }
        return GoogleSignInResult(GoogleSignInAccount(data?.getStringExtra(EXTRA_DISPLAY_NAME), email))
    }

    /** Nothing is kept signed in on this side, so signing out always succeeds. */
    fun signOut(client: GoogleApiClient?): PendingResult<Status> = PendingResult(Status(Status.SUCCESS))

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.standin.SIGN_IN"
        const val EXTRA_EMAIL = "com.google.android.gms.auth.standin.EXTRA_EMAIL"
        const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.standin.EXTRA_DISPLAY_NAME"
    }
}
