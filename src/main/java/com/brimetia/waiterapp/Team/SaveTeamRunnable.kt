package com.brimetia.waiterapp.Team

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import com.brimetia.waiterapp.Helper.ShowToast

import java.net.URLEncoder

/**
 * Creates the team on the server, on a worker thread (Team.cloud_save_team starts it after showing
 * the progress bar). On "ok" the new team is loaded like one found by the team check; otherwise
 * the server's text is shown and the name can be entered again.
 */
class SaveTeamRunnable(private val team: Team, private val name: String, private val progressBar: ProgressBar) : Runnable {

    override fun run() {
        val teamname = name.trim()
        if (teamname.isEmpty()) {
            hideProgress()
            team.showToast("Please enter a team name.", Toast.LENGTH_SHORT, ShowToast.ERROR, true)
            return
        }
        val url = "https://api.service.example/api/v1/team/create?mail=${encodeParam(team.mail)}&name=${encodeParam(teamname)}"
        val message = team.getResult(url)
        hideProgress()
        if (message.result == "ok") {
            team.showToast("Successfully created your team!", Toast.LENGTH_SHORT, ShowToast.SUCCESS, true)
            team.runOnUiThread {
                // Back to the first step, for the next time the create-team layout is shown.
                team.team3.visibility = View.GONE
                team.team2.visibility = View.VISIBLE
            }
            team.loadTeam(teamname)
        } else {
            team.notify_error_on_main(message.message)
        }
    }

    private fun hideProgress() {
        team.runOnUiThread { progressBar.visibility = View.GONE }
    }

    private fun encodeParam(value: String?): String = URLEncoder.encode(value.toString(), "UTF-8")
}
