/*
 * Checks MainActivity's status line, its buttons and its routing under Robolectric, using pairings
 * made on the rule's server. The shadow application records every started activity and service.
 * click performs a view click and pops the next recorded intent, so each assertion consumes
 * exactly what that click started. Further tests route unpaired, read-only and official pairings,
 * switch roles with a spinner, and download the latest replay into the cache directory, including
 * the cases where the clip changes or breaks during download.
 */
package fi.galrenex.declaration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import fi.galrenex.standin.replaceReplayFile
import fi.galrenex.standin.withdrawReplayClip
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val server = StandInRule()

    /**
     * nextStartedActivity and nextStartedService remove the intent they return, so a later call
     * sees only intents started after it.
     */
    private val started get() = shadowOf(application)
    /**
     * The directory the replay downloads use, inside the app's cache.
     */
    private val replays get() = File(application.cacheDir, "replays")

    private fun start(intent: Intent = Intent(application, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Returns null when the click started no activity.
     */
    private fun Activity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return started.nextStartedActivity
    }

    @Test
    fun showsThePairingAndStartsEachEntry() {
        val receipt = pair(server.standIn, listOf("declaration"), "ath-101")
        val activity = start()

        // The status line follows the listener that the app started, once Android runs it.
        val listener = started.nextStartedService
        assertEquals(RelayListenerService::class.java.name, listener.component!!.className)
        assertTrue(activity.text(R.id.statusLine).contains("Taustayhteys: pysäytetty"))
        val service = Robolectric.buildService(RelayListenerService::class.java, listener).create().startCommand(0, 1)
        assertEquals(receipt.deviceId, activity.text(R.id.deviceIdValue))
        val status = activity.text(R.id.statusLine)
        listOf("Voimanoston SM 2026", "Aino Virtanen", "Rooli: Korotuslappu", "Taustayhteys: käynnissä").forEach {
            assertTrue(status, status.contains(it))
        }
        // The camera, owner-developer and full-screen settings entries are hidden while the role
        // is declaration.
        assertFalse(activity.shown(R.id.cameraPublishButton))
        assertFalse(activity.shown(R.id.ownerDeveloperPanelButton))
        assertFalse(activity.shown(R.id.fullScreenIntentSettingsButton))

        assertEquals(JoinDeviceActivity::class.java.name, activity.click(R.id.joinDeviceButton)!!.component!!.className)
        assertEquals(DeclarationActivity::class.java.name, activity.click(R.id.reopenDeclarationButton)!!.component!!.className)
        assertEquals(SvryJudgeActivity::class.java.name, activity.click(R.id.svryJudgeButton)!!.component!!.className)
        val preview = activity.click(R.id.previewButton)!!
        assertEquals(OverlayPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals("declaration", OverlayPayload.fromJson(preview.getStringExtra("payload_json")!!)!!.overlayKind)
        // The preview click started only the preview.
        assertNull(started.nextStartedActivity)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, activity.click(R.id.notificationSettingsButton)!!.action)
        val overlay = activity.click(R.id.grantOverlayButton)!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay permission screen is opened for this app's own package.
        assertEquals(Uri.parse("package:fi.galrenex.declaration"), overlay.data)

        // Waking for a declaration needs the full-screen permission, which the host does not grant.
        assertNull(activity.click(R.id.wakeDeclarationCheckbox))
        // The checkbox starts nothing, but the wake preference is stored, and the full-screen
        // settings entry hidden above now opens.
        assertTrue(AppPreferences(application).shouldWakeForDeclaration())
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, activity.click(R.id.fullScreenIntentSettingsButton)!!.action)

        activity.click(R.id.stopButton)
        // Stopping is recorded at once, but the status goes back to stopped only after the service
        // is destroyed.
        assertEquals(RelayListenerService::class.java.name, started.nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(activity.text(R.id.statusLine).contains("Taustayhteys: pysäytetty"))
    }

    @Test
    fun roleSpinnerSetsTheActiveRoleAndItsEntries() {
        val receipt = pair(server.standIn, listOf("camera", "jury", "developer"), "off-4")
        val activity = start()

        val camera = activity.click(R.id.cameraPublishButton)!!
        assertEquals(Intent.ACTION_VIEW, camera.action)
        // The camera page gets the device token in the fragment after camera_token.
        assertEquals("${server.standIn.backend}/camera/publish#camera_token=${receipt.token}", camera.dataString)
        // Declaration-only entries stay hidden for these roles.
        assertFalse(activity.shown(R.id.reopenDeclarationButton))
        assertFalse(activity.shown(R.id.openLatestReplayButton))
        val owner = activity.click(R.id.ownerDeveloperPanelButton)!!
        assertEquals(OfficialPanelActivity::class.java.name, owner.component!!.className)
        // The extra flags the panel as opened for owner-developer access.
        assertTrue(owner.getBooleanExtra("owner_developer_access", false))

        val roles = activity.findViewById<Spinner>(R.id.deviceRoleSpinner)
        // The spinner lists the paired roles in the order they were granted.
        assertEquals(listOf("Kamera", "Jury", "Kehittaja"), (0 until roles.count).map { roles.getItemAtPosition(it) })
        // Index 1 picks jury; index 1 of the jury size spinner gives a size of 2, as the payload
        // shows below.
        roles.setSelection(1)
        activity.findViewById<Spinner>(R.id.jurySizeSpinner).setSelection(1)
        // Selections reach the preferences only when their listeners run, hence the wait.
        waitFor("role jury") { AppPreferences(application).deviceRole == "jury" }
        assertTrue(activity.text(R.id.statusLine).contains("Rooli: Jury"))
        assertFalse(activity.shown(R.id.cameraPublishButton))

        // The overlay's preview opens over the panel's.
        val overlay = OverlayPayload.fromJson(activity.click(R.id.previewButton)!!.getStringExtra("payload_json")!!)!!
        assertEquals("jury", overlay.overlayKind)
        assertEquals(2, overlay.jurySize)
        // The same click also started the official panel in jury preview mode.
        val panel = started.nextStartedActivity
        assertEquals(OfficialPanelActivity::class.java.name, panel.component!!.className)
        assertEquals("jury", panel.getStringExtra("official_preview_role"))
    }

    @Test
    fun routesReadOnlyAndOfficialJoinsUnlessOpenedForSettings() {
        val unpaired = start()
        assertFalse(unpaired.isFinishing)
        // Without a pairing the status line is the empty-pairing text, and no listener is started.
        assertEquals(application.getString(R.string.pairing_status_empty), unpaired.text(R.id.statusLine))
        assertNull(started.nextStartedService)

        pair(server.standIn, listOf("declaration"), "ath-201", contextId = "svry-penkki-2026")
        val readOnly = start()
        // A read-only pairing sends the user on to JoinedReadOnlyActivity at once and starts no
        // listener.
        assertTrue(readOnly.isFinishing)
        assertEquals(JoinedReadOnlyActivity::class.java.name, started.nextStartedActivity.component!!.className)
        assertNull(started.nextStartedService)

        pair(server.standIn, listOf("judge_left"), "off-1")
        // An official role goes to OfficialPanelActivity instead.
        assertTrue(start().isFinishing)
        assertEquals(OfficialPanelActivity.createIntent(application).component, started.nextStartedActivity.component)

        // With open_companion_settings the screen stays put and starts nothing, even for an
        // official pairing.
        val settings = start(Intent(application, MainActivity::class.java).putExtra("open_companion_settings", true))
        assertFalse(settings.isFinishing)
        assertNull(started.nextStartedActivity)
        assertTrue(settings.text(R.id.statusLine).contains("Rooli: Tuomari vasen"))
    }

    @Test
    fun latestReplayDownloadsIntoTheCacheAndOpens() {
        pair(server.standIn, listOf("declaration"), "ath-101")
        val stale = File(replays.apply { mkdirs() }, "00000000-0000-0000-0000-000000000000.mp4")
        stale.writeText("old")
        // Twice CACHE_AGE_MS old, so this file is past the cache age when the download runs.
        stale.setLastModified(System.currentTimeMillis() - 2 * ReplayPolicy.CACHE_AGE_MS)
        val activity = start()

        activity.findViewById<View>(R.id.openLatestReplayButton).performClick()
        waitFor("replay opened") { activity.text(R.id.athleteReplayStatus) == "Avattu: Kyykky, 2. yritys" }

        val view = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp4", view.type)
        assertEquals("fi.galrenex.declaration.files", view.data!!.authority)
        // The viewer reaches the cached file through the app's file provider and gets read
        // permission for it.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/replays/a5d43b40-cca5-4bf1-845b-85ac51853ffe.mp4", view.data!!.path)
        // The stale clip went on the way; the new one has the listed size_bytes.
        assertEquals(listOf("a5d43b40-cca5-4bf1-845b-85ac51853ffe.mp4"), replays.list()!!.toList())
        // The downloaded file's length must equal the size_bytes from the listing.
        assertEquals(6144L, File(replays, "a5d43b40-cca5-4bf1-845b-85ac51853ffe.mp4").length())
    }

    @Test
    fun replayThatChangedOrBrokeShowsItsMessageAndLeavesNoFile() {
        pair(server.standIn, listOf("declaration"), "ath-101")
        val activity = start()
        val status = activity.findViewById<TextView>(R.id.athleteReplayStatus)
        // Clicks, waits until a download or no-video status shows, runs meanwhile in the middle of
        // that download, then waits for a final status.
        fun download(meanwhile: () -> Unit = {}) {
            activity.findViewById<View>(R.id.openLatestReplayButton).performClick()
            waitFor("download") { status.text.startsWith("Ladataan") || status.text.startsWith("Videota ei") }
            meanwhile()
            waitFor("result") { !status.text.startsWith("Ladataan") && !status.text.startsWith("Tarkistetaan") }
        }

        // The phone was paired again while the clip downloaded: the old pairing's clip is not opened.
        download { pair(server.standIn, listOf("declaration"), "ath-101") }
        assertEquals("Video ei ole enää saatavilla.", status.text)
        // The clip left the athlete's list before the fresh /me.
        download { server.standIn.withdrawReplayClip("a5d43b40-cca5-4bf1-845b-85ac51853ffe") }
        assertEquals("Video ei ole enää saatavilla.", status.text)
        // The file on the server is empty although the listing declares its size.
        server.standIn.replaceReplayFile("6e7e3600-7dd3-4fe6-a964-8cf179d0dea9", 0)
        download()
        assertEquals("Videota ei voitu avata: Videotiedosto on tyhja tai liian suuri", status.text)

        // None of the three attempts opened a viewer or left a file in the cache.
        assertNull(started.nextStartedActivity)
        assertEquals(emptyList<String>(), replays.list()!!.toList())
    }
}
