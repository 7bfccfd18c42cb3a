// Stand-in for Google Play's in-app billing service (bound with ACTION_BIND in package
// com.android.vending), a service that is not rebuilt here. Its binder is IInAppBillingService.Stub,
// which answers "nothing bought". Under Robolectric, register it for the app's bind intent:
//   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
//       BillingServiceStandIn.bindIntent(),
//       ComponentName(BillingServiceStandIn.PACKAGE, BillingServiceStandIn::class.java.name),
//       IInAppBillingService.Stub(app))
// (or declare this service in a test manifest and return onBind's binder).
package com.android.vending.billing

import android.app.Service
import android.content.Intent
import android.os.IBinder

class BillingServiceStandIn : Service() {

    /**
     * Returns an in-process binder, whereas Play's billing service answers from its own process.
     */
    override fun onBind(intent: Intent): IBinder = IInAppBillingService.Stub(this)

    companion object {
        const val ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND"
        const val PACKAGE = "com.android.vending"

        @JvmStatic
        fun bindIntent(): Intent = Intent(ACTION_BIND).setPackage(PACKAGE)
    }
}
