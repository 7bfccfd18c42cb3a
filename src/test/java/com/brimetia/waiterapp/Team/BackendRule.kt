/*
 * Shared support for the team and sign-in tests. A JUnit rule runs a fresh in-process backend
 * replacement around each test. Helpers fake a stored sign-in, pump the main looper until a
 * condition holds, and run started IntentServices by hand.
 */
package com.brimetia.waiterapp.Team

import android.content.Context
import backend.BackendReplacement
import com.brimetia.waiterapp.R
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the backend replacement on 443 with an empty store before each test and stops it after. */
class BackendRule : ExternalResource() {
    /**
     * reset comes first, so data from an earlier test never reaches the started server.
     */
    override fun before() { BackendReplacement.reset(); BackendReplacement.start(443) }
    override fun after() { BackendReplacement.stop() }
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** What SignInActivity stores after a sign-in: the gate's starting point for the team screen. */
fun signedIn(mail: String) {
    app.getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE).edit()
        .putString("signin_email", mail).putBoolean(app.getString(R.string.sign_in), true).commit()
}

/** Idles the main looper until [done] holds (the app's worker threads post there), for at most 10 s. */
fun idleUntil(done: () -> Boolean) {
    // After 10 s the loop returns without failing, leaving the caller's next assertion to report
    // the failure.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(10)
    }
}

/** Runs the IntentServices the app started (reports), as the system would. */
fun runStartedServices() {
    while (true) {
        // nextStartedService consumes each intent it returns, so the loop ends once none remain.
        val intent = shadowOf(app).nextStartedService ?: return
        // bindService intents (the billing stand-in) are listed too; they name no component
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component?.className ?: continue) as Class<android.app.IntentService>
        Robolectric.buildIntentService(cls, intent).create().handleIntent()
    }
}
