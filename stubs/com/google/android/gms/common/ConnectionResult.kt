// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, a service
// that is not rebuilt here: why a GoogleApiClient could not connect.
package com.google.android.gms.common

/**
 * Empty: no error code or resolution, unlike Play services.
 */
class ConnectionResult
