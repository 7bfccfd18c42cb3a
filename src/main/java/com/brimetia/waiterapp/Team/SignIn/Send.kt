/*
 * Reports the signed-in user's email to the server's connect route with one authenticated HTTPS
 * GET, run in the background by IntentService. onHandleIntent builds the URL from the stored
 * sign-in email and passes it to sendRequest, which runs getServerResponse and turns any failure
 * except a timeout into a message for the SendError service. The reply is read only up to its
 * first closing brace.
 */
package com.brimetia.waiterapp.Team.SignIn

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.brimetia.waiterapp.Helper.SendError
import com.brimetia.waiterapp.R
import java.io.InputStream
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

class Send: IntentService("Send") {

    private fun getAppName():String {
        return resources.getString(R.string.app_name_second)
    }

    override fun onHandleIntent(workIntent: Intent?) {
        var urlString:String = ""
        try {

            val prefs = this.getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE)
            val emailString = URLEncoder.encode(prefs.getString("signin_email", "unknown@gmail.com").toString(), "UTF-8")
            urlString = "https://api.backend.example/YOUR_ROUTE_TOKEN/connect?user=$emailString"
            val urlLink = URL(urlString)

            sendRequest(urlLink)
        } catch (e: MalformedURLException) {
            val error  = Intent(this, SendError::class.java)
            error.putExtra("error", "${getAppName()}:Send-onHandleIntent: ${e.toString()}")
            this.startService(error)
        }
    }

    private fun sendRequest(siteUrl:URL) {
        try {
            getServerResponse(siteUrl)

        } catch (e: SocketTimeoutException) {
        } catch (e: Exception) {
            // Any failure other than a timeout reaches SendError as text tagged with the app name.
            // This includes a failed HttpsURLConnection cast or an error status thrown by
            // inputStream.
            val error  = Intent(this, SendError::class.java)
            error.putExtra("error", "${getAppName()}:Send-processMessage8002: ${e.toString()}")
            this.startService(error)
        }

    }



    private fun getServerResponse(siteUrl: URL) {
        val characters:CharArray = charArrayOf()
        val strPass = String(characters )
        // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot contain.
        // The user part is the fixed name connect.
        val encoded: String = Base64.encode("connect:".plus(strPass).toByteArray(), Base64.NO_WRAP).toString(charset("UTF-8"))
        val authorization = "Basic $encoded"

        val urlConnection: HttpsURLConnection = siteUrl.openConnection() as HttpsURLConnection
        HttpsURLConnection.setFollowRedirects(false)
        urlConnection.setRequestProperty ("Authorization", authorization)
        // Both limits are 4000 ms. Exceeding either throws SocketTimeoutException, which
        // sendRequest drops without a report.
        urlConnection.connectTimeout = 4000
        urlConnection.readTimeout = 4000
        urlConnection.requestMethod = "GET"
        urlConnection.connect()


        val inStr: InputStream = urlConnection.inputStream
        val rd = ByteArray(1)
        var contentAsString = ""
        // Read the reply one byte at a time up to the closing brace
        do {
            // Reading stops at end of stream or at the first closing brace, whichever comes first,
            // and the brace is not appended. A reply of {"ok":1} builds {"ok":1.
            if (inStr.read(rd,0, 1) == -1) break
            val text = String(rd, charset("UTF-8"))
            if (text != "}") contentAsString += text

        } while (text != "}")

    }


}
