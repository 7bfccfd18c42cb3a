// Stand-in for com.android.vending.billing.IInAppBillingService, the AIDL interface of Google Play's
// in-app billing service, a service that is not rebuilt here. Only the calls the app makes.
//
// Stub is a local Binder that answers as Play would for a user who has NOT bought anything:
// getPurchases gives RESPONSE_CODE 0 and empty owned lists; getSkuDetails names each requested
// product; getBuyIntent gives RESPONSE_CODE 0 and a BUY_INTENT PendingIntent for ACTION_PURCHASE
// (package com.android.vending), which nothing here answers: the purchase result is whatever the
// run or test delivers to onActivityResult. Only a test may change the answer, by setting
// Stub.ownedSkusForTests (nothing in the app or its runs sets it). Register the stand-in for the
// bind intent with BillingServiceStandIn (see there).
package com.android.vending.billing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

import org.json.JSONObject

interface IInAppBillingService : IInterface {

    fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle

    fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle

    fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle

    open class Stub(private val context: Context) : Binder(), IInAppBillingService {

        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle {
            val details = ArrayList<String>()
            for (sku in skusBundle.getStringArrayList("ITEM_ID_LIST") ?: ArrayList<String>()) {
                // Each entry carries only productId, whereas Play's entries also carry type,
                // price, title and description.
                details.add(JSONObject().put("productId", sku).toString())
            }
            val bundle = Bundle()
            bundle.putInt(RESPONSE_CODE, 0)
            bundle.putStringArrayList("DETAILS_LIST", details)
            return bundle
        }

        override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle {
            // Every argument is ignored and the code is always 0, whereas Play answers an unknown
            // sku or an unsupported apiVersion with a nonzero code.
            val intent = Intent(ACTION_PURCHASE).setPackage("com.android.vending")
            val bundle = Bundle()
            bundle.putInt(RESPONSE_CODE, 0)
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            return bundle
        }

        override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle {
            val skus = ArrayList<String>()
            val data = ArrayList<String>()
            val signatures = ArrayList<String>()
            if (type == "inapp") {
                for (sku in ownedSkusForTests) {
                    skus.add(sku)
                    // The data holds only productId, whereas Play's also holds orderId,
                    // purchaseToken, purchaseTime and purchaseState.
                    data.add(JSONObject().put("productId", sku).toString())
                    // The stand-in signs nothing.
                    signatures.add("")
                }
            }
            val bundle = Bundle()
            bundle.putInt(RESPONSE_CODE, 0)
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus)
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data)
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures)
            return bundle
        }

        companion object {
            const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
            const val RESPONSE_CODE = "RESPONSE_CODE"
            const val ACTION_PURCHASE = "com.android.vending.billing.standin.PURCHASE"

            /**
             * Products getPurchases reports as owned. Empty (unpaid) unless a test sets it, e.g. to
             * listOf("multiple_waiters"); tests set it back to emptyList() when done.
             */
            @JvmStatic
            @Volatile
            var ownedSkusForTests: List<String> = emptyList()

            @JvmStatic
            fun asInterface(binder: IBinder?): IInAppBillingService? {
                if (binder == null) return null
                // A binder from another process gives null here, whereas the AIDL-generated Stub
                // wraps it in a Proxy.
                return binder.queryLocalInterface(DESCRIPTOR) as? IInAppBillingService
                        ?: binder as? IInAppBillingService
            }
        }
    }
}
