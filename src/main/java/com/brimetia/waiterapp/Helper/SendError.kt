/*
 * Reports an error text to a remote endpoint from a background IntentService. onHandleIntent
 * builds the request URL from the "error" extra and the signed-in email, then hands it to
 * sendRequest. getServerResponse sends an authenticated GET and reads the reply. Encoding and URL
 * failures are caught here, and network failures are caught in sendRequest. All of them end
 * silently, so a caller never learns whether the report arrived.
 */
package com.brimetia.waiterapp.Helper

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Base64
import com.brimetia.waiterapp.R
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection

class SendError : IntentService("Send") {
    private val appName: String
        get() {
            return resources.getString(R.string.app_name_second)
        }

    override fun onHandleIntent(intent: Intent?) {
        try {
            // Both values are URL-encoded, so spaces, ampersands and other reserved characters in
            // the message cannot break the query string.
            val error = URLEncoder.encode(intent!!.getStringExtra("error"), "UTF-8")
            // The email comes from the sign-in preferences. A fixed fallback address is used when
            // none is stored.
            val user = URLEncoder.encode(getSharedPreferences("com.example.waiterapp.prefsSignIn", Context.MODE_PRIVATE).getString("signin_email", "unknown@gmail.com"), "UTF-8")
            sendRequest(URL("https://api.waiterapp-service.example/PATH_TOKEN_PLACEHOLDER/error?user=" + user + "&error=" + error))
        } catch (e: MalformedURLException) {
        } catch (e: UnsupportedEncodingException) {
        }

    }

    private fun sendRequest(url: URL) {
        try {
            // Any exception from the connection or the read is caught here, including IOException
            // for an unreachable host or an error status, and nothing is retried.
            getServerResponse(url)

        } catch (e: Exception) {

        }

    }

    @Throws(IOException::class)
    private fun getServerResponse(url: URL) {

        val password = "PASSWORD_PLACEHOLDER"

        // The credentials use the HTTP Basic scheme: "user:password" is Base64-encoded without
        // line breaks and prefixed with "Basic ".
        val base64EncodedCredentials = "Basic " + Base64.encodeToString(("connect:" + password).toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        val connection = url.openConnection() as HttpsURLConnection
        // setFollowRedirects is static, so it applies to HTTP connections created afterwards
        // anywhere in the process.
        HttpsURLConnection.setFollowRedirects(false)
        connection.setRequestProperty("Authorization", base64EncodedCredentials)
        // The connect and read timeouts are 4 seconds each, so a stalled server ends the attempt
        // after about 4 s per phase.
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.requestMethod = "GET"
        connection.connect()
        val inputStream = connection.inputStream
        val byteArray = ByteArray(1)
        var response = ""
        // reads the response byte by byte until the closing brace
        while (true) {
            val bytesRead = inputStream.read(byteArray, 0, 1)
            if (bytesRead == -1)
                break
            val byteToString = String(byteArray, Charset.forName("UTF-8"))
            if (byteToString == "}")
                break
            response += byteToString
        }
    }
}
