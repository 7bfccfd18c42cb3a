/*
 * Drives the Team screen against the backend replacement for a signed-in user: creating a team,
 * adding and removing members, renaming, and the server's refusal texts. Each test seeds the store
 * directly and starts Team. It waits with idleUntil until the network checks show the expected
 * layout, then acts through views and dialogs. Finally it compares toast texts and the store's
 * membership.
 */
package com.brimetia.waiterapp.Team

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendReplacement
import com.brimetia.waiterapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @get:Rule val backend = BackendRule()
    private val store = BackendReplacement.store
    private val ann = "ann@bistro.example"

    /** Team started behind the purchase gate, for a signed-in user, once its checks have finished. */
    private fun startTeam(done: (Team) -> Boolean): Team {
        signedIn(ann)
        val team = Robolectric.buildActivity(Team::class.java).setup().get()
        idleUntil { done(team) }
        return team
    }

    private fun Team.list() = findViewById<ListView>(R.id.gridStore)
    private fun Team.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun toastAfter(action: () -> Unit): String? {
        val before = ShadowToast.shownToastCount()
        action()
        // Counting toasts, rather than reading the latest one, keeps a toast left from an earlier
        // step from being taken as this action's result.
        idleUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Searches the view tree depth first and returns the first EditText, or null if there is none.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editText(group.getChildAt(it)) } }

    /** Types [text] into the latest dialog's field and presses OK. */
    private fun answerDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Presses the remove icon of member row [position], which shows [mail]; returns the confirmation. */
    private fun removeRow(team: Team, position: Int, mail: String): AlertDialog {
        // A fresh row view from the adapter lets the click fire the row's own listener without the
        // list being laid out.
        val row = team.list().adapter.getView(position, null, team.list())
        assertEquals(mail, row.findViewById<TextView>(R.id.numberTextView2).text.toString())
        row.findViewById<View>(R.id.cancel).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun createTeamListsItsFounder() {
        store.createUser(ann, "Ann", "Lee")
        val team = startTeam { it.shown(R.id.team_layout) }
        team.findViewById<Button>(R.id.createTeamButton).performClick()
        team.findViewById<EditText>(R.id.team_name).setText("Bistro")
        team.findViewById<Button>(R.id.saveTeamButton).performClick()
        idleUntil { team.list().visibility == View.VISIBLE }
        assertEquals("Bistro", team.findViewById<TextView>(R.id.me).text.toString())
        assertEquals(listOf(ann), (0 until team.list().adapter.count).map { (team.list().adapter.getItem(it) as JsonMessage.Waiter).mail })
        assertEquals(setOf(ann), store.team("Bistro")!!.members)
    }

    @Test
    fun addAndRemoveAMember() {
        store.createUser(ann, "Ann", "Lee"); store.createTeam(ann, "Bistro")
        val team = startTeam { it.list().visibility == View.VISIBLE }
        team.findViewById<Button>(R.id.buttonAdd).performClick()
        assertEquals("Successfully added bob@bistro.example.", toastAfter { answerDialog("bob@bistro.example") })
        idleUntil { team.list().adapter.count == 2 && team.list().visibility == View.VISIBLE }
        // Removing yourself asks a different question. The negative button below dismisses it and
        // leaves the team unchanged.
        assertEquals(app.getString(R.string.deleteAreYouSureTeamYourself), removeRow(team, 0, ann).title())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val confirm = removeRow(team, 1, "bob@bistro.example")
        assertEquals(app.getString(R.string.deleteAreYouSureTeamInvited), confirm.title())
        assertEquals("Successfully removed bob@bistro.example.", toastAfter { confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        idleUntil { team.list().adapter.count == 1 && team.list().visibility == View.VISIBLE }
        assertEquals(setOf(ann), store.team("Bistro")!!.members)
    }

    @Test
    fun renameTheTeam() {
        store.createUser(ann, "Ann", "Lee"); store.createTeam(ann, "Bistro")
        val team = startTeam { it.list().visibility == View.VISIBLE }
        shadowOf(team).clickMenuItem(R.id.action_rename)
        val cancelled = ShadowDialog.getLatestDialog() as AlertDialog
        val input = cancelled.findViewById<EditText>(R.id.rename_team_edittext)!!
        // The rename field opens with the current name and the cursor after its last character,
        // position 6 for Bistro.
        assertEquals("Bistro".length, input.selectionStart)
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(cancelled.isShowing)
        shadowOf(team).clickMenuItem(R.id.action_rename)
        assertEquals("Successfully renamed your team!", toastAfter { answerDialog("Brasserie") })
        idleUntil { team.findViewById<TextView>(R.id.me).text.toString() == "Brasserie" }
        assertEquals("Brasserie", team.findViewById<TextView>(R.id.me).text.toString())
        assertEquals(setOf(ann), store.team("Brasserie")!!.members)
    }

    @Test
    fun refusalsShowTheServersTextAndBadInputIsCaught() {
        store.createUser(ann, "Ann", "Lee")
        store.createUser("cid@cafe.example", "Cid", "Roy"); store.createTeam("cid@cafe.example", "Cafe")
        val team = startTeam { it.shown(R.id.team_layout) }
        team.findViewById<Button>(R.id.createTeamButton).performClick()
        team.findViewById<EditText>(R.id.team_name).setText("Cafe")
        // A taken name is refused with the server's text and the form stays open, so the same
        // field retries with Bistro.
        assertEquals("A team named Cafe already exists.", toastAfter { team.findViewById<Button>(R.id.saveTeamButton).performClick() })
        team.findViewById<EditText>(R.id.team_name).setText("Bistro")
        team.findViewById<Button>(R.id.saveTeamButton).performClick()
        idleUntil { team.list().visibility == View.VISIBLE }
        val add = team.findViewById<Button>(R.id.buttonAdd)
        add.performClick()
        // Each refusal leaves the add button usable, so it is pressed again for the next case.
        assertEquals("cid@cafe.example is already in another team.", toastAfter { answerDialog("cid@cafe.example") })
        add.performClick()
        assertEquals("Please enter a valid e-mail address.", toastAfter { answerDialog("not an address") })
        add.performClick()
        assertEquals("You are already part of this team.", toastAfter { answerDialog(ann) })
        // None of the three refusals changed the membership, so the founder is still the only
        // member.
        assertEquals(setOf(ann), store.team("Bistro")!!.members)
    }

    @Test
    fun unreachableServerAsksAreYouConnected() {
        store.createUser(ann, "Ann", "Lee"); store.createTeam(ann, "Bistro")
        // With the server stopped, merely starting Team shows are_you_connected.
        BackendReplacement.stop()
        signedIn(ann)
        assertEquals(app.getString(R.string.are_you_connected), toastAfter { Robolectric.buildActivity(Team::class.java).setup() })
    }
}
