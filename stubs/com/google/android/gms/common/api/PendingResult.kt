// Stand-in for com.google.android.gms.common.api.PendingResult, ResultCallback and Status of Google
// Play services, a service that is not rebuilt here. The stand-in's results are known at once, so
// the callback is called right away.
package com.google.android.gms.common.api

class PendingResult<R>(private val result: R) {

    fun setResultCallback(callback: ResultCallback<in R>) {
        // Called before returning, unlike Play services, which posts it later.
        callback.onResult(result)
    }
}

fun interface ResultCallback<R> {
    fun onResult(result: R)
}

class Status(val statusCode: Int) {

    val isSuccess: Boolean
        get() = statusCode == SUCCESS

    companion object {
        const val SUCCESS = 0
    }
}
