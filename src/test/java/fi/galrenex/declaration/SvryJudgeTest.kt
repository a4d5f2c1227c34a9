/*
 * Robolectric tests for SvryJudgeActivity, a judge clock screen opened from an invite link issued
 * by the StandIn server. claimed() opens the link, confirms the claim dialog and waits until the
 * judge is shown. Tests then press buttons by label through press(), which waits until a button is
 * enabled. They poll with ticking(), which advances the main looper 100 ms per round so the
 * countdown read by timer() moves. Results are checked against the server's svry state (top pause
 * status, revision and command log) and against the "svry_judge" preferences, where the activity
 * keeps its token and any pending command.
 */
package fi.galrenex.declaration

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.galrenex.standin.expireTopPause
import fi.galrenex.standin.loseNextClockAnswer
import fi.galrenex.standin.objects
import fi.galrenex.standin.svry
import fi.galrenex.standin.svryInviteLink
import fi.galrenex.standin.topPauseStatus
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SvryJudgeTest {
    @get:Rule val server = StandInRule()
    /**
     * This is a getter because a plain initializer would run at construction, before the rule's
     * before() sets the lateinit field.
     */
    private val standIn get() = server.standIn
    /**
     * Read through a getter so each access sees the preferences file the activity writes.
     */
    private val stored get() = application.getSharedPreferences("svry_judge", Context.MODE_PRIVATE)

    @Test
    fun claimsFromTheInviteAndRunsTheTopPause() {
        val clock = claimed()
        assertTrue(clock.shown().contains("Tuomarin kellooikeus vahvistettu."))
        // An idle clock shows the full 5 s pause.
        assertEquals("5", clock.timer().text.toString())
        clock.press(START)
        // While running, the timer must show a value from 1 to 4, meaning at least one tick has
        // passed and the pause has not yet reached zero.
        ticking("run") { standIn.topPauseStatus() == "running" && clock.timer().text.toString() in setOf("1", "2", "3", "4") }
        clock.press(RESUME)
        // Resuming returns the server to ready and the display to 5.
        ticking("ready") { standIn.topPauseStatus() == "ready" && clock.timer().text.toString() == "5" }
        assertEquals(listOf("top_pause_start", "top_pause_resume"), log().map { it.getString("command") })
    }

    @Test
    fun anExpiredPauseResumesOnlyWithAReason() {
        val clock = claimed()
        clock.press(START)
        ticking("run") { standIn.topPauseStatus() == "running" }
        // The pause is expired on the server side, so the test does not wait the 5 s.
        standIn.expireTopPause()
        ticking("expiry") { clock.shown().contains("AIKA PAATTYNYT") }
        clock.press(RESUME)
        // Idling lets the click show its reason dialog before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val reason = dialog.window!!.decorView.all().filterIsInstance<EditText>().single()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // An empty reason is refused on the phone: the field shows the error, and the log still
        // holds only the start command.
        assertEquals("Perustelu vaaditaan, enintaan 300 merkkia", reason.error.toString())
        assertEquals(1, log().size)
        reason.setText("Tanko pysahtyi, toistot jatkuvat")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ticking("ready") { standIn.topPauseStatus() == "ready" }
        assertEquals("Tanko pysahtyi, toistot jatkuvat", log().last().getString("reason"))
    }

    @Test
    fun aCommandWithALostAnswerStaysPendingForTheSameResend() {
        val clock = claimed()
        // The server applies the next command but drops its answer, so the phone cannot tell
        // whether it took effect.
        standIn.loseNextClockAnswer()
        clock.press(START)
        ticking("uncertain") { clock.shown().contains("Komennon tulos epavarma") }
        // The stored pending command keeps the revision it was based on and its payload's
        // request_id.
        val sent = JSONObject(stored.getString("pending_command", null)!!)
        // The server applied it: the stored command's revision is now stale, and no new command is offered.
        assertTrue(standIn.svry().getLong("revision") > sent.getLong("revision"))
        // While a command is pending, no new one can be started.
        assertFalse(clock.button(START).isEnabled)
        clock.press("Tarkista epavarma komento / laheta sama uudelleen")
        // The pending entry is cleared once the resend gets an answer.
        ticking("answer") { !stored.contains("pending_command") }
        // The stand-in answers the same request id with the clock (a new one would get 409 and clear it).
        assertTrue(clock.shown().contains("Leena Nieminen"))
        // The log holds a single entry, with the stored request id, so the resend did not create a
        // second command.
        assertEquals(listOf(sent.getJSONObject("payload").getString("request_id")), log().map { it.getString("request_id") })
        assertEquals("running", standIn.topPauseStatus())
    }

    @Test
    fun forgettingClearsTheConnection() {
        val clock = claimed()
        clock.press("Unohda tuomariyhteys talta puhelimelta")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ticking("forget") { clock.shown().contains("Tuomariyhteys poistettu.") }
        assertFalse(stored.contains("token"))
        // Without a connection, the timer shows "--" and START stays disabled.
        assertEquals("--", clock.timer().text.toString())
        assertFalse(clock.button(START).isEnabled)
    }

    /** Opens the printed invite, confirms the claim and waits for the active call. */
    private fun claimed(): Activity {
        // setup() runs the activity through to resume, with the invite link as its VIEW intent.
        val clock = Robolectric.buildActivity(SvryJudgeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(standIn.svryInviteLink())))
            .setup().get()
        clock.press("Liita erillisella tuomarikutsulla")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ticking("claim") { clock.shown().contains("Leena Nieminen") }
        return clock
    }

    /**
     * Turns the server's svry log array into JSON objects, each with a command and, where sent, a
     * request_id and a reason.
     */
    private fun log() = standIn.change { standIn.svry().getJSONArray("log").objects() }

    /** Waits for [condition] while the clock's 100 ms tick runs. */
    private fun ticking(what: String, condition: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    /**
     * Depth-first, parent before children, so the result follows screen order.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    /**
     * Buttons and EditTexts are TextViews too, so labels and typed text are in the joined string.
     */
    private fun Activity.shown() = window.decorView.all().filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Takes the first view that is not a Button and has a content description, so it relies on the
     * timer being the first such view.
     */
    private fun Activity.timer() = window.decorView.all().first { it !is Button && it.contentDescription != null } as TextView

    /**
     * Matches the label exactly and throws if no button has it.
     */
    private fun Activity.button(text: String) = window.decorView.all().first { it is Button && it.text.toString() == text }

    /** Presses a button once the screen enables it. */
    private fun Activity.press(text: String) {
        // If the button never becomes enabled, waitFor fails the test after its timeout.
        ticking(text) { button(text).isEnabled }
        button(text).performClick()
    }

    private companion object {
        const val START = "Ylatauko alkaa / 5 s"
        const val RESUME = "Toistot jatkuvat / valmiiksi"
    }
}
