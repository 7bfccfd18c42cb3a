// Stand-in for com.google.android.gms.common.SignInButton of Google Play services, a service that
// is not rebuilt here: a plain button, usable in XML, labelled for Google sign-in.
package com.google.android.gms.common

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class SignInButton : Button {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        if (text.isNullOrEmpty()) text = "Sign in with Google"
    }
}
