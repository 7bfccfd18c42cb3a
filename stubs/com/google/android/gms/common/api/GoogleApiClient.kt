// Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, a service
// that is not rebuilt here. It keeps only what the app sets up; there is no connection to fail, so
// the OnConnectionFailedListener is never called by the stand-in itself.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult

class GoogleApiClient private constructor(private var autoManager: Activity?) {

    fun stopAutoManage(activity: Activity) {
        if (autoManager === activity) autoManager = null
    }

    /**
     * Does nothing; Play services' client closes its connection here.
     */
    fun disconnect() {
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private var activity: Activity? = null

        fun enableAutoManage(activity: Activity, listener: OnConnectionFailedListener?): Builder {
            this.activity = activity
            return this
        }

        /**
         * Drops the API and its options; Play services registers them.
         */
        fun <O> addApi(api: Api<O>, options: O): Builder {
            return this
        }

        fun build(): GoogleApiClient = GoogleApiClient(activity)
    }
}
