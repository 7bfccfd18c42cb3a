// Stand-in for com.google.android.gms.common.api.Api of Google Play services, a service that is not
// rebuilt here: names an API added to a GoogleApiClient, with options of type O.
package com.google.android.gms.common.api

/**
 * Carries no name or client key, unlike Play services' Api.
 */
class Api<O>
