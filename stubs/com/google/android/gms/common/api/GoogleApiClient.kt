// Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, a service
// that is not rebuilt here. It keeps only what the app sets up; there is no connection to fail, so
// the OnConnectionFailedListener is never called by the stand-in itself.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Context

import com.google.android.gms.common.ConnectionResult

class GoogleApiClient private constructor(
        val context: Context,
        private var autoManager: Activity?,
        val connectionFailedListener: OnConnectionFailedListener?,
        val apis: Map<Api<*>, Any?>) {

    var isConnected = true
        private set

    fun stopAutoManage(activity: Activity) {
        if (autoManager === activity) autoManager = null
    }

    fun disconnect() {
        isConnected = false
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(connectionResult: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private var activity: Activity? = null
        private var listener: OnConnectionFailedListener? = null
        private val apis = LinkedHashMap<Api<*>, Any?>()

        fun enableAutoManage(activity: Activity, listener: OnConnectionFailedListener?): Builder {
            this.activity = activity
            this.listener = listener
            return this
        }

        fun <O> addApi(api: Api<O>, options: O): Builder {
            apis[api] = options
            return this
        }

        fun build(): GoogleApiClient = GoogleApiClient(context, activity, listener, apis)
    }
}
