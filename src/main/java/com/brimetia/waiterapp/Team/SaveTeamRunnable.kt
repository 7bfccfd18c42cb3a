/*
 * Both mail and name go through team.encodeParam before entering the query. Only a result of
 * exactly "ok" counts as success, and any other result shows the message field. Only the progress
 * bar change is posted to the UI thread; the other Team calls are made from this worker thread.
 */
package com.brimetia.waiterapp.Team

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import com.brimetia.waiterapp.Helper.ShowToast

/**
 * Creates the team on the server, on a worker thread (Team.cloud_save_team starts it after showing
 * the progress bar). On "ok" the new team is loaded like one found by the team check; otherwise
 * the server's text is shown and the name can be entered again.
 */
class SaveTeamRunnable(private val team: Team, private val name: String, private val progressBar: ProgressBar) : Runnable {

    override fun run() {
        val url = "https://api.service.example/api/v1/team/create?mail=${team.encodeParam(team.mail)}&name=${team.encodeParam(name)}"
        val message = team.getResult(url)
        // The bar is hidden before the branch, so it disappears on success and on failure alike.
        team.runOnUiThread { progressBar.visibility = View.GONE }
        if (message.result == "ok") {
            team.showToast("Successfully created your team!", Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
            team.loadTeam(name)
        } else {
            team.notify_error_on_main(message.message)
        }
    }
}
