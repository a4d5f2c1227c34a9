/*
 * Runs a judge's five-second top-pause clock: it claims a judge right from an invitation link,
 * polls the server for clock snapshots and sends clock commands. While the screen is started,
 * `tick` runs every 100 ms; it redraws the screen and, when idle, fetches `me`. Buttons lead
 * through `act`, `queue` and `sendPending` into `execute`, and the invitation goes through
 * `confirmInvite`, `claimTarget` and `execute`. Only one request runs at a time, tracked by
 * `call`, `operation` and `epoch`, and preferences carry the pending invitation, its proof and any
 * unconfirmed command across restarts.
 */
package fi.galrenex.declaration

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

class SvryJudgeActivity : AppCompatActivity() {
    /**
     * Stored keys are token, backend, pin, competition_id, device_id, pending_link, pending_proof,
     * pending_command and last_expiration; the forget button clears them all at once.
     */
    private val prefs by lazy { getSharedPreferences("svry_judge", MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var timer: TextView; private lateinit var title: TextView; private lateinit var status: TextView
    private lateinit var link: EditText; private lateinit var start: Button; private lateinit var resume: Button
    private lateinit var reset: Button; private lateinit var retry: Button; private lateinit var claim: Button
    /**
     * `call` is the single in-flight request, and `operation` is the last path segment of its URL
     * ("me", "claim" or "clock"), or empty when idle; a running "me" poll may be cancelled by user
     * actions, other operations may not.
     */
    private var snapshot: SvryJudgeSnapshot? = null; private var call: Call? = null; private var operation = ""
    /**
     * `epoch` rises on every cancel so late callbacks can tell they are stale; `nextPoll` is an
     * elapsedRealtime deadline, where 0 means poll on the next tick; `foreground` is true between
     * onStart and onStop.
     */
    private var epoch = 0; private var nextPoll = 0L; private var foreground = false
    /**
     * Shown as the first status line until a successful snapshot clears it to empty.
     */
    private var notice = "Sihteerin tai yllapidon erillinen tuomarikutsu vaaditaan."

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keep the screen on and block screenshots while the clock is shown.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SECURE,
        )
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 32, 24, 32) }
        setContentView(ScrollView(this).apply { addView(root) })
        EdgeToEdgeInsets.apply(this)
        fun label(text: String, size: Float) = TextView(this).apply { this.text = text; textSize = size }.also(root::addView)
        // Both helpers append to root as they are called, so the order of the calls below is the
        // on-screen order.
        fun button(text: String, click: () -> Unit) = Button(this).apply { this.text = text; minHeight = 64; root.addView(this); setOnClickListener { click() } }
        title = label("SVRY / tuomarin ylataukello", 24f)
        label("Vain 5 sekunnin ylatauko. Aloita, kun tanko jaa ylaasentoon. Ei automaattista tuomiota tai toistojen poistoa.", 17f)
        timer = label("5", 84f).apply { gravity = Gravity.CENTER; contentDescription = "Ylatauko 5 sekuntia" }
        status = label("Sihteerin tai yllapidon erillinen kutsu vaaditaan.", 18f)
        start = button("Ylatauko alkaa / 5 s") { act("top_pause_start") }
        resume = button("Toistot jatkuvat / valmiiksi") { act("top_pause_resume") }
        reset = button("Tuomarin korjaus / nollaa") { act("top_pause_reset") }
        retry = button("Tarkista epavarma komento / laheta sama uudelleen") { sendPending() }
        link = EditText(this).apply { hint = "Sihteerin galrenex://svry-judge -kutsu"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setSingleLine() }.also(root::addView)
        claim = button("Liita erillisella tuomarikutsulla") { confirmInvite() }
        // Removes only the local pending invitation, with a synchronous commit; resetting nextPoll
        // lets the next tick poll at once if a token already exists.
        button("Peruuta keskenerainen kutsu") { cancelCall(); prefs.edit().remove("pending_link").remove("pending_proof").commit(); link.setText(""); notice = "Kutsu peruttu vain talta puhelimelta."; nextPoll = 0L }
        button("Unohda tuomariyhteys talta puhelimelta") {
            AlertDialog.Builder(this).setMessage("Paikallinen tuomariyhteys poistetaan. Sihteeri voi perua palvelimen oikeuden. Kilpailija/huoltajaparitus ei muutu.")
                .setNegativeButton("Peruuta", null).setPositiveButton("Unohda") { _, _ ->
                    cancelCall(); prefs.edit().clear().commit(); snapshot = null; link.setText(""); notice = "Tuomariyhteys poistettu."
                }.show()
        }
        // A deep link fills the field; otherwise an unfinished invitation is restored so it can be
        // confirmed again with its saved proof.
        intent.dataString?.let(link::setText)
        if (link.text.isEmpty()) link.setText(prefs.getString("pending_link", ""))
    }

    override fun onNewIntent(intent: Intent) {
        // Drops the old snapshot and any request so no clock stays controllable while the new
        // invitation awaits confirmation; the stored token is kept.
        super.onNewIntent(intent); setIntent(intent); cancelCall(); snapshot = null
        link.setText(intent.dataString.orEmpty()); notice = "Tarkista uusi sihteerin kutsu ja vahvista liitos."
    }

    override fun onStart() {
        super.onStart(); foreground = true
        stopService(Intent(this, RelayListenerService::class.java))
        // nextPoll is reset to 0 so the first tick after returning polls immediately.
        stopService(Intent(this, OverlayService::class.java)); nextPoll = 0L; handler.post(tick)
    }

    /**
     * Removing all callbacks stops tick, and cancelCall bumps epoch so any response arriving later
     * is ignored.
     */
    override fun onStop() { foreground = false; cancelCall(); handler.removeCallbacksAndMessages(null); super.onStop() }

    private val tick = object : Runnable {
        override fun run() {
            if (!foreground) return
            render()
            val now = SystemClock.elapsedRealtime()
            // Polls only when no request is running, the deadline has passed, a token exists and
            // no invitation is pending.
            if (call == null && now >= nextPoll && token().isNotEmpty() && pendingTarget() == null) load()
            // Reposts itself, so the countdown is redrawn about ten times a second.
            handler.postDelayed(this, 100)
        }
    }

    private fun cancelCall() { epoch++; call?.cancel(); call = null; operation = "" }

    private fun token() = prefs.getString("token", "").orEmpty()
    private fun pendingTarget() = prefs.getString("pending_link", null)

    /**
     * Built from the stored backend and pin with an empty middle argument; callers wrap it in
     * runCatching, so bad stored values become a failure notice.
     */
    private fun connection(): JoinConnection {
        val backend = prefs.getString("backend", "").orEmpty()
        val pin = prefs.getString("pin", "").orEmpty()
        return JoinProtocol.connection(backend, "", pin)
    }

    private fun confirmInvite() {
        val value = link.text.toString()
        // An unparsable link only sets the notice; nothing is stored or sent.
        val target = runCatching { SvryJudgeProtocol.target(value) }.getOrElse {
            notice = "Virheellinen kutsu. Vaaditaan sihteerin HTTPS-palvelimen tuomarikutsu."; return
        }
        AlertDialog.Builder(this).setTitle("Liita SVRY-tuomarikello?")
            .setMessage("Palvelin: ${target.connection.backend}\nErillinen, rajattu kellooikeus. Kilpailija/huoltajaparitus ei muutu. Varmista palvelin sihteerilta.")
            .setNegativeButton("Peruuta", null).setPositiveButton("Liita") { _, _ ->
                cancelCall(); snapshot = null
                // Re-confirming the same pending link reuses its stored proof, so repeated claims
                // of one invitation send the same proof; any other link gets a fresh proof.
                val retainedProof = if (pendingTarget() == value) prefs.getString("pending_proof", "").orEmpty() else SvryJudgeProtocol.proof()
                // Link and proof are committed before sending, and a failed commit aborts so no
                // claim is sent without its proof on disk.
                if (!prefs.edit().putString("pending_link", value).putString("pending_proof", retainedProof).commit()) {
                    notice = "Kutsua ei voitu tallentaa. Ei lahetetty."; return@setPositiveButton
                }
                claimTarget(target, retainedProof)
            }.show()
    }

    private fun claimTarget(target: SvryJudgeTarget, proof: String) {
        val api = SvryJudgeApi(target.connection)
        val request = api.request("claim", "", JSONObject()
            .put("invitation", target.invitation).put("proof", proof))
        // If parsing, token extraction or the commit fails, the check throws, and execute's
        // failure branch clears the snapshot and shows the pairing message.
        execute(api, request) { json, received, rtt ->
            val parsed = SvryJudgeProtocol.snapshot(json, received, rtt)
            check(
                prefs.edit().putString("token", SvryJudgeProtocol.token(json))
                    .putString("backend", target.connection.backend)
                    .putString("pin", target.connection.pin)
                    .putString("competition_id", parsed.competitionId).putString("device_id", parsed.deviceId)
                    .remove("pending_link").remove("pending_proof").remove("pending_command").commit(),
            )
            link.setText(""); snapshot = parsed; notice = "Tuomarin kellooikeus vahvistettu."
        }
    }

    /**
     * A failure while building the request retries no sooner than 5 seconds later, e.g. with an
     * unreadable stored backend.
     */
    private fun load() {
        runCatching {
            val api = SvryJudgeApi(connection()); execute(api, api.request("me", token())) { json, received, rtt -> accept(json, received, rtt) }
        }.onFailure { notice = "Yhteyden asetukset ovat virheelliset. Avaa uusi sihteerin kutsu."; nextPoll = SystemClock.elapsedRealtime() + 5_000 }
    }

    /**
     * The competition and device ids saved at claim time go into the snapshot parser along with
     * the response.
     */
    private fun accept(json: JSONObject, received: Long, rtt: Long) {
        snapshot = SvryJudgeProtocol.snapshot(json, received, rtt, prefs.getString("competition_id", "").orEmpty(), prefs.getString("device_id", "").orEmpty()); notice = ""
    }

    private fun act(action: String) {
        val value = snapshot ?: return
        val now = SystemClock.elapsedRealtime()
        // Refuses while a non-poll request runs, an invitation is pending, a command awaits
        // confirmation, or the snapshot is not fresh; a running poll is cancelled instead.
        if ((call != null && operation != "me") || pendingTarget() != null || prefs.contains("pending_command") || !value.fresh(now)) return
        if (operation == "me") cancelCall()
        // Reset always needs a written reason, and resume needs one only after the pause has
        // expired.
        if (action == "top_pause_reset" || (action == "top_pause_resume" && value.status(now) == "expired")) {
            val reason = EditText(this).apply { hint = "Tuomarin perustelu (pakollinen)"; maxLines = 3 }
            val dialog = AlertDialog.Builder(this).setTitle("Vahvista kellon korjaus")
                .setMessage("Kello palautetaan viiteen sekuntiin. Tulos ja toistot eivat muutu.").setView(reason)
                .setNegativeButton("Peruuta", null).setPositiveButton("Vahvista", null).create()
            // The positive button's click is replaced after showing so an invalid reason keeps the
            // dialog open instead of dismissing it.
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val text = reason.text
                    // A blank reason or one over 300 characters shows an error inline and sends
                    // nothing.
                    if (text.isNullOrBlank() || reason.length() > 300) {
                        reason.error = "Perustelu vaaditaan, enintaan 300 merkkia"
                        return@setOnClickListener
                    }
                    // Polls may replace the snapshot while the dialog is open; the command goes
                    // ahead only if the call id and generation still match, using the newer state.
                    val state = snapshot
                    if (state == null || state.callId != value.callId || state.generation != value.generation) {
                        notice = "Nostovuoro tai kello muuttui. Tarkista tilanne uudelleen."; dialog.dismiss(); return@setOnClickListener
                    }
                    queue(state, action, reason.text.toString()); dialog.dismiss()
                }
            }
            dialog.show()
        } else queue(value, action)
    }

    /**
     * The command is committed to preferences before sending, so if the response is lost or the
     * app dies, the retry button can resend exactly the same JSON.
     */
    private fun queue(value: SvryJudgeSnapshot, action: String, reason: String? = null) {
        runCatching {
            if (operation == "me") cancelCall()
            check(call == null && !prefs.contains("pending_command"))
            val command = value.command(action, SystemClock.elapsedRealtime(), reason)
            check(prefs.edit().putString("pending_command", command.toString()).commit())
            sendPending()
        }.onFailure { notice = "Tila vanheni tai perustelu puuttuu. Tarkista uusi tilanne." }
    }

    private fun sendPending() {
        if (operation == "me") cancelCall()
        if (call != null || pendingTarget() != null) return
        val raw = prefs.getString("pending_command", null) ?: return
        runCatching {
            val api = SvryJudgeApi(connection()); val request = api.request("clock", token(), JSONObject(raw))
            // The pending command is removed only after the reply has been accepted; if accept
            // throws, the command stays pending.
            execute(api, request, true) { json, received, rtt -> accept(json, received, rtt); check(prefs.edit().remove("pending_command").commit()) }
        }.onFailure { notice = "Komentoa ei voitu lahettaa. Tarkista yhteys." }
    }

    /**
     * Returns silently when a request is already running.
     */
    private fun execute(api: SvryJudgeApi, request: Request, command: Boolean = false, onSuccess: (JSONObject, Long, Long) -> Unit) {
        if (call != null) return
        val current = epoch; val started = SystemClock.elapsedRealtime(); operation = request.url.encodedPath.substringAfterLast('/')
        call = api.execute(request) { result -> handler.post {
            // Results from a stopped screen or an older epoch are dropped; cancelCall has already
            // cleared call for those.
            if (!foreground || current != epoch) return@post
            // Success schedules the next poll 800 ms later, and rtt is the elapsed time since the
            // request started.
            call = null; operation = ""; val now = SystemClock.elapsedRealtime(); nextPoll = now + 800
            result.fold({ response -> runCatching { onSuccess(response, now, now - started) }.onFailure { snapshot = null; notice = "Palvelimen oikeus tai nostovuoro ei vastaa paritusta. Ei kellohallintaa." } }, { error ->
                val code = (error as? JoinHttpException)?.status
                // For commands, these statuses discard the pending command, while other errors,
                // such as a timeout with no status, keep it, so the notice below calls the result
                // uncertain.
                if (command && code in setOf(400, 401, 403, 409, 415)) prefs.edit().remove("pending_command").commit()
                // These statuses also drop the snapshot, which disables every clock button.
                if (code == 401 || code == 403 || code == 409) snapshot = null
                notice = if (command && prefs.contains("pending_command")) "Komennon tulos epavarma. Tarkista lahettamalla SAMA komento uudelleen." else
                    "Ei vahvistettua yhteytta${code?.let { " (HTTP $it)" }.orEmpty()}. Paivita tai pyyda uusi kutsu."
                // After any failure the next poll waits 2 seconds.
                nextPoll = now + 2_000
            }); render() } }
    }

    private fun render() {
        val value = snapshot; val now = SystemClock.elapsedRealtime()
        // "unavailable" covers both a missing snapshot and a blank call id.
        val status = if (value?.callId?.isBlank() == false) value.status(now) else "unavailable"
        timer.text = if (status == "unavailable") "--" else value!!.display(now)
        timer.setTextColor(if (status == "expired") Color.rgb(180, 35, 35) else Color.rgb(25, 70, 60))
        timer.contentDescription = when (status) { "unavailable" -> "Ei vahvistettua aktiivista tuomarikelloa"; "expired" -> "Ylatauko paattynyt. Tuomari ratkaisee."; else -> "Ylatauko ${timer.text} sekuntia" }
        title.text = value?.let { "${it.competitionName}\n${it.athleteName.ifBlank { "Ei aktiivista nostovuoroa" }}" } ?: "SVRY / tuomarin ylataukello"
        this.status.text = listOfNotNull(
            notice.ifBlank { null },
            "AIKA PAATTYNYT. Tuomari ratkaisee; ei automaattista tuomiota.".takeIf { status == "expired" },
            "Yhteys vanhentunut. Kello on vain viimeisen palvelintiedon naytto; hallinta estetty.".takeIf { value != null && !value.fresh(now) },
            "Edellisen komennon tulos tarkistettava.".takeIf { prefs.contains("pending_command") },
        ).joinToString("\n")
        // Controls are on only while started, with no request other than a poll running, no
        // pending invitation or command, and a fresh snapshot with a call id.
        val online = foreground && (call == null || operation == "me") && pendingTarget() == null && !prefs.contains("pending_command") && value?.fresh(now) == true && value.callId.isNotEmpty()
        // Start additionally needs status "ready" and the command listed by the server.
        start.isEnabled = online && status == "ready" && "top_pause_start" in value!!.commands
        resume.isEnabled = online && "top_pause_resume" in value!!.commands
        reset.isEnabled = online && "top_pause_reset" in value!!.commands
        retry.visibility = if (prefs.contains("pending_command")) View.VISIBLE else View.GONE
        // Retry stays usable during a poll, since sendPending cancels it first.
        retry.isEnabled = (call == null || operation == "me") && pendingTarget() == null && token().isNotEmpty()
        claim.isEnabled = call == null
        // The expiration key is stored, so render, which runs every 100 ms, vibrates and announces
        // once per expiration, even after the screen is reopened.
        if (value?.callId?.isBlank() == false && status == "expired" && prefs.getString("last_expiration", "") != value.expirationKey()) {
            prefs.edit().putString("last_expiration", value.expirationKey()).apply()
            val vibrator = ContextCompat.getSystemService(this, Vibrator::class.java)
            // VibrationEffect exists from API 26; older devices use the deprecated duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator?.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vibrator?.vibrate(350)
            timer.announceForAccessibility("Ylatauko paattynyt. Tuomari ratkaisee.")
        }
    }

}
