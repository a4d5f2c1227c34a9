package fi.galrenex.declaration

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.galrenex.standin.addDevice
import fi.galrenex.standin.expireAttemptTime
import fi.galrenex.standin.objects
import fi.galrenex.standin.resumeCompetition
import fi.galrenex.standin.startBreak
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OfficialPanelTest {
    @get:Rule val server = StandInRule()
    private val standIn get() = server.standIn
    private val lift get() = standIn.state.getJSONObject("active_lift")

    /**
     * setup() runs create, start, resume and makes the window visible, so views exist before any
     * lookup. The intent parameter lets preview tests pass their own extras.
     */
    private fun start(intent: Intent = Intent(application, OfficialPanelActivity::class.java)): ActivityController<OfficialPanelActivity> =
        Robolectric.buildActivity(OfficialPanelActivity::class.java, intent).setup()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Collects all four judge decision buttons so a test can assert that all of them are locked or
     * unlocked in one check.
     */
    private fun judgeButtons(panel: Activity) = listOf(
        R.id.officialGoodButton, R.id.officialRedButton, R.id.officialRedYellowButton, R.id.officialRedBlueButton,
    ).map { panel.findViewById<Button>(it) }

    /** Another judge's device gives its decision on the active lift, as its panel does. */
    private fun judgeElsewhere(role: String, subjectId: String, decision: String) {
        // A separate device with its own role and subject, so its decision fills that judge's seat
        // rather than this panel's.
        val device = standIn.addDevice("sm-voimanosto-2026", listOf(role), subjectId)
        // The body identifies the lift by competitor, lift type and attempt, read from server
        // state at call time, so it targets whichever lift is active when this is called.
        val body = JSONObject().put("decision", decision).put("competitor_id", lift.getString("competitor_id"))
            .put("lift_type", lift.getString("lift_type")).put("attempt", lift.getInt("attempt"))
        postAs(standIn, device, "/api/companion/me/judge-decision", body)
    }

    /**
     * Returns a dialog only while it is still showing. A dismissed earlier dialog counts as none,
     * which lets tests assert that no prompt is open.
     */
    private fun latestAlert(): AlertDialog? = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    @Test
    fun judgeGivesGoodAndSeesItStored() {
        // Pairing comes before start so the activity finds a judge_left grant when it launches.
        pair(standIn, listOf("judge_left"), "off-1")
        val panel = start().get()
        waitFor("the active lift") { panel.text(R.id.officialAthleteName) == "Aino Virtanen" }
        assertEquals("Tuomari vasen · Pekka Laine", panel.text(R.id.officialRoleText))
        assertEquals("Jalkakyykky · yritys 1 · 120 kg", panel.text(R.id.officialLiftMeta))

        panel.click(R.id.officialGoodButton)
        waitFor("the stored decision") { panel.text(R.id.officialDecisionOne) == "Valkoinen" }
        // Slot 0 of the decisions array belongs to the left judge. The panel shows its own
        // decision in officialDecisionOne and a waiting text for slots not yet filled.
        assertEquals("good", lift.getJSONArray("decisions").getString(0))
        assertEquals("Odottaa", panel.text(R.id.officialDecisionTwo))
        assertEquals("Oma tuomio on annettu. Voit muuttaa sitä, kunnes kaikki tuomiot on annettu.", panel.text(R.id.officialJudgeFeedback))
        // The buttons stay enabled after deciding, because a judge may still change the decision
        // until all decisions are in.
        assertTrue(judgeButtons(panel).all { it.isEnabled })
    }

    @Test
    fun juryVotesOnReviewAndPausesItsRole() {
        // Three seeded decisions, good, good and red, give the 2-1 split that opens the jury
        // review panel.
        judgeElsewhere("judge_left", "off-1", "good")
        judgeElsewhere("judge_main", "off-2", "good")
        judgeElsewhere("judge_right", "off-3", "red")
        // Two extra jury devices plus this paired one make three active jury members, which gives
        // the 3/3 status.
        standIn.addDevice("sm-voimanosto-2026", listOf("jury"), "off-6")
        standIn.addDevice("sm-voimanosto-2026", listOf("jury"), "off-7")
        val receipt = pair(standIn, listOf("jury"), "off-4")
        val panel = start().get()
        waitFor("the 2-1 review") { panel.findViewById<View>(R.id.officialJuryReviewPanel).visibility == View.VISIBLE }
        assertEquals("Jury: 3/3 aktiivista", panel.text(R.id.officialJuryStatus))
        assertTrue(panel.text(R.id.officialJuryReviewText).contains("Ääniä 0/2"))

        panel.findViewById<EditText>(R.id.officialJuryReasonInput).setText("Syvyys riitti")
        panel.click(R.id.officialJuryGoodButton)
        waitFor("the own vote") { panel.text(R.id.officialJuryReviewText).contains("Ääniä 1/2 · oma päätös: Valkoinen") }
        // The server stores the vote under this device's id in jury_review.votes, together with
        // the reason typed before the vote.
        val vote = standIn.state.getJSONObject("jury_review").getJSONObject("votes").getJSONObject(receipt.deviceId)
        assertEquals("good", vote.getString("decision"))
        assertEquals("Syvyys riitti", vote.getString("reason"))

        // Pausing the role lowers the active count to 2/3, disables this device's jury decision
        // buttons and sets jury_paused on the server's device record.
        panel.click(R.id.officialJuryPauseButton)
        waitFor("the paused role") { panel.text(R.id.officialJuryPauseButton) == "Palaa juryrooliin" }
        assertEquals("Jury: 2/3 aktiivista\nOma roolisi on tauolla.", panel.text(R.id.officialJuryStatus))
        assertFalse(panel.findViewById<Button>(R.id.officialJuryNoLiftButton).isEnabled)
        assertTrue(standIn.devices().objects().single { it.getString("device_id") == receipt.deviceId }.getBoolean("jury_paused"))
    }

    @Test
    fun developerCorrectsRevealedDecisionThroughConfirmation() {
        pair(standIn, listOf("developer"), "off-5")
        val panel = start().get()
        val controls = panel.findViewById<LinearLayout>(R.id.officialDeveloperControls)
        // The developer controls are built in code: one card per judge slot in the order left,
        // main, right. Each card has its label at child 0 and a row of decision buttons at child
        // 1.
        fun card(slot: Int) = controls.getChildAt(slot) as LinearLayout
        fun button(slot: Int, index: Int) = (card(slot).getChildAt(1) as LinearLayout).getChildAt(index) as Button
        fun decide(slot: Int, index: Int) = button(slot, index).performClick()
        fun shows(slot: Int) = (card(slot).getChildAt(0) as TextView).text.toString()
        // Three cards with an enabled first button mean the lift has loaded and the controls are
        // live.
        waitFor("the developer controls") { controls.childCount == 3 && button(0, 0).isEnabled }

        // Button index 0 gives a good decision and index 1 a red one, as the label assertions
        // below show.
        decide(0, 0)
        waitFor("left") { shows(0) == "Vasen sivutuomari · Valkoinen" }
        decide(1, 0)
        waitFor("main") { shows(1) == "Päätuomari · Valkoinen" }
        decide(2, 1)
        waitFor("right") { shows(2) == "Oikea sivutuomari · Punainen" }
        // Once all three slots are filled the decisions are revealed. These first decisions went
        // through without any confirmation dialog.
        assertTrue(lift.getBoolean("decisions_revealed"))
        assertNull(latestAlert())

        // Changing a decision that is already revealed opens a confirmation naming the old and new
        // value instead of posting at once.
        decide(2, 0)
        val dialog = latestAlert()!!
        assertEquals(
            "Oikea sivutuomari: Punainen → Valkoinen. Muutos kirjataan audit-lokiin.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // Only the positive button commits the correction. The result is then recomputed: good,
        // good, good gives good.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the correction") { shows(2) == "Oikea sivutuomari · Valkoinen" }
        assertEquals("good", lift.getJSONArray("decisions").getString(2))
        assertEquals("good", lift.getString("result"))
        // The history count of 4 is the three first decisions plus the one correction.
        waitFor("the history count") { panel.text(R.id.officialDeveloperHistoryButton) == "Avaa tuomiohistoria (4)" }
    }

    @Test
    fun breakLocksJudgeButtonsAndShowsItsCountdown() {
        // The 90-second break starts before pairing, so the panel opens while the break is
        // running.
        standIn.startBreak(90, "Lounastauko", "B-ryhmä", "bench")
        pair(standIn, listOf("judge_main"), "off-2")
        val panel = start().get()
        val banner = panel.findViewById<TextView>(R.id.officialCompetitionPauseBanner)
        waitFor("the banner") { banner.visibility == View.VISIBLE }
        // Parses minutes and seconds from the banner's first line into total seconds, e.g. "1:29"
        // gives 60 + 29 = 89.
        fun remaining() = Regex("^TAUKO · (\\d+):(\\d\\d)\n").find(banner.text)!!.destructured
            .let { (minutes, seconds) -> minutes.toInt() * 60 + seconds.toInt() }
        val first = remaining()
        // The range 89..90 allows up to one second to pass between starting the break and the
        // first render.
        assertTrue("$first", first in 89..90)
        assertTrue(banner.text.endsWith("\nLounastauko\nSeuraavaksi: B-ryhmä · Penkkipunnerrus"))
        assertTrue(judgeButtons(panel).none { it.isEnabled })
        assertEquals("Kilpailu on tauolla. Tuomiopainikkeet ovat lukittuina.", panel.text(R.id.officialJudgeFeedback))
        // A click during the break is refused on the device with a feedback text; the slot-1 check
        // at the end confirms nothing was stored.
        panel.click(R.id.officialGoodButton)
        assertEquals("Tuomiota ei voi antaa kilpailun tauon aikana.", panel.text(R.id.officialJudgeFeedback))

        // Three seconds tick off; a state load meanwhile may re-anchor the countdown to the server's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Accepts two or three seconds off, e.g. a first reading of 90 allows 87 or 88.
        assertTrue(remaining() in first - 3..first - 2)

        // Resuming only changes server state. Idling gives the panel time to reload before the
        // wait checks the banner and the buttons.
        standIn.resumeCompetition()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the resumed competition") { banner.visibility == View.GONE && judgeButtons(panel).all { it.isEnabled } }
        // Slot 1, the main judge's, is still empty because the click refused during the break was
        // never stored.
        assertTrue(lift.getJSONArray("decisions").isNull(1))
    }

    @Test
    fun timeExpiryDialogOffersStartedInTimeOnlyToTheMainJudge() {
        // The attempt time expires before any panel opens, so the expiry dialog appears at launch.
        // expiry is the server record whose resolution is checked at the end.
        val expiry = standIn.expireAttemptTime()
        pair(standIn, listOf("judge_left"), "off-1")
        val side = start()
        waitFor("the side judge's dialog") { latestAlert() != null }
        val sideDialog = latestAlert()!!
        // The side judge's dialog hides the neutral "started in time" option, which is offered
        // only to the main judge.
        assertEquals(View.GONE, sideDialog.getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        assertTrue(judgeButtons(side.get()).none { it.isEnabled })
        // Confirming the positive button stores no_attempt in slot 0, which the panel shows as
        // red.
        sideDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the confirmed no-lift") { side.get().text(R.id.officialDecisionOne) == "Punainen" }
        assertEquals("no_attempt", lift.getJSONArray("decisions").getString(0))
        assertNull(latestAlert())
        // The side panel is torn down before the main judge pairs, so only one panel is live and
        // reacting.
        side.pause().stop().destroy()

        pair(standIn, listOf("judge_main"), "off-2")
        val main = start().get()
        // Waits for a new dialog, distinct from the side judge's, which may still be the latest
        // one recorded.
        waitFor("the main judge's dialog") { latestAlert().let { it != null && it !== sideDialog } }
        val neutral = latestAlert()!!.getButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Nosto alkoi ajoissa", neutral.text.toString())
        // The neutral button resolves the expiry as started_in_time and reopens judging. Slot 0 is
        // null afterwards, so the earlier no_attempt no longer stands.
        neutral.performClick()
        waitFor("judging open again") { judgeButtons(main).all { it.isEnabled } }
        assertEquals("started_in_time", expiry.getString("resolution"))
        assertTrue(lift.getJSONArray("decisions").isNull(0))
    }

    @Test
    fun resultShowsInAppWithoutOverlayPermission() {
        // With overlay permission off, the result has to be shown inside the activity.
        ShadowSettings.setCanDrawOverlays(false)
        judgeElsewhere("judge_left", "off-1", "good")
        judgeElsewhere("judge_main", "off-2", "red")
        pair(standIn, listOf("judge_right"), "off-3")
        val panel = start().get()
        // Robolectric only records the service start, so the test builds the relay service from
        // that intent and runs it to open the relay connection.
        val relay = shadowOf(application).nextStartedService
        assertEquals(RelayListenerService::class.java.name, relay.component!!.className)
        Robolectric.buildService(RelayListenerService::class.java, relay).create().startCommand(0, 1)
        waitFor("the relay connection and the active lift") {
            standIn.relayConnections == 1 && panel.text(R.id.officialAthleteName) == "Aino Virtanen"
        }

        // This third decision completes the lift: good, red and good give a 2-1 good result.
        panel.click(R.id.officialGoodButton)
        val result = panel.findViewById<View>(R.id.officialInAppResult)
        waitFor("the in-app result") { result.visibility == View.VISIBLE }
        assertEquals("Aino Virtanen\nJalkakyykky · yritys 1", panel.text(R.id.officialResultAthlete))
        assertEquals("HYVÄKSYTTY", panel.text(R.id.officialResultText))
        val lights = panel.findViewById<LinearLayout>(R.id.officialResultLights)
        // The lights are listed in slot order: left, main, right.
        assertEquals(listOf("VALKOINEN", "PUNAINEN", "VALKOINEN"), (0 until lights.childCount).map { (lights.getChildAt(it) as TextView).text.toString() })
        // After three seconds of looper time the in-app result hides itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, result.visibility)
    }

    @Test
    fun panelClosesWithoutOfficialGrantAndOnUnauthorized() {
        // A declaration-only grant is not an official role, so the panel finishes as soon as it
        // starts.
        pair(standIn, listOf("declaration"), "ath-101")
        assertTrue(start().get().isFinishing)

        val receipt = pair(standIn, listOf("judge_main"), "off-2")
        // Replaces the stored token with one the server does not know, so requests are rejected as
        // unauthorized and the panel closes.
        AppPreferences(application).completeJoin(receipt.copy(token = "f".repeat(64)))
        val panel = start().get()
        waitFor("the panel to close") { panel.isFinishing }
        assertEquals("unauthorized", panel.text(R.id.officialConnectionText))
    }

    @Test
    fun previewNeverCallsTheServer() {
        pair(standIn, listOf("judge_main"), "off-2")
        // With a preview role in the intent, the panel shows built-in sample data rather than
        // server data.
        val panel = start(OfficialPanelActivity.createIntent(application, previewRole = "jury")).get()
        assertEquals("Jury · Testikäyttäjä", panel.text(R.id.officialRoleText))
        assertEquals("Testi Nostaja", panel.text(R.id.officialAthleteName))

        // A state_changed broadcast would make a live panel reload. In preview the shown data must
        // stay as it is.
        application.sendBroadcast(
            Intent("fi.galrenex.declaration.COMPANION_EVENT").setPackage(application.packageName)
                .putExtra("event_type", "state_changed").putExtra("event_payload", "{}"),
        )
        // Six seconds of looper time plus a real sleep give any polling or background work a
        // chance to post back before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Testi Nostaja", panel.text(R.id.officialAthleteName))
        assertEquals("Kilpailuyhteys aktiivinen", panel.text(R.id.officialConnectionText))
        // No relay service is started in preview.
        assertNull(shadowOf(application).nextStartedService)

        // A judge's preview keeps its decisions to itself.
        val judge = start(OfficialPanelActivity.createIntent(application, previewRole = "judge_left")).get()
        // After the click, a real sleep and a looper idle let any network outcome reach the
        // connection text before it is checked.
        judge.click(R.id.officialGoodButton)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kilpailuyhteys aktiivinen", judge.text(R.id.officialConnectionText))
    }
}
