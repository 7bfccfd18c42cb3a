// Stand-in for com.google.android.gms.auth.api.Auth of Google Play services, a service that is not
// rebuilt here (see GoogleSignInApi.kt for how a run or test hands back a signed-in account).
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Api

object Auth {

    @JvmField
    val GOOGLE_SIGN_IN_API: Api<GoogleSignInOptions> = Api()

    @JvmField
    val GoogleSignInApi: GoogleSignInApi = GoogleSignInApi()
}
