// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services,
// a service that is not rebuilt here: the account read from a sign-in result Intent.
package com.google.android.gms.auth.api.signin

/**
 * Only two fields; Play services' account also has an id and a token.
 */
class GoogleSignInAccount(val displayName: String?, val email: String?)
