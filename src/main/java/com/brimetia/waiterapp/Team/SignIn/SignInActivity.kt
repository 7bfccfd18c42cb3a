/*
 * Gates a paid feature behind Google sign-in, registering the account with a server and an in-app
 * purchase checked through the Play billing service. onCreate calls check, which shows the sign-in
 * frame for a new user or goes to buyFlow once the sign-in flag is stored. Sign-in returns through
 * onActivityResult with RC_SIGN_IN, posts the name and email on a worker thread and, on success,
 * stores them. buyFlow binds the billing service: an owned product leads to a server paid check,
 * no product leads to a purchase that returns with RC_PURCHASE, and failures toast, report and
 * finish.
 */
package com.brimetia.waiterapp.Team.SignIn

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.vending.billing.IInAppBillingService
import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.SendError
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.R
import com.brimetia.waiterapp.Team.JsonMessage
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection

import org.json.JSONException
import org.json.JSONObject

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class SignInActivity : AppCompatActivity(), View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /*   ===   PRIVATE PROPERTIES   ===   */
    private var mGoogleApiClient: GoogleApiClient? = null

    /**
     * Set to this activity in onCreate, so the non-null assertions on it hold from then on.
     */
    private var context: Context? = null

    /**
     * Four overlay frames, of which the *_visible helpers keep exactly one visible at a time.
     */
    private var sign_in_frame: LinearLayout? = null
    private var no_internet_frame: FrameLayout? = null
    private var purchase_frame: LinearLayout? = null
    private var purchase_again_frame: LinearLayout? = null

    private var btnSignIn: SignInButton? = null
    private var notConnectedReceiver: BroadcastReceiver? = null

    /**
     * Billing binder from the latest connection; it is cleared on disconnect, and onDestroy
     * unbinds only while it is non-null.
     */
    internal var mService: IInAppBillingService? = null
    private var mServiceConn: ServiceConnection? = null
    private var count: Int = 0

    /**
     * Reads back the email that success stored, falling back to a placeholder address when no
     * sign-in has been saved; check_paid sends it to the server.
     */
    private val mail: String
        get() = getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE).getString("signin_email", "unknown@gmail.com")

    /**
     * Prefix for the error reports sent to the SendError service.
     */
    private val appName: String
        get() = resources.getString(R.string.app_name_second)

    fun internetIsConnected(): Boolean { return true}

    /**
     * Order matters here: views and click handlers are wired before check runs, because check may
     * immediately switch frames or start the billing bind.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.team____sign_in)

        this.context = this

        sign_in_frame = findViewById(R.id.sign_in_frame)
        no_internet_frame = findViewById(R.id.no_internet_frame)
        purchase_frame = findViewById(R.id.purchase_frame)
        purchase_again_frame = findViewById(R.id.purchase_again_frame)

        // The purchase-again button restarts the whole billing flow, letting a user retry after
        // cancelling a purchase.
        findViewById<Button>(R.id.purchaseAgainButton).run {
            setOnTouchListener(
                CustomOnTouchListener(this@SignInActivity.context!!, R.color.green, R.color.clickedGreen))
            setOnClickListener { buyFlow() }
        }
        findViewById<Button>(R.id.checkbutton).run {
            setOnTouchListener(
                CustomOnTouchListener(this@SignInActivity.context!!, R.color.myOrange, R.color.myClickedOrange))
            setOnClickListener { check() }
        }

        //    Initialize Google Sign In
        btnSignIn = findViewById(R.id.btn_sign_in)
        btnSignIn!!.setOnClickListener(this)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes connection failures to onConnectionFailed.
        mGoogleApiClient = GoogleApiClient.Builder(this@SignInActivity)
                .enableAutoManage(this@SignInActivity, this@SignInActivity)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        this@SignInActivity.startService(Intent(context, Send::class.java))

        setNetworkChangeListener()
        check()
    }

    /**
     * A stored sign-in flag skips the sign-in step, so a returning user goes straight to the
     * purchase check.
     */
    private fun check() {
        if (internetIsConnected()){
            val isSignedIn = getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.sign_in), false)
            if (!isSignedIn){
                sign_in_visible()
            } else {
                buyFlow()
            }
        } else {
            no_internet_visible()
        }
    }

    private fun no_internet_visible(){
        sign_in_frame!!.visibility = View.INVISIBLE
        purchase_frame!!.visibility = View.INVISIBLE
        purchase_again_frame!!.visibility = View.INVISIBLE
        no_internet_frame!!.visibility = View.VISIBLE
    }

    private fun sign_in_visible(){
        no_internet_frame!!.visibility = View.INVISIBLE
        purchase_frame!!.visibility = View.INVISIBLE
        purchase_again_frame!!.visibility = View.INVISIBLE
        sign_in_frame!!.visibility = View.VISIBLE
    }

    /**
     * Unlike the two helpers above, this one and purchase_again_visible post to the UI thread,
     * because they are reached from worker threads and billing callbacks.
     */
    private fun purchase_visible(){
        runOnUiThread {
            sign_in_frame!!.visibility = View.INVISIBLE
            no_internet_frame!!.visibility = View.INVISIBLE
            purchase_again_frame!!.visibility = View.INVISIBLE
            purchase_frame!!.visibility = View.VISIBLE
        }
    }

    private fun purchase_again_visible(){
        runOnUiThread {
            sign_in_frame!!.visibility = View.INVISIBLE
            no_internet_frame!!.visibility = View.INVISIBLE
            purchase_frame!!.visibility = View.INVISIBLE
            purchase_again_frame!!.visibility = View.VISIBLE
        }
    }

    /**
     * The receiver toggles the not_connected banner on each connectivity broadcast; it stays
     * registered until onDestroy calls removeNetworkChangeListener.
     */
    private fun setNetworkChangeListener() {
        notConnectedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action

                if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                    if (internetIsConnected()) {
                        findViewById<View>(R.id.not_connected).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.not_connected).visibility = View.VISIBLE
                    }
                }
            }
        }
        registerReceiver(notConnectedReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Wrapping the base context lets the Calligraphy library apply its custom fonts to this
     * activity's views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    //   !!! Not used !!!
    private fun signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback { status -> if (status.isSuccess) return@setResultCallback }
    }

    /**
     * Any Google API connection failure ends the activity with an error toast instead of leaving
     * the sign-in button in place.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        err()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_sign_in) {
            signInWithGplus()
        }
    }

    /**
     * The progress indicator stays visible until handleSignInResult hides it on failure; on
     * success the activity moves on to the purchase-again frame.
     */
    private fun signInWithGplus() {
        findViewById<View>(R.id.progress_sign_in).visibility = View.VISIBLE
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN)
    }

    private fun handleSignInResult(result: GoogleSignInResult) {
        if (result.isSuccess) {
            val acct = result.signInAccount
            add_mail_cloud(acct!!)

        } else {
            findViewById<View>(R.id.progress_sign_in).visibility = View.GONE
            showToast(getString(R.string.something_went_wrong), Toast.LENGTH_SHORT, ShowToast.ERROR, true)
        }
    }

    /**
     * Runs on a new thread because getResult performs a blocking network call, which the platform
     * rejects on the main thread.
     */
    private fun add_mail_cloud(acct: GoogleSignInAccount) {
        Thread(Runnable {
            val name = acct.displayName

            if (name == null){
                err()
            } else {
                // The name is split on whitespace: "Ana Maria Lopez" gives first "Ana" and last
                // "Maria", and "Cher" gives first "Cher" with last "unknown".
                val allString = name.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val first = if (allString.isNotEmpty()) allString[0] else "unknown"
                val last = if (allString.size >= 2) allString[1] else "unknown"

                val mail = acct.email
                if (mail == null){
                    err()
                } else {

                    // Every query value is URL-encoded, so names with spaces or accents and the
                    // "@" in the email reach the server intact.
                    val url = "https://www.server.example/api/v1/user/create?mail=" + URLEncoder.encode(mail, "UTF-8") +
                            "&first=" + URLEncoder.encode(first, "UTF-8") + "&last=" + URLEncoder.encode(last, "UTF-8")

                    // Only a parsed result of exactly "ok" counts as success; network and parse
                    // errors come back from getResult as "nok".
                    if (getResult(url).result == "ok") {
                        success(acct)
                    } else {
                        err()
                    }
                }
            }

        }).start()
    }

    private fun err() {
        showToast(getString(R.string.something_went_wrong), Toast.LENGTH_SHORT, ShowToast.ERROR, true)
        finish()
    }

    /**
     * commit writes the preferences synchronously, so the sign-in flag and email are on disk
     * before the purchase-again frame appears.
     */
    private fun success(acct: GoogleSignInAccount?) {

        val prefEditor = getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE).edit()

        if (acct != null){
            prefEditor.putString("signin_name", acct.displayName)
            prefEditor.putString("signin_email", acct.email)
            prefEditor.putBoolean(getString(R.string.sign_in), true)
            prefEditor.commit()

            purchase_again_visible()
            showToast("Signed in as " + acct.displayName + ".", Toast.LENGTH_LONG, ShowToast.INFO, true)

        } else {
            err()
        }
    }

    /**
     * Failures are turned into a JsonMessage rather than thrown: an IOException yields "nok" with
     * a connectivity hint, and any other exception is also reported to SendError before yielding
     * "nok".
     */
    private fun getResult(path: String): JsonMessage {
        return try {
            Gson().fromJson<JsonMessage>(getServerResponse(URL(path)), JsonMessage::class.java)
        } catch (e: IOException) {
            JsonMessage().setResult("nok").setMessage(this@SignInActivity.getString(R.string.are_you_connected))
        } catch (e: Exception) {
            error(e)
            JsonMessage().setResult("nok").setMessage(this@SignInActivity.getString(R.string.something_went_wrong))
        }

    }

    /**
     * Sends the exception text to the SendError service, prefixed with the app name.
     */
    private fun error(e: Exception) {
        val error = Intent(context, SendError::class.java)
        error.putExtra("error", appName + ": " + e.toString())
        startService(error)
    }

    /**
     * Opens the billing step by binding the Play billing service; the worker thread started in
     * onServiceConnected queries owned products with billing API version 3, and a RESPONSE_CODE of
     * 0 means the query succeeded.
     */
    protected fun buyFlow() {
        purchase_visible()
        mServiceConn = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                mService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mService = IInAppBillingService.Stub.asInterface(service)

                Thread(Runnable {
                    try {
                        val ownedItems = mService!!.getPurchases(3, packageName, "inapp", null)
                        val response = ownedItems.getInt("RESPONSE_CODE")
                        if (response == 0) {
                            val ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
                            val purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                            val signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")
                            if (purchaseDataList != null && signatureList != null && ownedSkus != null) {
                                check_purchased_datalist(purchaseDataList, ownedSkus)
                            } else {
                                check_purchase_failed("Exception: PurchaseDataList null")
                            }
                        } else {
                            check_purchase_failed("Exception: Invalid response code")
                        }
                    } catch (e: Exception) {
                        check_purchase_failed("Exception: " + e.toString())
                    }
                }).start()
            }
        }

        var serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.`package` = "com.android.vending"
        bindService(serviceIntent, mServiceConn!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Copies one owned SKU per purchase-data entry, then decides the branch: for example,
     * ["multiple_waiters"] leads to check_paid, while an empty list leads to billing.
     */
    fun check_purchased_datalist(purchaseDataList: ArrayList<String>, ownedSkus: ArrayList<String>?) {
        val purchasedSkus = ArrayList<String>()
        for (i in purchaseDataList.indices) {
            val sku = ownedSkus!![i]
            purchasedSkus.add(sku)
        }
        if (check_purchased_items(purchasedSkus)) {
            check_paid()
        } else {
            billing()
        }
    }

    /**
     * Binds the billing service again with a fresh connection that replaces mServiceConn, then
     * looks up details for a single product and hands the first details entry to billing_list.
     */
    private fun billing() {
        mServiceConn = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                mService = null
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                mService = IInAppBillingService.Stub.asInterface(service)

                Thread(Runnable {
                    try {
                        val skuList = ArrayList<String>()
                        skuList.add("android.test.purchased")
                        val querySkus = Bundle()
                        querySkus.putStringArrayList("ITEM_ID_LIST", skuList)
                        val skuDetails = mService!!.getSkuDetails(3, packageName, "inapp", querySkus)
                        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                            val responseList = skuDetails.getStringArrayList("DETAILS_LIST")
                            if (responseList == null || responseList.size == 0) {
                                purchase_failed("Exception: Responselist null")
                            } else {
                                billing_list(responseList[0])
                            }
                        } else {
                            purchase_failed("Exception: Invalid response code")
                        }
                    } catch (e: Exception) {
                        purchase_failed("Exception: " + e.toString())
                    }
                }).start()
            }
        }

        val serviceIntent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        serviceIntent.`package` = "com.android.vending"
        bindService(serviceIntent, mServiceConn!!, Context.BIND_AUTO_CREATE)
    }

    /**
     * Reads productId from the details JSON, requests a buy intent for it and launches that intent
     * on the UI thread; the outcome comes back in onActivityResult with RC_PURCHASE.
     */
    fun billing_list(bill: String) {
        try {
            val sku = JSONObject(bill).getString("productId")
            val buyIntentBundle = mService!!.getBuyIntent(3, packageName, sku, "inapp", "Z1111X121qV1o1i1bbJUO1Q11T1sLJ111R1cC1n11bss11qXJ1K1ASkP12IHts11RdhR11uD11IUqnhW71OGukFdDreXvH8")
            val pendingIntent = buyIntentBundle.getParcelable<PendingIntent>("BUY_INTENT")
            runOnUiThread {
                try {
                    startIntentSenderForResult(pendingIntent!!.intentSender, RC_PURCHASE, Intent(), 0, 0, 0)
                } catch (e: Exception) {
                    purchase_failed("Exception: " + e.toString())
                }
            }

        } catch (e: Exception) {
            purchase_failed("Exception: " + e.toString())
        }

    }

    private fun showToast(msg: String, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(this, msg, shortOrLong, type, show)
    }

    /**
     * Sends an authenticated GET with Basic authorization built from a Base64-encoded
     * "user:password" pair, and returns the body as text with each line ending in a newline.
     */
    private fun getServerResponse(url: URL): String {
        val s = "API_PASSWORD"

        val AUTH_HEADER = String(Base64.encode(("connect:$s").toByteArray(), Base64.NO_WRAP))

        val con: HttpsURLConnection = url.openConnection() as HttpsURLConnection
        // This static setting applies to every HttpsURLConnection created afterwards in the
        // process.
        HttpsURLConnection.setFollowRedirects(false)
        con.setRequestProperty("Authorization", "Basic $AUTH_HEADER")
        // Four-second connect and read timeouts make a stalled server surface as an IOException,
        // which getResult turns into the connectivity message.
        con.connectTimeout = 4000
        con.readTimeout = 4000
        con.requestMethod = "GET"
        con.connect()
        // For a 4xx status the error stream is read, so the server's JSON error body is still
        // parsed; other statuses read the normal stream, which throws for 5xx responses.
        val stream = if (con.responseCode >= 400 && con.responseCode <= 499) con.errorStream else con.inputStream
        val br = BufferedReader(InputStreamReader(stream))
        val stringBuilder = StringBuilder()
        br.useLines { lines ->
            lines.forEach {
                stringBuilder.append(it).append("\n")
            }
        }

        br.close()
        return stringBuilder.toString()
    }

    /********************************************ON DESTROY********************************************/

    override fun onDestroy() {
        super.onDestroy()
        if (mService != null) {
            unbindService(mServiceConn!!)
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.stopAutoManage(this@SignInActivity)
            mGoogleApiClient!!.disconnect()
        }

        removeNetworkChangeListener()
    }

    /**
     * Does a blocking network call, so callers run it on a worker thread; an "ok" broadcasts the
     * purchase_complete action, any other result shows the server's message, and the activity
     * finishes either way.
     */
    private fun check_paid() {

        val result = getResult("https://www.server.example/api/v1/user/me/paid?mail=" + URLEncoder.encode(mail, "UTF-8"))

        if (result.result == "ok") {
            sendBroadcast(Intent("com.brimetia.waiterapp.purchase_complete"))

        } else {
            showToast(result.message!!, Toast.LENGTH_SHORT, ShowToast.ERROR, true)
        }
        finish()
    }

    /**
     * Reports a failed purchase with its own tag, so these reports can be told apart from failed
     * ownership checks.
     */
    fun purchase_failed(e: String) {
        showToast(getString(R.string.purchase_failed), Toast.LENGTH_SHORT, ShowToast.ERROR, true)
        val error = Intent(this@SignInActivity, SendError::class.java)
        error.putExtra("error", appName + " :settings-purchase_failed: " + e)
        startService(error)
        finish()
    }

    fun check_purchase_failed(e: String) {
        showToast(getString(R.string.something_went_wrong), Toast.LENGTH_SHORT, ShowToast.ERROR, true)

        val error = Intent(this@SignInActivity, SendError::class.java)
        error.putExtra("error", appName + " :settings-check_purchase_failed: " + e)
        startService(error)
        finish()
    }

    /**
     * The request code tells the two flows apart: RC_SIGN_IN carries the Google sign-in result,
     * RC_PURCHASE carries the billing purchase data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        }
        if (requestCode == RC_PURCHASE) {

            // A cancelled or empty purchase result shows the purchase-again frame instead of
            // finishing, so the user can retry.
            if (data == null || resultCode != Activity.RESULT_OK) {
                purchase_again_visible()

            } else {
                try {
                    val purchasedatum = JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"))
                    val productId = purchasedatum.getString("productId")

                    // The bought productId is checked against the accepted SKUs before the
                    // completion service starts and the server is asked to confirm payment.
                    if (check_bought_item(productId)) {
                        showToast("Purchase successful!", Toast.LENGTH_SHORT, ShowToast.INFO, true)
                        startService(Intent(this, SendComplete::class.java))
                        Thread(Runnable {
                            check_paid()
                        }).start()
                    } else {
                        purchase_failed("Exception: Wrong item bought")
                    }

                } catch (e: JSONException) {
                    purchase_failed("Exception: $e")
                }

            }
        }

    }

    /**
     * A purchase counts when the owned list contains either accepted SKU, the real product id or
     * the billing test id.
     */
    private fun check_purchased_items(purchasedItems: ArrayList<String>): Boolean {
        val itemsBought = purchasedItems.contains("multiple_waiters") || purchasedItems.contains("android.test.purchased")

        if (!itemsBought) {
            return false
        }

        return true
    }

    /**
     * Applies the same two accepted SKUs as check_purchased_items, but to the single product id
     * returned by a purchase.
     */
    private fun check_bought_item(bought: String): Boolean {
        val itemBought = bought == "multiple_waiters" || bought == "android.test.purchased"

        return if (itemBought) {

            true
        } else {
            false
        }

    }

    /**
     * Exceptions are caught because unregistering a receiver that is not registered throws, and
     * teardown here must not fail.
     */
    private fun removeNetworkChangeListener() {
        try {
            unregisterReceiver(notConnectedReceiver)
            notConnectedReceiver = null
        } catch (e: Exception) {
        }

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * These request codes are the only values onActivityResult acts on, and they must stay
     * distinct from each other.
     */
    companion object {
        // Request codes for activity results
        const val RC_SIGN_IN = 0
        const val RC_PURCHASE = 1001
    }
}
