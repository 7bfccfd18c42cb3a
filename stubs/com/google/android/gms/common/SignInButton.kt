// Stand-in for com.google.android.gms.common.SignInButton of Google Play services, a service that
// is not rebuilt here: a plain button, usable in XML, labelled for Google sign-in.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * A Button here, while Play services' SignInButton is a FrameLayout.
 */
class SignInButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    init {
        if (text.isNullOrEmpty()) text = "Sign in with Google"
    }
}
