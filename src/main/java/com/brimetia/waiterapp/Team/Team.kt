/*
 * Shows the signed-in waiter's team screen and moves between four panels: no internet, not active,
 * create team, and the team list, with a full-screen spinner while checks run. Each resume calls
 * checkIfInternet, then checkIsActive, then checkIfTeam, then loadTeam, and each server call runs
 * on its own background Thread. Each call sends an HTTPS GET with the sign-in email through
 * getResult and getServerResponse, then posts UI changes back with runOnUiThread. teamNameText
 * holds the current team and is read by the link, unlink and list calls, so loadTeam must set it
 * before they run. A connectivity receiver only toggles the not_connected banner; adding or
 * removing a member reruns the whole check chain.
 */
package com.brimetia.waiterapp.Team

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat

import com.brimetia.waiterapp.Helper.CustomOnTouchListener
import com.brimetia.waiterapp.Helper.SendError
import com.brimetia.waiterapp.Helper.ShowToast
import com.brimetia.waiterapp.Main.CustomActionBarActivity
import com.brimetia.waiterapp.R
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder

import javax.net.ssl.HttpsURLConnection

/**
 * Eerst wordt er nagegaan of de device verbonden is op het internet. Als dit niet zo is
 * dan wordt de internet layout gebruikt. Als deze wel is verbonden wordt er nagekeken of de gebruiker actief is
 * en een team heeft. Als dit zo is wordt de layout getoond, anders de create_team layout. Dan is er nog een
 * layout die getoond wordt wanneer de gebruiker niet actief is.
 * Na het aanmaken van een team zal de gebruiker de create team layout niet meer te zien krijgen.
 *
 *
 * De verbinding tussen de server en io gebeurt via JSON objecten. Als er iets fout loopt bij de ontvangst
 * van het JSON objecten dan wordt dit automatisch gerapporteerd en wordt er een foutmelding getoond op het scherm.
 *
 *
 * De layout bestaat uit de volgende componenten:
 * * een eenvoudige listview
 * * een plus als button
 * * een menuitem om extra functionaliteit mee te geven
 */

class Team : CustomActionBarActivity() {

    private var listview: ListView? = null
    private var internet: FrameLayout? = null
    private var empty: RelativeLayout? = null
    private var loading: RelativeLayout? = null
    /**
     * Panel shown when the server reports the user as not active; its refresh button reruns
     * checkIsActive without the network check.
     */
    private var active: RelativeLayout? = null
    /**
     * This is the create-team panel that holds createTeamLayout and saveTeamLayout, not the team
     * list; the list lives in layout.
     */
    private var team: RelativeLayout? = null
    internal lateinit var context: Context
    private var sharedPrefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var notConnectedReceiver: BroadcastReceiver? = null
    /**
     * This list is the one the adapter wraps. notify_on_main clears and refills it in place so the
     * adapter keeps the same reference.
     */
    private var items: java.util.ArrayList<JsonMessage.Waiter>? = null
    private var itemAdapter : ItemAdapterTeam? = null
    internal lateinit var createTeamLayout: LinearLayoutCompat
    internal lateinit var saveTeamLayout: LinearLayoutCompat
    private var progress: RelativeLayout? = null
    /**
     * Panel holding the team list and the add button, shown by team_visible.
     */
    private var layout: RelativeLayout? = null
    /**
     * Holds the signin_email value read once in onCreate; cloud_link_user compares the address to
     * add against it.
     */
    private var me : String? = null
    internal lateinit var teamName: EditText
    private var button : Button? = null
    private var count = 0
    /**
     * The rename action, null until onCreateOptionsMenu runs. big_loading_visible checks for null,
     * but set_menu_item_visible does not.
     */
    private var menuItem: MenuItem? = null
    /**
     * Name of the loaded team, set by loadTeam, addCurrentTeam and a successful rename. While
     * still null, encodeParam sends the text "null" because it calls toString.
     */
    private var teamNameText : String? = null
    private var number : String? = null
    private val appName: String
        get() = resources.getString(R.string.app_name_second)

    /**
     * Re-reads the sign-in preferences on every access, so each request uses the stored email, or
     * the default when none is stored.
     */
    internal val mail : String
        get() {
            val sharedprefsSignIn = getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE)
            return sharedprefsSignIn.getString("signin_email", "unknown@gmail.com")!!
        }

    /**
     * Only binds views and listeners here; the first server check starts from onResume through
     * checkIfInternet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team____)
        setActionBarTitle("Waiter Team")
        count = 0
        context = this@Team
        sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        editor = sharedPrefs!!.edit()
        items = java.util.ArrayList()
        progress = findViewById(R.id.progress)
        listview = findViewById(R.id.gridStore)
        empty = findViewById(R.id.empty)
        itemAdapter = ItemAdapterTeam(this, items!!, context)
        listview!!.adapter = itemAdapter

        button = findViewById(R.id.buttonAdd)
        layout = findViewById(R.id.layout)
        internet = findViewById(R.id.no_internet_frame)
        team = findViewById(R.id.team_layout)
        active = findViewById(R.id.active_layout)
        // Both sub-layouts are looked up inside the team panel, so their ids must stay under
        // team_layout.
        createTeamLayout = team!!.findViewById(R.id.createTeamLayout)
        saveTeamLayout = team!!.findViewById(R.id.saveTeamLayout)
        loading = findViewById(R.id.progress_spinner)
        teamName = saveTeamLayout.findViewById(R.id.team_name)

        val sharedprefsSignIn = getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE)
        me = sharedprefsSignIn.getString("signin_email", "unknown@gmail.com")

        val buttonRefreshActive = active!!.findViewById<Button>(R.id.refreshActiveButton)
        buttonRefreshActive.setOnTouchListener(CustomOnTouchListener(context, R.color.green, R.color.clickedGreen))
        buttonRefreshActive.setOnClickListener { checkIsActive() }

        val buttonCreateTeam = team!!.findViewById<Button>(R.id.createTeamButton)
        buttonCreateTeam.setOnTouchListener(CustomOnTouchListener(context, R.color.green, R.color.clickedGreen))
        buttonCreateTeam.setOnClickListener(CreateTeamClickListener(this))

        // Done hides the keyboard, drops focus and consumes the event; other actions return false
        // so the default handling applies.
        teamName.setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(textView)
                teamName.clearFocus()
                return@setOnEditorActionListener true
            }
            false
        }

        val buttonSaveTeam = saveTeamLayout.findViewById<Button>(R.id.saveTeamButton)
        buttonSaveTeam.setOnTouchListener(CustomOnTouchListener(context, R.color.myOrange, R.color.myClickedOrange))
        buttonSaveTeam.setOnClickListener{
            // The progress bar is found through the button's parent, which must stay a
            // LinearLayoutCompat containing loading_create_team or the cast or lookup fails.
            val progressBar = (it.parent as LinearLayoutCompat).findViewById<ProgressBar>(R.id.loading_create_team)
            cloud_save_team(teamName.text.toString(), progressBar)
            // The field is cleared as soon as the save starts, before the background result is
            // known.
            teamName.setText("")
        }

        val buttonInternet = internet!!.findViewById<Button>(R.id.checkbutton)
        buttonInternet.setOnTouchListener(CustomOnTouchListener(context, R.color.myOrange, R.color.myClickedOrange))
        buttonInternet.setOnClickListener { checkIfInternet() }

        setNetworkChangeListener()


    }

    private fun hideKeyboard(view: View) {
        val imm : InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    internal fun showKeyboard(v: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Each *_visible helper hides every other panel so only one shows. They wrap their work in
     * runOnUiThread because worker threads call them.
     */
    private fun internet_visible() {
        runOnUiThread {
            loading!!.visibility = View.GONE
            active!!.visibility = View.GONE
            team!!.visibility = View.GONE
            layout!!.visibility = View.GONE
            internet!!.visibility = View.VISIBLE
        }
    }

    private fun team_visible() {
        runOnUiThread {
            loading!!.visibility = View.GONE
            internet!!.visibility = View.GONE
            active!!.visibility = View.GONE
            team!!.visibility = View.GONE
            layout!!.visibility = View.VISIBLE
        }
    }

    private fun create_team_visible() {
        runOnUiThread {
            loading!!.visibility = View.GONE
            internet!!.visibility = View.GONE
            layout!!.visibility = View.GONE
            active!!.visibility = View.GONE
            team!!.visibility = View.VISIBLE
        }
    }

    private fun active_visible() {
        runOnUiThread {
            loading!!.visibility = View.GONE
            internet!!.visibility = View.GONE
            layout!!.visibility = View.GONE
            team!!.visibility = View.GONE
            active!!.visibility = View.VISIBLE
        }
    }

    /**
     * Unlike the others, this one touches views directly. It is only reached through
     * checkIfInternet, which runs on the main thread from onResume, a click, or inside
     * runOnUiThread.
     */
    private fun big_loading_visible() {
        if (menuItem != null)
            menuItem!!.isVisible = false
        internet!!.visibility = View.GONE
        layout!!.visibility = View.GONE
        active!!.visibility = View.GONE
        team!!.visibility = View.GONE
        loading!!.visibility = View.VISIBLE
    }

    /**
     * A non-null activeNetworkInfo only means some network is attached; it does not prove the
     * server is reachable, which getResult handles separately.
     */
    fun internetIsConnected() : Boolean {
        val connectivityManager : ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo!=null
    }

    /**
     * Entry point of the load chain. It shows the spinner first, then either starts the activity
     * check or shows the no-internet panel with the banner.
     */
    private fun checkIfInternet() {
        big_loading_visible()
        if (internetIsConnected()) {
            findViewById<View>(R.id.not_connected).visibility = View.GONE
            checkIsActive()
        } else {
            findViewById<View>(R.id.not_connected).visibility = View.VISIBLE
            internet_visible()
        }
    }

    // Query values are encoded so characters like '&', '+' or spaces reach the server intact
    internal fun encodeParam(value: String?): String = URLEncoder.encode(value.toString(), "UTF-8")

    /**
     * Runs on a worker thread. On "ok" the message is parsed as a waiter and isActive picks the
     * next step. On any other result a toast is shown and the spinner panel is left as it is.
     */
    private fun checkIsActive() {
        Thread {
            val url = "https://api.service.example/api/v1/user/me?mail=${encodeParam(mail)}"
            val message = getResult(url)
            if (message.result == "ok") {
                if(JsonMessage.messageToWaiter(message.message!!).isActive) {
                    checkIfTeam()
                } else {
                    active_visible()
                }
            }
            else {
                notify_error_on_main(message.message)
            }
        }.start()
    }

    /**
     * Any result other than "ok", including the offline message from getResult, leads to the
     * create-team panel.
     */
    private fun checkIfTeam() {
        Thread {
            val url = "https://api.service.example/api/v1/user/me/team?mail=${encodeParam(mail)}"
            val message = getResult(url)
            if (message.result == "ok") {
                loadTeam(JsonMessage.messageToWaiter(message.message!!).name!!)
            }
            else {
                create_team_visible()
            }
        }.start()
    }

    /**
     * The order matters: teamNameText must be set before list_cloud, whose URL reads it.
     * loading_visible covers the list until notify_on_main swaps in the data.
     */
    internal fun loadTeam(teamName: String) {
        teamNameText = teamName
        addCurrentTeam(teamName)
        team_visible()
        loading_visible()
        setButtonListener()
        list_cloud()
        set_menu_item_visible()

    }

    /**
     * Shows the rename action only once a team is loaded; big_loading_visible hides it again on
     * the next check.
     */
    private fun set_menu_item_visible() {
        runOnUiThread {
            menuItem!!.isVisible = true
        }
    }

    internal fun showToast(msg: String?, shortOrLong: Int, type: Int, show: Boolean) {
        ShowToast.show(context, msg!!, shortOrLong, type, show)
    }

    /**
     * Also called after a rename, so the header shows the new name without reloading.
     */
    private fun addCurrentTeam(tname: String) {
        teamNameText = tname
        runOnUiThread { findViewById<TextView>(R.id.me).text = tname }
    }

    /**
     * Preferences file name used for sharedPrefs and editor in onCreate.
     */
    companion object {
        val PREFS_NAME = "com.example.waiterapp.prefs"
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. The catch ignores that, and
     * the field is only set to null on success, which onResume relies on.
     */
    private fun removeNetworkChangeListener() {
        try {
            unregisterReceiver(notConnectedReceiver)
            notConnectedReceiver = null
        } catch (e: Exception) {
            //not bound, nothing to do but catch and do nothing
        }

    }

    /**
     * The receiver only flips the banner and reloads no data; the user reloads through
     * checkbutton.
     */
    private fun setNetworkChangeListener() {
        notConnectedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == "android.net.conn.CONNECTIVITY_CHANGE") {
                    if (internetIsConnected()) {
                        findViewById<View>(R.id.not_connected).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.not_connected).visibility = View.VISIBLE
                    }
                }
            }
        }
        // Registered against the connectivity-change action string.
        registerReceiver(notConnectedReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }


    private fun setButtonListener() {
        button!!.setOnClickListener(SetButtonClickListener(this))
    }

    /**
     * Adding the signed-in address itself is stopped locally, without a request. On success,
     * add_on_main reruns the full check chain to refresh the list.
     */
    internal fun cloud_link_user(mailToAdd: String) {
        if(mailToAdd== me) {
            showToast("You are already part of this team.", Toast.LENGTH_SHORT, ShowToast.ERROR, true)
        } else {
            Thread {
                val url = "https://api.service.example/api/v1/team/link?mail=${encodeParam(mail)}&name=${encodeParam(teamNameText)}&othermail=${encodeParam(mailToAdd)}"
                val message = getResult(url)
                if (message.result == "ok") {
                    add_on_main(mailToAdd)
                } else {
                    notify_error_on_main(message.message)
                }
            }.start()
        }
    }

    /**
     * The parameter mail shadows the mail property, so the URL sends the address being removed
     * rather than the signed-in user's.
     */
    fun cloud_unlink_user(mail: String) {
        Thread {
            val url = "https://api.service.example/api/v1/team/unlink?mail=${encodeParam(mail)}&name=${encodeParam(teamNameText)}"
            val message = getResult(url)
            if (message.result == "ok") {
                if (mail == me) {
                    remove_on_main(mail)
                } else {
                    remove_on_main(mail)
                }
            } else {
                notify_error_on_main(message.message)
            }
        }.start()
    }

    /**
     * Fetches the members of teamNameText. On "ok", notify_on_main replaces the list contents on
     * the main thread.
     */
    private fun list_cloud() {
        Thread {
            val url = "https://api.service.example/api/v1/team/request?mail=${encodeParam(mail)}&name=${encodeParam(teamNameText)}"
            val message = getResult(url)
            if (message.result == "ok") {
                notify_on_main(JsonMessage.messageToWaiterArray(message.message!!))
            } else {
                notify_error_on_main(message.message)
            }
        }.start()
    }

    /**
     * The progress bar is made visible on the calling thread before the worker starts;
     * SaveTeamRunnable receives it along with the name.
     */
    private fun cloud_save_team(teamname : String, progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
        Thread(SaveTeamRunnable(this, teamname, progressBar)).start()
    }

    /**
     * Sends the new name from the dialog, not teamNameText. On success addCurrentTeam updates both
     * the field and the header.
     */
    private fun cloud_rename_team(teamname: String) {
        Thread {
            val url = "https://api.service.example/api/v1/team/rename?mail=${encodeParam(mail)}&name=${encodeParam(teamname)}"
            val message = getResult(url)
            if(message.result == "ok") {
                showToast("Successfully renamed your team!", Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
                addCurrentTeam(teamname)
            } else {
                notify_error_on_main(message.message)
            }
        }.start()
    }

    /**
     * Every outcome becomes a JsonMessage, so callers only check result. IOException, which
     * includes timeouts, gives "nok" with the are_you_connected text and is not reported. Any
     * other exception, for example malformed JSON, is reported through error and gives the
     * something_went_wrong text.
     */
    internal fun getResult(path: String) : JsonMessage {
        val result: String
        val url: URL
        try {
            url = URL(path)
            result = getServerResponse(url)
            return Gson().fromJson(result, JsonMessage::class.java)
        } catch (io: IOException) {
            return JsonMessage().setResult("nok").setMessage(getString(R.string.are_you_connected))
        }
        catch (e: Exception) {
            error(e)
            return JsonMessage().setResult("nok").setMessage(getString(R.string.something_went_wrong))
        }
    }

    /**
     * Starts the SendError service with the app name and the exception text, then hides the
     * list-panel widgets.
     */
    private fun error(e: Exception) {
        val error = Intent(context, SendError::class.java)
        error.putExtra("error", appName + ": " + e.toString())
        startService(error)
        error_visible()
    }

    internal fun notify_error_on_main(msg: String?) {
        showToast(msg, Toast.LENGTH_SHORT, ShowToast.ERROR, true)
    }

    /**
     * Shows the toast and then reruns checkIfInternet, which reloads activity, team and members
     * from the server.
     */
    private fun remove_on_main(item: String) {
        runOnUiThread {
            showToast("Successfully removed " + Replace.replace_email(item) + ".", Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
            checkIfInternet()
        }
    }

    private fun add_on_main(item: String) {
        runOnUiThread {
            showToast("Successfully added " + Replace.replace_email(item) + ".", Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
            checkIfInternet()
        }
    }

    /**
     * A copy of the array is added into the existing items list, then the adapter is notified
     * before layout_visible decides whether to show the empty view.
     */
    private fun notify_on_main(waiters: Array<JsonMessage.Waiter>) {
        runOnUiThread {
            items!!.clear()
            items!!.addAll(java.util.ArrayList(waiters.toList()))
            itemAdapter!!.notifyDataSetChanged()
            layout_visible()
        }
    }

    /**
     * Builds a Basic Authorization header from user and password encoded with Base64.NO_WRAP, so
     * no line break ends up inside the header value.
     */
    private fun getServerResponse(url: URL): String {

        val user = "connect"
        val password = "YOUR_API_PASSWORD"
        val urlConnection: HttpsURLConnection
        val inputStream: InputStream
        val basicAuth = "Basic " + String(Base64.encode(String.format("%s:%s", user, password).toByteArray(), Base64.NO_WRAP))
        urlConnection = url.openConnection() as HttpsURLConnection
        // setFollowRedirects is a static default that applies process-wide to connections created
        // after this call.
        HttpsURLConnection.setFollowRedirects(false)
        urlConnection.setRequestProperty("Authorization", basicAuth)
        // 4000 ms for both connect and read. A timeout throws SocketTimeoutException, an
        // IOException, which getResult maps to the are_you_connected message.
        urlConnection.connectTimeout = 4000
        urlConnection.readTimeout = 4000
        urlConnection.requestMethod = "GET"
        urlConnection.connect()
        val status = urlConnection.responseCode

        // For 4xx codes the body is read from errorStream so the server's JSON error can still be
        // parsed. Other codes use getInputStream, which throws IOException for 5xx.
        if (400 <= status && 499 >= status) {

            inputStream = urlConnection.errorStream
        } else {
            inputStream = urlConnection.getInputStream()
        }
        // Lines are joined with "\n", so the result ends with a newline. For example, a two-line
        // body "a" and "b" returns "a\nb\n".
        val reader = BufferedReader(InputStreamReader(inputStream))
        var inputLine = reader.readLine()
        val response = StringBuilder()
        while ((inputLine != null)) {
            response.append(inputLine)
            response.append("\n")
            inputLine = reader.readLine()
        }
        reader.close()
        return response.toString()

    }

    /**
     * Hides the list widgets without showing a replacement inside the list panel.
     */
    private fun error_visible() {
        runOnUiThread {
            progress!!.visibility = View.GONE
            listview!!.visibility = View.GONE
            button!!.visibility = View.GONE
            empty!!.visibility = View.GONE
        }
    }

    /**
     * Shows only the progress spinner inside the list panel while list_cloud runs.
     */
    private fun loading_visible() {

        runOnUiThread {
            progress!!.visibility = View.VISIBLE
            listview!!.visibility = View.GONE
            button!!.visibility = View.GONE
            empty!!.visibility = View.GONE
        }
    }

    /**
     * Has no runOnUiThread of its own, so it is safe only from the main thread; notify_on_main
     * calls it there. With zero members the empty view shows; with one or more it stays hidden.
     */
    private fun layout_visible() {
        progress!!.visibility = View.GONE
        listview!!.visibility = View.VISIBLE
        button!!.visibility = View.VISIBLE
        if(items!!.isEmpty()) {
            empty!!.visibility = View.VISIBLE
        } else {
            empty!!.visibility = View.GONE
        }

    }

    override fun onResume() {
        super.onResume()
        // onPause removed the receiver that onCreate registered
        if (notConnectedReceiver == null) setNetworkChangeListener()
        // Reloads everything on each resume, so returning to the screen refreshes team state.
        checkIfInternet()

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onCreate or onResume so the receiver is not left
        // registered while paused.
        removeNetworkChangeListener()
    }

    /**
     * Inflate het menu om er gebruik van te maken.
     * @param menu: het menu waarop je de elementen laat staan.
     * @return: true zodat het menu getoond wordt.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_team, menu)
        // Kept in menuItem so loadTeam and big_loading_visible can show or hide it; it starts
        // hidden until a team loads.
        menuItem = menu.findItem(R.id.action_rename)
        menuItem!!.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Opens a dialog prefilled with the current team name. OK sends the edited text to
        // cloud_rename_team.
        if(id == R.id.action_rename) {
            val builder = AlertDialog.Builder(context)
            val inflater = this.layoutInflater
            val view = inflater.inflate(R.layout.team____rename_team_dialog, null)
            val input = view.findViewById<EditText>(R.id.rename_team_edittext)
            input.setText(teamNameText)
            builder.setView(view)
            builder.setTitle("Change team name")
            builder.setPositiveButton(resources.getString(R.string.okcaps))
            { dialog, _ ->
                cloud_rename_team(input.text.toString())
            }
            builder.setNegativeButton(resources.getString(R.string.cancelcaps), CancelClickListener)
            val dialog = builder.show()
            // Chooses the dialog background from the enableNightMode flag in the default shared
            // preferences.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableNightMode", false))
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background_dark)
            else
                dialog.window!!.setBackgroundDrawableResource(R.drawable.dialog_background)
            // The listener is set before requestFocus so it sees the focus change caused by that
            // call.
            input.onFocusChangeListener = InputFocusChangeListener(this, input)
            input.requestFocus()
        }
        // The superclass result is returned for every item, including rename.
        return super.onOptionsItemSelected(item)
    }


}
