/*
 * Either sends a paired device straight to its own screen, or shows the pairing's settings with
 * buttons for every other entry. A read-only pairing goes to JoinedReadOnlyActivity and an
 * official active role goes to the official panel, unless the intent asks for settings. Otherwise
 * the layout is wired, the listener-state receiver registered, and the relay listener asked to
 * start. render rebuilds the status and button visibility from AppPreferences on each resume and
 * after role, wake or listener changes. The replay flow chains three requests through replayCall,
 * each replacing the previous in one LatestRequest slot.
 */
package fi.galrenex.declaration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The start: shows the pairing and the active role, routes read-only and official joins to their
 * screens, and opens every other entry of the app.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var preferences: AppPreferences
    private lateinit var statusLine: TextView
    private lateinit var replayStatus: TextView
    private lateinit var jurySizeSpinner: Spinner
    /**
     * One slot serves all three replay steps, so starting a step or a new flow cancels whatever
     * step was pending.
     */
    private val replayRequests = LatestRequest<Call>()

    /** The listener tells when it starts and stops, also on its own. */
    private val relayStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The same action carries every relay event; only the listener state event redraws
            // this screen.
            if (intent?.getStringExtra("event_type") == RelayListenerService.STATE_EVENT) render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = AppPreferences(this)
        // Opened from the official panel's menu, the settings stay on screen.
        if (!intent.getBooleanExtra("open_companion_settings", false) && preferences.isJoinedDevice()) {
            val route = when {
                preferences.isJoinedReadOnly -> Intent(this, JoinedReadOnlyActivity::class.java)
                // A read-only pairing is checked first, so it goes to the read-only screen even
                // when its role is official; any other role stays here.
                preferences.deviceRole in AppPreferences.OFFICIAL_ROLES -> OfficialPanelActivity.createIntent(this)
                else -> null
            }
            if (route != null) {
                startActivity(route)
                // Finishing keeps Back from returning here. Returning before setContentView leaves
                // the views and the receiver unset, which onResume and onDestroy test for.
                finish()
                return
            }
        }
        setContentView(R.layout.activity_main)
        EdgeToEdgeInsets.apply(this)

        statusLine = findViewById(R.id.statusLine)
        replayStatus = findViewById(R.id.athleteReplayStatus)
        jurySizeSpinner = findViewById(R.id.jurySizeSpinner)
        findViewById<TextView>(R.id.deviceIdValue).text = preferences.deviceId

        // Spinner positions index into this list as it stood on creation.
        val roles = preferences.grantedRoles
        findViewById<Spinner>(R.id.deviceRoleSpinner).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, roles.map(::roleLabel))
            // A role missing from the list gives index -1, which is coerced to the first entry.
            setSelection(roles.indexOf(preferences.deviceRole).coerceAtLeast(0))
            onItemSelectedListener = SimpleItemSelectedListener { position ->
                preferences.deviceRole = roles[position]
                render()
            }
        }
        // Position 0 means a jury of three and position 1 a jury of two, as openPreview reads
        // them.
        jurySizeSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("3", "2"))

        findViewById<CheckBox>(R.id.wakeDeclarationCheckbox).apply {
            isChecked = preferences.shouldWakeForDeclaration()
            setOnCheckedChangeListener { _, checked ->
                preferences.setWakeForDeclaration(checked)
                render()
            }
        }
        findViewById<Button>(R.id.joinDeviceButton).setOnClickListener {
            startActivity(Intent(this, JoinDeviceActivity::class.java))
        }
        findViewById<Button>(R.id.previewButton).setOnClickListener { openPreview() }
        findViewById<Button>(R.id.reopenDeclarationButton).setOnClickListener {
            startActivity(DeclarationActivity.createIntent(this))
        }
        findViewById<Button>(R.id.svryJudgeButton).setOnClickListener {
            startActivity(Intent(this, SvryJudgeActivity::class.java))
        }
        findViewById<Button>(R.id.openLatestReplayButton).setOnClickListener { openLatestReplay() }
        findViewById<Button>(R.id.cameraPublishButton).setOnClickListener {
            // The token-derived part sits after '#', and a URL fragment isn't sent in the HTTP
            // request.
            val page = "${preferences.backendBaseUrl}/camera/publish#" + CameraPublishFragment.forDeviceToken(preferences.deviceToken)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        }
        findViewById<Button>(R.id.grantOverlayButton).setOnClickListener {
            // The package URI opens this app's own entry in the overlay permission settings.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        findViewById<Button>(R.id.notificationSettingsButton).setOnClickListener {
            startActivity(DeclarationAlertNotifier.notificationSettingsIntent(this))
        }
        findViewById<Button>(R.id.fullScreenIntentSettingsButton).setOnClickListener {
            // Nothing starts when permissionSettingsIntent returns null.
            DeclarationAlertNotifier.permissionSettingsIntent(this)?.let(::startActivity)
        }
        findViewById<Button>(R.id.ownerDeveloperPanelButton).setOnClickListener {
            startActivity(OfficialPanelActivity.createIntent(this, ownerDeveloperAccess = true))
        }
        findViewById<Button>(R.id.stopButton).setOnClickListener {
            stopService(Intent(this, RelayListenerService::class.java))
            // render runs right away; the stopped service's state broadcast redraws the status
            // again.
            render()
        }

        // Because the receiver isn't exported, it takes only broadcasts from this app, which
        // matches the package the listener sets on them.
        ContextCompat.registerReceiver(
            this,
            relayStateReceiver,
            IntentFilter("fi.galrenex.declaration.COMPANION_EVENT"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // The listener itself starts only for a pairing that may write.
        RelayListenerService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // The permissions may have changed in the system settings meanwhile; a routed start has
        // no views.
        if (!isFinishing) render()
    }

    override fun onDestroy() {
        // Clearing the slot makes a late replay answer fail complete and be dropped.
        replayRequests.clear()?.cancel()
        // A routed start registered nothing.
        if (::statusLine.isInitialized) unregisterReceiver(relayStateReceiver)
        super.onDestroy()
    }

    /**
     * Every value is read from the preferences and the listener flag at call time, so render can
     * be called after any change.
     */
    private fun render() {
        val role = preferences.deviceRole
        statusLine.text = if (!preferences.isJoinedDevice()) {
            getString(R.string.pairing_status_empty)
        } else {
            listOf(
                "Kilpailu: ${preferences.competitionName}",
                "Henkilö: ${preferences.subjectName.ifBlank { "-" }}",
                "Rooli: ${roleLabel(role)}",
                "Taustayhteys: ${if (RelayListenerService.isRunning) "käynnissä" else "pysäytetty"}",
            ).joinToString("\n")
        }
        val wake = preferences.shouldWakeForDeclaration()
        // Only the declaration role sees the reopen and replay buttons, and only the camera role
        // sees the publish button.
        findViewById<Button>(R.id.reopenDeclarationButton).isVisible = role == "declaration"
        findViewById<Button>(R.id.openLatestReplayButton).isVisible = role == "declaration"
        findViewById<Button>(R.id.cameraPublishButton).isVisible = role == "camera"
        // The developer panel follows the granted roles, not the active one.
        findViewById<Button>(R.id.ownerDeveloperPanelButton).isVisible = preferences.hasGrantedRole("developer")
        findViewById<Button>(R.id.grantOverlayButton).isVisible = !AndroidCompatibility.canDrawOverlays(this)
        // DeclarationAlertPolicy decides from the wake setting and from whether full-screen
        // intents are currently allowed.
        findViewById<Button>(R.id.fullScreenIntentSettingsButton).isVisible =
            DeclarationAlertPolicy.needsPermissionAction(wake, DeclarationAlertNotifier.canUseFullScreenIntent(this))
    }

    /**
     * The server's label wins; a role without one falls back to JoinProtocol's label.
     */
    private fun roleLabel(role: String): String = preferences.grantedRoleLabels[role] ?: JoinProtocol.deviceRoleLabel(role)

    private fun openPreview() {
        val role = preferences.deviceRole
        // Position 1 is the "2" entry; any other position, including no selection (-1), previews a
        // jury of three.
        val jurySize = if (jurySizeSpinner.selectedItemPosition == 1) 2 else 3
        // An official role also gets the panel's preview, under the overlay's.
        if (role in AppPreferences.OFFICIAL_ROLES) startActivity(OfficialPanelActivity.createIntent(this, previewRole = role))
        // Started second, this activity lands above the panel preview.
        startActivity(OverlayPreviewActivity.createIntent(this, OverlayPayload.preview(role, jurySize)))
    }

    /**
     * Rebuilt from the current preferences on each call, so comparing it before and after the
     * download catches a pairing that changed meanwhile.
     */
    private fun replayIdentity() = ReplayIdentity(
        preferences.backendBaseUrl,
        JoinProtocol.tokenHash(preferences.deviceToken),
        preferences.certificateSha256,
        preferences.deviceId,
        preferences.competitionId,
    )

    /**
     * Lists the own clips, downloads the newest into the cache as a ".part" file, and opens it only
     * when a fresh /me still lists the same clip for the same pairing.
     */
    private fun openLatestReplay() {
        val backend = preferences.backendBaseUrl
        val token = preferences.deviceToken
        if (backend.isBlank() || token.isBlank()) {
            replayStatus.setText(R.string.pairing_status_empty)
            return
        }
        // Captured before any request, so the final check compares against the pairing that
        // started the flow.
        val expected = replayIdentity()
        // The same immutable request is sent again for the final check.
        val me = Request.Builder().url("$backend/api/companion/me").header("Authorization", "Bearer $token").get().build()
        replayStatus.text = "Haetaan omia videoita"
        replayCall(me, ::readJson) { payload ->
            val clip = ReplayPolicy.ownClips(backend, payload).firstOrNull()
            if (clip == null) {
                replayStatus.text = "Omia videoita ei ole vielä."
                return@replayCall
            }
            replayStatus.text = "Ladataan videota: ${clip.title}"
            // The download runs as read, off the UI thread; then receives the finished .part file.
            replayCall(Request.Builder().url(clip.url).get().build(), { download(it, clip) }) { part ->
                replayStatus.text = "Tarkistetaan videota"
                replayCall(me, ::readJson) { fresh ->
                    if (!ReplayPolicy.confirmed(expected, replayIdentity(), clip, fresh)) {
                        // An unconfirmed clip is removed from the cache instead of being opened.
                        part.delete()
                        replayStatus.text = "Video ei ole enää saatavilla."
                        return@replayCall
                    }
                    // Dropping the suffix turns e.g. c1.mp4.part into c1.mp4. A failed rename
                    // throws, and deliver shows the failure as status text.
                    val file = File(part.parentFile, part.name.removeSuffix(".part"))
                    check(part.renameTo(file))
                    // getUriForFile throws if the file lies outside the provider's paths, and that
                    // too becomes the failure text.
                    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
                    // The read grant lets the viewing app open the content URI.
                    startActivity(
                        Intent(Intent.ACTION_VIEW).setDataAndType(uri, clip.mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    )
                    replayStatus.text = "Avattu: ${clip.title}"
                }
            }
        }
    }

    /** Runs one request of the replay; [read] runs off the UI thread, [then] on it. */
    private fun <T> replayCall(request: Request, read: (Response) -> T, then: (T) -> Unit) {
        val call = PinnedHttpClient.build(preferences.certificateSha256).newCall(request)
        // The call is registered before enqueue, so its callback finds it in the slot unless
        // something newer replaced it.
        replayRequests.replace(call)?.cancel()
        call.enqueue(object : Callback {
            // A cancelled call also reports failure here and is then dropped by complete.
            override fun onFailure(call: Call, e: IOException) = deliver(Result.failure(e))

            // use closes the response after read, and any exception from read becomes a failure.
            override fun onResponse(call: Call, response: Response) = deliver(runCatching { response.use(read) })

            private fun deliver(result: Result<T>) = runOnUiThread {
                if (!replayRequests.complete(call)) return@runOnUiThread
                // mapCatching passes an earlier failure through and catches exceptions thrown by
                // then, so both reach this handler.
                result.mapCatching(then).onFailure {
                    replayStatus.text = "Videota ei voitu avata: ${it.message ?: it.javaClass.simpleName}"
                }
            }
        })
    }

    private fun readJson(response: Response): JSONObject {
        // A non-2xx status fails as an IOException carrying the code.
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body!!
        val bytes = ByteArrayOutputStream()
        // The body is read into memory, bounded by MAX_METADATA_BYTES; contentLength is -1 when
        // unknown.
        ReplayPolicy.copyBounded(body.byteStream(), bytes, body.contentLength(), ReplayPolicy.MAX_METADATA_BYTES)
        return JSONObject(bytes.toString(Charsets.UTF_8.name()))
    }

    private fun download(response: Response, clip: OwnReplay): File {
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val root = ReplayPolicy.cacheDirectory(cacheDir)
        ReplayPolicy.cleanup(root)
        // e.g. id c1 with an extension of mp4 gives c1.mp4.part.
        val part = File(root, "${clip.id}.${ReplayPolicy.extension(clip.mime)}.part")
        val body = response.body!!
        // A failed copy deletes the partial file and rethrows the error.
        runCatching { part.outputStream().use { ReplayPolicy.copyBounded(body.byteStream(), it, body.contentLength()) } }
            .onFailure { part.delete() }.getOrThrow()
        return part
    }
}
