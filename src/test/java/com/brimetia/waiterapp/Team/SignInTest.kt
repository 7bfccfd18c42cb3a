/*
 * Drives SignInActivity against the backend replacement and an in-process billing stub. It covers
 * sign-in through the Google sign-in intent, the purchase check the server refuses, and the toasts
 * shown when the user cancels or the server is down. Each test arranges the store and the
 * signed-in preference, builds the activity, then waits with idleUntil for the worker's posted
 * result before checking toasts, visibility, preferences and reports. The stub's owned-SKU list is
 * static, so it is cleared after every test.
 */
package com.brimetia.waiterapp.Team

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.view.View
import android.widget.ListView
import backend.BackendReplacement
import backend.Report
import com.android.vending.billing.BillingServiceStandIn
import com.android.vending.billing.IInAppBillingService
import com.brimetia.waiterapp.Main.MainActivity
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Settings.Settings
import com.brimetia.waiterapp.Team.SignIn.SignInActivity
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val backend = BackendRule()
    private val ann = "ann@bistro.example"
    private val refusal = "No licence is recorded for $ann. Purchases cannot be checked by this server."

    @After fun unpaid() { IInAppBillingService.Stub.ownedSkusForTests = emptyList() }

    /** A signed-in user, with the billing stand-in registered as the host would provide the store. */
    private fun signedInWithStore() {
        BackendReplacement.store.createUser(ann, "Ann", "Lee")
        signedIn(ann)
        // The intent the app binds for billing resolves to the stub. No SKU is owned unless a test
        // sets one, so the paid check falls through to the buy flow.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingServiceStandIn.bindIntent(),
            ComponentName(BillingServiceStandIn.PACKAGE, BillingServiceStandIn::class.java.name), IInAppBillingService.Stub(app))
    }

    /** SignInActivity for a signed-in user, once buyFlow has found nothing bought and opened the buy flow. */
    private fun atBuyFlow(): SignInActivity {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // The buy flow is launched through an IntentSender, so a recorded sender request shows
        // that the paid check has finished.
        idleUntil { shadowOf(signIn).lastIntentSenderRequest != null }
        return signIn
    }

    /**
     * Only productId is filled in. Any value other than the expected product counts as a wrong
     * purchase.
     */
    private fun purchase(product: String) = Intent().putExtra("INAPP_PURCHASE_DATA", """{"productId":"$product"}""")

    /** Waits until [signIn] closes, then lets its last toast show. */
    private fun closed(signIn: Activity): String? {
        // The toast and the finish both come from a posted result, so the toast is read only after
        // isFinishing. The result is null if no toast was shown.
        idleUntil { signIn.isFinishing }
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    /** No purchase_complete broadcast, the only thing that turns the settings switch on. */
    private fun switchIsOff() = shadowOf(app).broadcastIntents.none { it.action == "com.brimetia.waiterapp.purchase_complete" }

    @Test
    fun signInCreatesTheUserAndOffersThePurchase() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, signIn.findViewById<View>(R.id.sign_in_frame).visibility)
        signIn.findViewById<View>(R.id.btn_sign_in).performClick()
        val request = shadowOf(signIn).nextStartedActivityForResult
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.intent.action)
        // A successful result carrying mail and display name creates the user on the server,
        // stores the mail and shows the purchase-again frame.
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignInApi.EXTRA_EMAIL, ann).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann Lee"))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Signed in as Ann Lee.", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, signIn.findViewById<View>(R.id.purchase_again_frame).visibility)
        assertEquals(ann, app.getSharedPreferences("com.example.waiterapp.prefsSignIn", 0).getString("signin_email", null))
        assertEquals("Ann Lee", BackendReplacement.store.me(ann).name)
    }

    @Test
    fun signInFailuresToast() {
        val cancelled = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        cancelled.findViewById<View>(R.id.btn_sign_in).performClick()
        // A cancelled result toasts the generic error but leaves the activity open for another
        // try.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast())
        assertFalse(cancelled.isFinishing)
        // With the server stopped, the same successful result closes the activity with the generic
        // error and stores no mail.
        BackendReplacement.stop()
        val offline = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        offline.findViewById<View>(R.id.btn_sign_in).performClick()
        shadowOf(offline).receiveResult(shadowOf(offline).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, ann).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann Lee"))
        assertEquals(app.getString(R.string.something_went_wrong), closed(offline))
        assertNull(app.getSharedPreferences("com.example.waiterapp.prefsSignIn", 0).getString("signin_email", null))
    }

    @Test
    fun purchaseIsCheckedByTheServerWhichRefuses() {
        signedInWithStore()
        val signIn = atBuyFlow()
        assertEquals(View.VISIBLE, signIn.findViewById<View>(R.id.purchase_frame).visibility)
        assertEquals(SignInActivity.RC_PURCHASE, shadowOf(signIn).lastIntentSenderRequest.requestCode)
        // The server refuses the licence, so the activity closes with its text and no
        // purchase_complete broadcast goes out.
        shadowOf(signIn).callOnActivityResult(SignInActivity.RC_PURCHASE, Activity.RESULT_OK, purchase("multiple_waiters"))
        assertEquals(refusal, closed(signIn))
        assertTrue(switchIsOff())
        // Reports travel through IntentServices, which Robolectric does not run by itself, so they
        // reach the backend only here. The complete report carries the mail and no message.
        runStartedServices()
        assertEquals(Report("complete", ann, null), BackendReplacement.reports.last())
    }

    @Test
    fun paidCheckFailuresShowTheirText() {
        signedInWithStore()
        // With the SKU already owned, the buy flow is skipped and the server is asked at once. It
        // answers with a refusal while up, and are_you_connected once stopped.
        IInAppBillingService.Stub.ownedSkusForTests = listOf("multiple_waiters")
        assertEquals(refusal, closed(Robolectric.buildActivity(SignInActivity::class.java).setup().get()))
        BackendReplacement.stop()
        assertEquals(app.getString(R.string.are_you_connected), closed(Robolectric.buildActivity(SignInActivity::class.java).setup().get()))
        assertTrue(switchIsOff())
    }

    @Test
    fun reportsCarryTheSignedInMail() {
        signedInWithStore()
        val signIn = atBuyFlow()
        // A result for a different product fails the purchase. Two reports go out: connect, then
        // an error carrying the exception text.
        shadowOf(signIn).callOnActivityResult(SignInActivity.RC_PURCHASE, Activity.RESULT_OK, purchase("another_product"))
        assertEquals(app.getString(R.string.purchase_failed), closed(signIn))
        runStartedServices()
        assertEquals(listOf(Report("connect", ann, null),
            Report("error", ann, "WaiterApp :settings-purchase_failed: Exception: Wrong item bought")), BackendReplacement.reports)
    }

    @Test fun multipleWaitersSwitchStartsSignIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping the multiple_waiters switch in settings opens SignInActivity instead of turning
        // it on. The switch stays off and the team entry stays disabled.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(Settings::class.java, shadowOf(main).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        val fragment = settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
        val switch = fragment.findPreference("multiple_waiters") as SwitchPreference
        val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
        // performItemClick needs the switch's adapter position, found by identity because the
        // list's items are the preference objects.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) === switch }, 0)
        assertEquals(SignInActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertFalse(switch.isChecked)
        assertFalse(fragment.findPreference("team").isEnabled)
    }
}
