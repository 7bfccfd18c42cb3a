/*
 * Only toggles views held by the given Team. The name field takes the focus before Team is asked
 * to show the keyboard for it, so typing starts there without a further tap.
 */
package com.brimetia.waiterapp.Team

import android.view.View

/**
 * The create-team button swaps the create-team layout for the one where the team name is typed
 * and saved, and puts the cursor in the name field.
 */
class CreateTeamClickListener(private val team: Team) : View.OnClickListener {

    override fun onClick(v: View) {
        team.createTeamLayout.visibility = View.GONE
        team.saveTeamLayout.visibility = View.VISIBLE
        team.teamName.requestFocus()
        team.showKeyboard(team.teamName)
    }
}
