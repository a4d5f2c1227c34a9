/*
 * Walks the join flow of JoinDeviceActivity against the rule's server, finding widgets by their
 * visible label or hint rather than by id. A join starts from a link. The phone sends its own name
 * and gets a code, and the test approves that code on the server. Advancing the main looper lets
 * the screen notice the approval, and confirming then stores the pairing in AppPreferences and
 * clears JoinStore. Other tests cover link validation, recreation, resuming a stored join, a
 * pairing that changed mid-confirmation, rate limits, expiry and closed contexts, and the
 * read-only result screen.
 */
package fi.galrenex.declaration

import android.app.Activity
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
import fi.galrenex.standin.approveJoin
import fi.galrenex.standin.closeContext
import fi.galrenex.standin.expireJoin
import fi.galrenex.standin.joinLink
import fi.galrenex.standin.joinRequestByCode
import fi.galrenex.standin.joinRequests
import fi.galrenex.standin.limitJoinRequests
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class JoinTest {
    @get:Rule val server = StandInRule()
    /**
     * Both are getters, so every access builds a fresh AppPreferences and reads the values stored
     * at that moment.
     */
    private val standIn get() = server.standIn
    private val preferences get() = AppPreferences(application)

    @Test
    fun joinsFromTheLinkToAStoredPairing() {
        val screen = requestCode(standIn.joinLink(SM)) {
            // Leading, trailing and doubled spaces are typed on purpose; the assertion below
            // expects the name in athlete_hint trimmed and with one inner space.
            type("Urheilijan etu- ja sukunimi", "  Aino   Virtanen ")
            type("Urheilijan syntymavuosi", "1998")
        }
        val code = standIn.joinRequests().getJSONObject(0).getString("code")
        assertEquals("Aino Virtanen", standIn.joinRequestByCode(code)!!.getJSONObject("athlete_hint").getString("name"))
        approveAndConfirm(screen, code, "ath-101")
        // Confirming ends on MainActivity; nextStartedActivity hands back the recorded intent and
        // removes it.
        assertEquals(MainActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
        val device = standIn.joinRequestByCode(code)!!.getString("device_id")
        assertEquals(device, preferences.deviceId)
        assertEquals("Aino Virtanen", preferences.subjectName)
        assertEquals("comp-sm-2026", preferences.competitionId)
        assertEquals("declaration", preferences.deviceRole)
        assertTrue(preferences.deviceToken.isNotEmpty() && !preferences.isJoinedReadOnly)
        // A finished join leaves nothing in JoinStore for a later start to resume.
        assertNull(JoinStore(application).load())
    }

    @Test
    fun acceptsEventLinksAndRefusesUnsafeOnes() {
        // The saved server of an earlier pairing, then a typed https event link whose host is the server.
        pair(standIn, listOf("declaration"), "ath-102")
        val screen = Robolectric.buildActivity(JoinDeviceActivity::class.java).setup().get()
        screen.click("Kayta tallennettua palvelinta")
        waitFor("saved server") { screen.shown().contains("Voimanoston SM 2026") }
        screen.click("Valitse toinen tapahtumalinkki")
        // A typed https link on the server's own host, carrying the server's certificate pin in
        // cert_sha256, is accepted as an event link.
        screen.type(LINK_FIELD, "${standIn.backend}/liity?context_id=$SVRY&cert_sha256=${standIn.pin}")
        screen.click("Avaa tapahtumalinkki")
        waitFor("event") { screen.shown().contains("SVRY penkkitoistot 2026") }
        assertTrue(screen.shown().contains("Vain luku"))
        // Pressing create with the own-name field left empty shows the required-name error, and no
        // request reaches the server.
        screen.click(CREATE)
        assertTrue(screen.shown().contains("Oma nimi on pakollinen"))
        assertEquals(1, standIn.joinRequests().length()) // the earlier pairing's only

        val base = "galrenex://join?backend=https://kisa.example&context_id=$SM"
        // The relay's trailing slash is dropped in the parsed connection.
        assertEquals("http://relay.local:8480", JoinProtocol.target("$base&relay=http://relay.local:8480/").connection.relay)
        // target must throw for each of these: an http relay on another host, a backend over plain
        // http, a link without context_id, a repeated context_id, a malformed cert_sha256, an http
        // event link, and an https one with a fragment.
        listOf(
            "$base&relay=http://relay.example.org", "galrenex://join?backend=http://kisa.local&context_id=$SM",
            "galrenex://join?backend=https://kisa.example", "$base&context_id=toinen", "$base&cert_sha256=abc",
            "http://kisa.example/?context_id=$SM", "https://kisa.example/?context_id=$SM#x",
        ).forEach { assertTrue(it, runCatching { JoinProtocol.target(it) }.isFailure) }
        // The same missing-context_id link, arriving as the screen's intent, shows the
        // invalid-link message instead of failing the activity.
        val bad = open("galrenex://join?backend=https://kisa.example").get()
        assertTrue(bad.shown().contains("Virheellinen tapahtumalinkki"))
    }

    @Test
    fun keepsTheChosenEventWhenRecreated() {
        val screen = open(standIn.joinLink(SM))
        waitFor("event") { screen.get().shown().contains("Voimanoston SM 2026") }
        screen.get().click("Valitse toinen tapahtumalinkki")
        screen.get().type(LINK_FIELD, standIn.joinLink(SVRY))
        screen.get().click("Avaa tapahtumalinkki")
        waitFor("chosen event") { screen.get().shown().contains("SVRY penkkitoistot 2026") }
        // The recreated activity still holds the first link in its intent, so the check shows that
        // the chosen event survived and was not reloaded from that link.
        screen.recreate()
        // Real time for work off the main thread, then a second of looper time for whatever it
        // posted back.
        Thread.sleep(500)
        later(1_000)
        assertTrue(screen.get().shown().contains("SVRY penkkitoistot 2026"))
    }

    @Test
    fun resumesTheStoredJoinAfterARestartAndCancelsIt() {
        val first = open(standIn.joinLink(SM))
        first.get().askForCode()
        val code = standIn.joinRequests().getJSONObject(0).getString("code")
        standIn.approveJoin(code, listOf("declaration"), "ath-102")
        // Moves the looper 2.5 s so that delayed work on it, such as the next status check, can
        // run and see the approval.
        later(2_500)
        waitFor("approval") { first.get().shown().contains("Henkilokytkenta: Mikko Korhonen") }
        // The whole screen is torn down; only what JoinStore kept can carry the join into the next
        // activity.
        first.pause().stop().destroy()
        // Meanwhile the secretary changes the approval; a stored join outranks a new link and resumes.
        standIn.approveJoin(code, listOf("declaration"), "ath-101")
        val again = open(standIn.joinLink(SVRY)).get()
        waitFor("new approval") { again.shown().contains("Henkilokytkenta: Aino Virtanen") }
        // Rejecting the proposal cancels the same request on the server; the count staying at 1
        // shows that the new link created none.
        again.click("Hylkaa ehdotus ja peruuta liittyminen")
        waitFor("cancel") { again.shown().contains("Aloita uusi liittyminen") }
        assertEquals("cancelled", standIn.joinRequestByCode(code)!!.getString("state"))
        assertEquals(1, standIn.joinRequests().length())
        again.click("Aloita uusi liittyminen")
        // Starting over clears the stored join and leaves no device token.
        assertNull(JoinStore(application).load())
        assertEquals("", preferences.deviceToken)
    }

    @Test
    fun asksAgainWhenThePairingChangedBeforeTheConfirmationArrived() {
        val screen = requestCode(standIn.joinLink(SM))
        val code = standIn.joinRequests().getJSONObject(0).getString("code")
        standIn.approveJoin(code, listOf("declaration"), "ath-101")
        later(2_500)
        waitFor("approval") { screen.shown().contains(CONFIRM) }
        screen.click(CONFIRM)
        // The phone is paired otherwise while the confirmation is on its way.
        val other = pair(standIn, listOf("judge_left"), "off-1")
        waitFor("pause") { screen.shown().contains("Puhelimen paritus muuttui odottaessa") }
        assertEquals(other.token, preferences.deviceToken)
        // The second confirm goes through a dialog; its positive button lets the join's pairing
        // replace the other one.
        screen.click(CONFIRM)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("pairing") { screen.isFinishing }
        assertEquals("ath-101", preferences.subjectId)
        assertEquals("declaration", preferences.deviceRole)
    }

    @Test
    fun waitsOutTheRateLimitAndEndsAnExpiredRequestOrAClosedContext() {
        // A limit of 0 makes the server answer the create call with HTTP 429; passing null below
        // lifts the limit.
        standIn.limitJoinRequests(0)
        val screen = open(standIn.joinLink(SM)).get()
        waitFor("event") { screen.shown().contains(CREATE) }
        screen.type(OWN_NAME, "Aino Virtanen")
        screen.click(CREATE)
        waitFor("429") { screen.shown().contains("HTTP 429") }
        standIn.limitJoinRequests(null)
        // At 29 s the 30 s Retry-After has not yet run out, so no request may exist.
        later(29_000)
        assertEquals(0, standIn.joinRequests().length())
        // After its Retry-After (30 s) the phone finds no request on the server and creates it.
        waitFor("code") { later(500); standIn.joinRequests().length() == 1 }
        standIn.expireJoin(standIn.joinRequests().getJSONObject(0).getString("code"))
        waitFor("410") { later(500); screen.shown().contains("Liittymispyynto vanheni (410)") }
        screen.click("Aloita uusi liittyminen")
        // With the context closed, opening its link again gets the 409 context-changed message.
        standIn.closeContext(SM)
        screen.type(LINK_FIELD, standIn.joinLink(SM))
        screen.click("Avaa tapahtumalinkki")
        waitFor("409") { screen.shown().contains("Kilpailukonteksti vaihtui. Avaa uusi tapahtumalinkki.") }
    }

    @Test
    fun showsTheOwnResultAfterAReadOnlyJoin() {
        // The SVRY context leads to a read-only join, so confirming opens JoinedReadOnlyActivity
        // instead of MainActivity.
        val screen = requestCode(standIn.joinLink(SVRY))
        approveAndConfirm(screen, standIn.joinRequests().getJSONObject(0).getString("code"), "ath-201")
        val started = shadowOf(application).nextStartedActivity
        assertEquals(JoinedReadOnlyActivity::class.java.name, started.component!!.className)
        // Built from the very intent that was started, so it gets the same extras.
        val result = Robolectric.buildActivity(JoinedReadOnlyActivity::class.java, started).setup().get()
        waitFor("result") { result.shown().contains("Oma tulos: 31 toistoa") }
        // shown joins separate TextViews with a newline, so this matches the name view followed by
        // the club view.
        assertTrue(result.shown().contains("Leena Nieminen\nSeura: Lahden Penkki"))
        assertTrue(result.shown().contains("Yritys 1: 40 kg / Hyvaksytty / 31 toistoa"))
        // With the server stopped, a refresh must end in the connection-failure message.
        standIn.close()
        result.click("Paivita tulos")
        waitFor("failure") { result.shown().contains("Yhteys epaonnistui") }
        result.click("Liity toiseen kilpailuun")
        assertEquals(JoinDeviceActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }

    /**
     * Delivers the link as an ACTION_VIEW intent, the way an opened link would arrive.
     */
    private fun open(link: String) =
        Robolectric.buildActivity(JoinDeviceActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()

    /** Opens the link, fills in the own name (and [more]) and waits for the request's code. */
    private fun requestCode(link: String, more: Activity.() -> Unit = {}): JoinDeviceActivity =
        open(link).get().also { it.askForCode(more) }

    private fun Activity.askForCode(more: Activity.() -> Unit = {}) {
        waitFor("event") { shown().contains(CREATE) }
        type(OWN_NAME, "Aino Virtanen")
        more()
        click(CREATE)
        // The code must both exist on the server and be on screen; one request alone does not show
        // that the screen received it.
        waitFor("code") { standIn.joinRequests().length() == 1 && shown().contains(standIn.joinRequests().getJSONObject(0).getString("code")) }
    }

    private fun approveAndConfirm(screen: Activity, code: String, subjectId: String) {
        standIn.approveJoin(code, listOf("declaration"), subjectId)
        later(2_500)
        waitFor("approval") { screen.shown().contains(CONFIRM) }
        screen.click(CONFIRM)
        // The activity finishing after confirm marks the pairing as done.
        waitFor("pairing") { screen.isFinishing }
    }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Pre-order list of the view and all its descendants, the root included.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    /**
     * Each TextView's text on its own line; buttons and edit fields are TextViews, so their labels
     * and contents appear too.
     */
    private fun Activity.shown() = window.decorView.all().filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Matches a Button by its exact label; first throws if none is shown, which fails the test
     * right there.
     */
    private fun Activity.click(text: String) = window.decorView.all().first { it is Button && it.text.toString() == text }.performClick()

    /**
     * Matches an EditText by its exact hint; a field with no hint never matches.
     */
    private fun Activity.type(hint: String, text: String) =
        (window.decorView.all().first { it is EditText && it.hint?.toString() == hint } as EditText).setText(text)

    /**
     * SM and SVRY are context ids; the rest must equal the app's visible hints and labels word for
     * word.
     */
    private companion object {
        const val SM = "sm-voimanosto-2026"
        const val SVRY = "svry-penkki-2026"
        const val LINK_FIELD = "galrenex://join?... tai https://..."
        const val OWN_NAME = "Puhelimen kayttajan oma nimi"
        const val CREATE = "Vahvista kilpailu ja luo liittymiskoodi"
        const val CONFIRM = "Vahvista roolit ja henkilokytkennat"
    }
}
