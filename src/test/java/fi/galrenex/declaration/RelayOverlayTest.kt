/*
 * Robolectric tests that drive the relay listener and overlay flow against a real StandIn server,
 * which the rule starts for each test. Each test pairs the app and starts RelayListenerService
 * through listen(), then makes the server open declaration windows, push overlays or post
 * messages. Robolectric only records a service start and does not run it, so overlay() takes the
 * start the listener asked for and builds OverlayService by hand. Assertions read the window
 * manager's attached views, the server's relay log through sent(), and the broadcasts the app sent
 * to its own package through events(). Every controller built here is kept in services so that
 * stopServices destroys it after the test.
 */
package fi.galrenex.declaration

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import fi.galrenex.standin.addDevice
import fi.galrenex.standin.closeDeclarationWindow
import fi.galrenex.standin.declarationWindows
import fi.galrenex.standin.failRelayCallbacks
import fi.galrenex.standin.openDeclarationWindow
import fi.galrenex.standin.pushOverlay
import fi.galrenex.standin.setActiveLift
import java.time.Duration
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class RelayOverlayTest {
    /**
     * The rule sets server.standIn only in its before(), so helpers must read it when they are
     * called, not when the class is constructed.
     */
    @get:Rule val server = StandInRule()
    /**
     * Holds the listener and overlay controllers. After each test they are destroyed, which ends
     * their service lifecycle.
     */
    private val services = mutableListOf<ServiceController<out Service>>()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /** Pairs Aino Virtanen's phone (or another grant) and runs the relay listener until the stand-in sees it. */
    private fun listen(roles: List<String> = listOf("declaration"), subjectId: String = "ath-101"): RelayListenerService {
        // The receipt is stored before the service exists, so the listener finds a pairing when it
        // is created.
        pair(server.standIn, roles, subjectId)
        val controller = Robolectric.buildService(RelayListenerService::class.java).create().startCommand(0, 1)
        services += controller
        // Waiting for exactly one connection means later server actions happen only after the
        // listener is connected.
        waitFor("the relay connection") { server.standIn.relayConnections == 1 }
        return controller.get()
    }

    /** Runs the OverlayService start that the relay listener asked for; returns the overlay. */
    private fun overlay(): View {
        // nextStartedService removes the recorded start it returns, so each overlay() call takes
        // the next one. A later assertNull therefore means no further start was asked for.
        var started: Intent? = null
        waitFor("the overlay") { shadowOf(application).nextStartedService.also { started = it } != null }
        // The captured intent is passed on, so OverlayService receives whatever extras the
        // listener put in it.
        services += Robolectric.buildService(OverlayService::class.java, started).create().startCommand(0, 1)
        // single() fails the test unless exactly one window is attached.
        return views().single()
    }

    /**
     * The views list holds the windows currently added, so it empties when the overlay removes
     * itself.
     */
    private fun views() = (shadowOf(application.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views

    /**
     * Each relay log entry wraps the relayed payload under "message". This counts the entries of
     * one type.
     */
    private fun sent(type: String) = server.standIn.relayLog.count { it.getJSONObject("message").getString("type") == type }

    /**
     * broadcastIntents keeps every broadcast of the test, so counts are cumulative. Only
     * broadcasts to this package with the given event_type extra are counted.
     */
    private fun events(type: String) = shadowOf(application).broadcastIntents
        .filter { it.`package` == application.packageName && it.getStringExtra("event_type") == type }

    /** Lets the first retry delay pass on both clocks: the queue's wall clock and the main looper's. */
    private fun afterRetryDelay() {
        Thread.sleep(2_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun relayDeclarationIsSubmittedFromTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        listen()
        // Opens attempt 2 at 100.0 kg for the paired subject.
        server.standIn.openDeclarationWindow("ath-101", "bench", 2, 100.0)
        val slip = overlay()
        assertEquals("Aino Virtanen", slip.findViewById<TextView>(R.id.athleteNameText).text.toString())
        // A single increase press takes 100.0 to 105.0, which is the weight the server must end up
        // with below.
        slip.findViewById<View>(R.id.increaseButton).performClick()
        slip.findViewById<View>(R.id.submitButton).performClick()
        // The overlay removes its window only once the answer is accepted, so an empty list stands
        // for acceptance.
        waitFor("the accepted answer") { views().isEmpty() }
        assertEquals(105.0, server.standIn.declarationWindows().getJSONObject(0).getDouble("weight_kg"), 0.0)
    }

    @Test
    fun retryableRejectionIsSentAgainAndAnyOtherBlocks() {
        ShadowSettings.setCanDrawOverlays(true)
        listen()
        // Makes the next relay callback fail. The first submit is counted once, and after the
        // retry delay the resend is accepted, which gives 2 attempts.
        server.standIn.failRelayCallbacks(1)
        server.standIn.openDeclarationWindow("ath-101", "bench", 2, 100.0)
        overlay().findViewById<View>(R.id.submitButton).performClick()
        waitFor("the failed callback") { sent("submit_attempt") == 1 }
        afterRetryDelay()
        waitFor("the accepted retry") { views().isEmpty() }
        assertEquals(2, sent("submit_attempt"))

        // A second window, for attempt 3, is closed on the server before submitting. The resulting
        // window_closed rejection must not be retried, so after a full retry delay the count stays
        // at 3 and the overlay stays open.
        server.standIn.openDeclarationWindow("ath-101", "bench", 3, 102.5)
        val slip = overlay()
        server.standIn.closeDeclarationWindow("ath-101")
        // Because the count is cumulative, 2 covers the earlier window as well as this one.
        waitFor("the closed window") { events("declaration_window_closed").size == 2 }
        slip.findViewById<View>(R.id.submitButton).performClick()
        waitFor("the rejection") { slip.findViewById<TextView>(R.id.stepText).text.contains("window_closed") }
        afterRetryDelay()
        assertEquals(3, sent("submit_attempt"))
        assertEquals(1, views().size)
    }

    @Test
    fun withoutOverlayPermissionTheDeclarationRingsTheAlarm() {
        // Overlays are not allowed here, but notifications are, so the declaration must come out
        // as an alarm notification instead of an overlay.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        listen()
        server.standIn.openDeclarationWindow("ath-101", "bench", 2, 100.0)
        waitFor("the overlay-unavailable event") { events("declaration_overlay_unavailable").isNotEmpty() }
        val alarm = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "galrenex_declaration_alerts_v2" }
        // The expected text is the athlete name, the lift label and the attempt number, joined
        // with middle dots.
        assertEquals("Aino Virtanen · Penkkipunnerrus · yritys 2", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNull(shadowOf(application).nextStartedService)

        // Without notifications either, a phone set to wake for the slip opens it directly.
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Notifications are now denied as well. With this preference set, the declaration window
        // must start DeclarationActivity directly.
        AppPreferences(application).setWakeForDeclaration(true)
        server.standIn.openDeclarationWindow("ath-101", "bench", 3, 102.5)
        waitFor("the slip") { shadowOf(application).nextStartedActivity?.component?.className == DeclarationActivity::class.java.name }
    }

    @Test
    fun aDismissedWindowIsNotShownAgain() {
        ShadowSettings.setCanDrawOverlays(true)
        listen()
        server.standIn.openDeclarationWindow("ath-101", "bench", 2, 100.0)
        overlay().findViewById<View>(R.id.dismissButton).performClick()
        // The dismiss press removes the window at once, with no wait needed; the overlay_closed
        // message follows asynchronously.
        assertTrue(views().isEmpty())
        waitFor("the closing message") { sent("overlay_closed") == 1 }
        // Reopening the very same window (same lift, attempt and weight) still broadcasts the
        // overlay event, but asks for no new overlay service.
        server.standIn.openDeclarationWindow("ath-101", "bench", 2, 100.0)
        waitFor("the second delivery") { events("overlay").size == 2 }
        assertNull(shadowOf(application).nextStartedService)
    }

    @Test
    fun judgeOverlayDecisionReachesTheLiftItNames() {
        ShadowSettings.setCanDrawOverlays(true)
        // Paired as a left-side judge, so the pushed judge overlay is addressed to this phone.
        listen(listOf("judge_left"), "off-1")
        server.standIn.pushOverlay("judge", "judge_left")
        val judge = overlay()
        assertEquals("Jalkakyykky | yritys 1 | 120 kg", judge.findViewById<TextView>(R.id.metaText).text.toString())
        // The secondary button sends no_lift, as the server's first recorded decision shows.
        judge.findViewById<View>(R.id.secondaryButton).performClick()
        waitFor("the accepted decision") { views().isEmpty() }
        assertEquals("no_lift", server.standIn.state.getJSONObject("active_lift").getJSONArray("decisions").getString(0))

        server.standIn.pushOverlay("judge", "judge_left")
        val stale = overlay()
        // The active lift changes after the overlay is shown, so the primary press refers to a
        // lift that is no longer active and is refused with lift_changed.
        server.standIn.setActiveLift("ath-102", "squat", 1, 180.0)
        stale.findViewById<View>(R.id.primaryButton).performClick()
        waitFor("the refusal") { stale.findViewById<TextView>(R.id.messageText).text == "Palvelin hylkäsi lähetyksen: lift_changed" }
    }

    @Test
    fun resultOverlayShowsTheVerdictOfTheRevealedLift() {
        ShadowSettings.setCanDrawOverlays(true)
        listen(listOf("judge_left"), "off-1")
        val developer = server.standIn.addDevice("sm-voimanosto-2026", listOf("developer"), "off-5")
        // Three judge slots, 0 to 2, vote good, good and no_lift. Two of three good must show
        // HYVÄKSYTTY, and the lights must follow slot order, giving two VALKOINEN and one
        // PUNAINEN.
        listOf("good", "good", "no_lift").forEachIndexed { slot, decision ->
            val body = JSONObject().put("judge_slot", slot).put("decision", decision)
                .put("competitor_id", "ath-101").put("lift_type", "squat").put("attempt", 1)
            postAs(server.standIn, developer, "/api/companion/me/developer-judge-decision", body)
        }
        val result = overlay()
        val verdict = result.findViewById<TextView>(R.id.messageText)
        // isShown is true only if the view and all its ancestors are visible and attached.
        assertTrue(verdict.isShown)
        assertEquals("HYVÄKSYTTY", verdict.text.toString())
        val lights = result.findViewById<ViewGroup>(R.id.juryContainer)
        assertEquals(listOf("VALKOINEN", "VALKOINEN", "PUNAINEN"), (0 until lights.childCount).map { (lights.getChildAt(it) as TextView).text.toString() })
    }

    @Test
    fun relayEventsBecomeCompanionEventsUntilThePairingIsRevoked() {
        val service = listen()
        val jury = server.standIn.addDevice("sm-voimanosto-2026", listOf("jury"), "off-4")
        val message = JSONObject().put("recipient_scope", "athlete").put("recipient_subject_id", "ath-101").put("body", "Punnitus alkaa")
        // A jury device sends a message to this athlete. It must arrive as a companion_message
        // broadcast whose event_payload JSON carries the body.
        postAs(server.standIn, jury, "/api/companion/messages", message)
        waitFor("the companion event") {
            events("companion_message").any { JSONObject(it.getStringExtra("event_payload")!!).getString("body") == "Punnitus alkaa" }
        }
        // The phone joins again and the secretary approves the new pairing in place of the old one.
        pair(server.standIn, listOf("declaration"), "ath-101", replaceDeviceId = AppPreferences(application).deviceId)
        // The listener must react to losing its pairing by stopping itself.
        waitFor("the listener to stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun cleartextRelayOnlyOnLocalHosts() {
        // Allowed hosts: loopback names, .lan and .local names, a single-label name, a private
        // IPv4 address and a unique-local IPv6 address.
        for (host in listOf("localhost", "[::1]", "kisa.lan", "halli.local", "relay", "192.168.1.20", "fd00::1")) {
            assertTrue(host, CleartextHostPolicy.isAllowed(host))
        }
        // Refused hosts: a public domain, a public address, a bare number and a label that starts
        // with a hyphen.
        for (host in listOf("relay.example.com", "203.0.113.5", "1234", "-relay")) {
            assertFalse(host, CleartextHostPolicy.isAllowed(host))
        }
    }
}
