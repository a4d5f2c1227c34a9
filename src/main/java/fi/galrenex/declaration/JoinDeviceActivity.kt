/*
 * Walks the phone through joining a competition. A link or a saved server leads to an event
 * lookup, then to a stored join request with a code the official scans, and finally to the phone's
 * own confirmation of the roles the server grants. The join in progress is mirrored in
 * `JoinStore`, so it survives restarts and is resumed by `drive()`, which picks the next network
 * step from `PendingJoin.nextAction()`. Only one request runs at a time; the `call` and
 * `generation` fields let late responses from a stopped or replaced session be dropped. `render()`
 * rebuilds the whole screen after each state change.
 */
package fi.galrenex.declaration

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject

class JoinDeviceActivity : AppCompatActivity() {
    private lateinit var preferences: AppPreferences
    private lateinit var store: JoinStore
    private lateinit var panel: LinearLayout
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Counter raised on stop and on each new link; `send` captures it and discards any response
     * whose captured value no longer matches.
     */
    private var generation = 0
    /**
     * True only between `onStart` and `onStop`; `loadEvent`, `drive`, `schedulePoll` and response
     * handling do nothing while it is false.
     */
    private var started = false
    /**
     * Non-null while a request is in flight; it blocks new requests and button actions, and is
     * cleared on stop, on a new link, or when the response reaches the main thread.
     */
    private var call: Call? = null
    /**
     * In-memory copy of the stored join; `save` writes the store first so this field only changes
     * after a successful write.
     */
    private var pending: PendingJoin? = null
    private var event: JoinEvent? = null
    /**
     * Link target parsed before the activity started, held until `onStart` loads it once.
     */
    private var incoming: JoinTarget? = null
    /**
     * Set when the stored join cannot be read; it stops `drive` and new links until the user
     * deletes the local request.
     */
    private var storageFailed = false

    /**
     * Reposted by `schedulePoll` and removed in `drive` and `onStop`, so at most one delayed poll
     * is queued.
     */
    private val poll = Runnable { drive() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen shows join codes and personal details, and `FLAG_SECURE` keeps them out of
        // screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        preferences = AppPreferences(this)
        store = JoinStore(this)
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        val scroll = ScrollView(this).apply { addView(panel) }
        setContentView(scroll)
        EdgeToEdgeInsets.apply(this)
        try {
            // A throw here, or while parsing the restored event or the link, drops into the catch
            // below.
            pending = store.load()
            // Event JSON written by `onSaveInstanceState`; only the looked-up event is kept this
            // way, because the pending join is reloaded from the store.
            event = savedInstanceState?.getString("event")
                ?.let { JoinProtocol.event(JSONObject(it)) }
            // A stored join takes precedence, and the link is ignored until that join is cancelled
            // or finished. An event restored after recreation stays, so the link doesn't replace it.
            if (pending == null && event == null && intent.action == Intent.ACTION_VIEW) {
                incoming = JoinProtocol.target(intent.dataString.orEmpty())
            }
            render()
            // A link arrived while a join is stored, so the link was ignored above and the user is
            // told why.
            if (pending != null && intent.data != null) {
                status.text =
                    "Jatketaan keskeneraista liittymista. Peruuta se ennen uuden kilpailun valintaa."
            }
        } catch (_: Exception) {
            // Loading the store again tells the two failures apart: if it throws again, storage is
            // the cause and the delete button is shown; if it succeeds, the exception came from
            // the event or the link.
            storageFailed = runCatching { store.load() }.isFailure
            render()
            status.text = if (storageFailed)
                "Tallennettua liittymista ei voi avata. Nykyinen paritus on ennallaan."
            else
                "Virheellinen tapahtumalinkki. Kayta kilpailun galrenex://join-linkkia tai HTTPS-osoitetta."
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so a rotation keeps the event the user is reviewing without another lookup.
        event?.let { outState.putString("event", it.json().toString()) }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Same precedence as in `onCreate`: a stored or unreadable join blocks any new link.
        if (pending != null || storageFailed) {
            status.text =
                "Jatketaan keskeneraista liittymista. Peruuta se ennen uuden kilpailun valintaa."
            return
        }
        if (intent.action != Intent.ACTION_VIEW) return
        // Invalidates the previous lookup so its late response cannot overwrite the event chosen
        // by this link.
        generation++
        call?.cancel()
        call = null
        event = null
        render()
        try {
            val targetFromIntent = JoinProtocol.target(intent.dataString.orEmpty())
            // When stopped, the target waits in `incoming`, because `loadEvent` returns at once
            // while `started` is false.
            if (started) loadEvent(targetFromIntent) else incoming = targetFromIntent
        } catch (_: Exception) {
            status.text = "Virheellinen tai turvaton tapahtumalinkki."
        }
    }

    override fun onStart() {
        super.onStart()
        started = true
        // A stored join resumes its network step; otherwise a parked link is taken once and
        // cleared before loading.
        if (pending != null) drive() else incoming?.let {
            incoming = null
            loadEvent(it)
        }
    }

    override fun onStop() {
        started = false
        // Raising the generation and cancelling the call means any response that still arrives is
        // ignored by `send`.
        generation++
        call?.cancel()
        call = null
        // Clears both the queued poll and any response callbacks already posted by `send`.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    /**
     * Converts dp to pixels, truncating; at density 2.0, 20 dp gives 40 px, and at 1.5, 7 dp gives
     * 10 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Returns the view as well as adding it, so `render` can keep the status line and callers can
     * restyle a label.
     */
    private fun label(value: String, size: Float = 17f) = TextView(this).apply {
        text = value
        textSize = size
        setPadding(0, dp(8), 0, dp(8))
    }.also(panel::addView)

    // Clicks are ignored while a request is in flight.
    private fun button(value: String, action: () -> Unit) {
        val button = Button(this).apply { text = value }
        panel.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        button.setOnClickListener { if (call == null) action() }
    }

    /**
     * Rebuilds the screen from nothing and recreates `status`, so any text set before a call to
     * `render` is lost; callers set status messages after it. Precedence is unreadable storage,
     * then stored join, then looked-up event, then link entry.
     */
    private fun render() {
        panel.removeAllViews()
        label("Liitä laite kilpailujärjestelmään", 26f)
        status = label("")
        if (storageFailed) {
            button("Poista vioittunut keskenerainen pyynto") {
                AlertDialog.Builder(this)
                    .setTitle("Poistetaanko paikallinen pyynto?")
                    .setMessage("Palvelimen pyynto vanhenee itsestaan. Nykyinen paritus ei muutu.")
                    .setNegativeButton("Takaisin", null)
                    .setPositiveButton("Poista") { _, _ ->
                        if (runCatching { store.clear() }.isSuccess) {
                            storageFailed = false
                            render()
                        }
                    }
                    .show()
            }
            return
        }
        val current = pending
        if (current != null) {
            renderPending(current)
            return
        }
        val selected = event
        if (selected != null) {
            showEvent(selected)
            label(
                "Tarkista palvelin, kilpailu ja laji ennen liittymista. Sihteerin ehdotus " +
                    "vahvistetaan viela erikseen tassa puhelimessa."
            )
            val actor = EditText(this).apply {
                hint = "Puhelimen kayttajan oma nimi"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                filters = arrayOf(InputFilter.LengthFilter(120))
                maxLines = 1
                id = View.generateViewId()
            }.also(panel::addView)
            // Position 0 is athlete and 1 is coach; the submit handler maps the position back
            // using this same order.
            val kind = Spinner(this).apply {
                adapter = ArrayAdapter(
                    this@JoinDeviceActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf(JoinProtocol.actorLabel("athlete"), JoinProtocol.actorLabel("coach"))
                )
            }.also(panel::addView)
            // Numeric inputs allow four characters, for a birth year; text inputs allow 120.
            fun hintInput(hint: String, number: Boolean = false) = EditText(this).apply {
                this.hint = hint
                inputType = if (number) {
                    InputType.TYPE_CLASS_NUMBER
                } else {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                }
                filters = arrayOf(
                    InputFilter.LengthFilter(
                        if (number) {
                            4
                        } else {
                            120
                        }
                    )
                )
                maxLines = 1
                id = View.generateViewId()
            }.also(panel::addView)
            label("Urheilijaehdotus (valinnainen)", 21f)
            label(
                "Voit jattaa kaikki alla olevat tiedot tyhjiksi, esimerkiksi toimitsija-, " +
                    "kamera- tai kuuluttajatehtavassa. Jos annat ehdotuksen, tayta urheilijan " +
                    "nimi ja syntymavuosi. Huoltaja antaa edustamansa urheilijan tiedot; " +
                    "oma nimi ylla on aina puhelimen kayttajan nimi."
            )
            val athleteName = hintInput(
                "Urheilijan etu- ja sukunimi"
            )
            val birthYear = hintInput(
                "Urheilijan syntymavuosi",
                number = true
            )
            val club = hintInput("Urheilijan seura (valinnainen)")
            val hometown = hintInput("Urheilijan kotipaikka (valinnainen)")
            label(
                "Tiedot lahetetaan vain taman kilpailun paikalliseen liittymispyyntoon " +
                    "toimitsijan tarkistettavaksi. Viivakoodi sisaltaa vain satunnaisen " +
                    "16-numeroisen koodin, ei henkilotietoja. Tiedot eivat myonna rooleja " +
                    "tai parita laitetta automaattisesti."
            )
            button("Vahvista kilpailu ja luo liittymiskoodi") {
                try {
                    // Any exception from building the request or from writing it lands in the
                    // catch, which shows one combined message for input and storage problems.
                    save(
                        JoinProtocol.newPending(
                            selected,
                            "${Build.MANUFACTURER} ${Build.MODEL}",
                            actor.text.toString(),
                            if (kind.selectedItemPosition == 1) "coach" else "athlete",
                            JoinProtocol.optionalHint(
                                athleteName.text.toString(),
                                birthYear.text.toString(),
                                club.text.toString(),
                                hometown.text.toString()
                            )
                        )
                    )
                    // The join was just stored, so `drive` starts its first network step.
                    drive()
                } catch (_: Exception) {
                    status.text =
                        "Oma nimi on pakollinen. Jata urheilijaehdotus kokonaan tyhjaksi " +
                            "tai anna urheilijan nimi ja kelvollinen syntymavuosi " +
                            "(1900 - nykyinen vuosi). Tekstikentat enintaan 120 merkkia. " +
                            "Tarkista myos laitteen tallennustila."
                }
            }
            button("Valitse toinen tapahtumalinkki") {
                // Dropping the event returns `render` to the link entry view.
                event = null
                render()
            }
            return
        }
        label(
            "Skannaa kilpailun julkinen QR-koodi puhelimen kameralla ja avaa GALRENEX-linkki, tai liita " +
                "tapahtumalinkki alle. Asennuksen jalkeen avaa sama linkki uudelleen."
        )
        val url = EditText(this).apply {
            hint = "galrenex://join?... tai https://..."
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }.also(panel::addView)
        button("Avaa tapahtumalinkki") {
            try {
                loadEvent(JoinProtocol.target(url.text.toString()))
            } catch (_: Exception) {
                status.text = "Virheellinen tai turvaton tapahtumalinkki."
            }
        }
        if (preferences.hasKnownBackend()) button("Kayta tallennettua palvelinta") {
            try {
                // Builds a target from the saved server address and certificate hash; any
                // exception from `JoinProtocol.connection` shows the message below.
                loadEvent(
                    JoinTarget(
                        connection = JoinProtocol.connection(
                            preferences.backendBaseUrl, "",
                            preferences.certificateSha256
                        )
                    )
                )
            } catch (_: Exception) {
                status.text = "Tallennettu palvelin ei ole turvallinen liittymispalvelin. Avaa uusi QR-linkki."
            }
        }
    }

    private fun showEvent(value: JoinEvent) {
        label("Palvelin: ${value.target.connection.backend}\nLaji: ${value.target.sport}\nKonteksti: ${value.target.contextId}")
        label("${value.competition.name}\n${value.competition.date}", 21f)
        label(
            if (value.readOnly) "Vain luku: ei korotuslappuja, PL-toimintoja tai relay-overlayta."
            else "Companion-kilpailijatoiminnot"
        )
    }

    private fun renderPending(value: PendingJoin) {
        showEvent(value.event)
        label("${value.userName} / ${JoinProtocol.actorLabel(value.actorKind)}")
        value.athleteHint?.let { hint ->
            val club = if (hint.club.isEmpty()) "" else " / Seura: ${hint.club}"
            label(
                "Urheilijavihje (ei vahvistettu henkilollisyys): ${hint.name} / " +
                    "${hint.birthYear}$club${if (hint.hometown.isEmpty()) "" else " / Kotipaikka: ${hint.hometown}"}"
            )
        }
        // The barcode and code are shown only while the request still has work to do; once
        // `nextAction()` is NONE they are hidden.
        if (value.code.isNotEmpty() && value.nextAction() != JoinAction.NONE) {
            panel.addView(
                JoinBarcodeView(this, value.code),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(140))
            )
            label(value.code, 28f).apply {
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                setTextIsSelectable(true)
            }
            // Epoch seconds left, computed once per render; with `expiresAt` 300 s ahead it shows
            // 300, and a past expiry shows 0 because of the clamp.
            val remaining =
                (value.expiresAt - System.currentTimeMillis() / 1000L).coerceAtLeast(0L)
            label(
                "Voimassa asti: ${
                    DateFormat.getDateTimeInstance()
                        .format(Date(value.expiresAt * 1000L))
                }\nTaman nakyman avautuessa jaljella noin $remaining s. Nayta viivakoodi sihteerille."
            )
        }
        // Base message by server state; the two checks below may overwrite it, and a recorded
        // cancellation wins over a recorded confirmation.
        status.text = when (value.state) {
            "context_changed" -> "Kilpailukonteksti vaihtui (409). Avaa tapahtuma uudelleen."
            "expired" -> "Liittymispyynto vanheni (410). Luo uusi koodi."
            "creating" -> "Luodaan liittymispyyntoa..."
            "waiting" -> "Odotetaan sihteerin ehdotusta. Nykyinen paritus on ennallaan."
            "approved" -> "Tarkista alla olevat palvelimen myontamat roolit ja henkilokytkennat ennen vahvistusta."
            "complete" -> "Palvelin ilmoittaa valmiista pyynnosta. Ilman tallennettua puhelinvahvistusta tunnusta ei oteta kayttoon."
            else -> "Liittyminen hylatty tai peruttu. Nykyinen paritus on ennallaan."
        }
        if (value.nextAction() == JoinAction.CONFIRM) {
            status.text = "Vahvistus tallennettu. Yhteyskatkon jalkeen sama vahvistus yritetaan uudelleen."
        }
        if (value.cancelRequested) {
            status.text = "Peruutus tallennettu. Odotetaan palvelimen kuittausta."
        }
        // Approval details appear only for an approved or complete request that is neither
        // cancelled nor already confirmed here; `requireNotNull` expects the approval to be set in
        // these states.
        if ((value.state == "approved" || value.state == "complete") &&
            !value.cancelRequested &&
            value.confirmedApprovalId.isEmpty()
        ) {
            val approval = requireNotNull(value.approval)
            val subject = if (approval.subjectId.isBlank() && approval.subjectName.isBlank())
                "Ei ensisijaista henkilokytkentaa" else
                "Henkilokytkenta: ${approval.subjectName}\nTunnus: ${approval.subjectId}"
            label(
                "$subject\nRooli: ${JoinProtocol.actorLabel(approval.actorKind)}\nKilpailu: ${approval.competition.name}\n" +
                    "${approval.competition.date}\nLaji: ${approval.sport}\nVain luku: ${if (approval.readOnly) "kylla" else "ei"}",
                20f
            )
            label(approval.device.summary(), 19f)
            val replacementNotice = approval.replacementWarning(value.state == "complete")
            replacementNotice?.let { label(it) }
            button("Vahvista roolit ja henkilokytkennat") {
                // Reads `pending` again at click time and requires the same approval that was
                // shown, so an approval that a poll replaced after rendering is not confirmed. The
                // stored confirmation records a hash of the current device token, which
                // `pauseForChangedBinding` checks later.
                val submit: () -> Unit = {
                val outcome = runCatching {
                    val current = requireNotNull(pending)
                    require(current.approval == approval) { "Hyvaksynta muuttui" }
                    save(current.confirm(JoinProtocol.tokenHash(preferences.deviceToken)))
                    drive()
                }
                    if (outcome.isFailure) status.text =
                        "Vahvistusta ei voitu tallentaa. Nykyinen paritus on ennallaan."
                }
                // A non-empty token means this phone is already paired, so the user must agree to
                // the replacement before confirming.
                if (preferences.deviceToken.isNotEmpty()) {
                    val personName = approval.subjectName.ifBlank { "Ei henkilokytkentaa" }
                    AlertDialog.Builder(this)
                        .setTitle("Korvataanko taman puhelimen paritus?")
                        .setMessage(
                            "Nykyinen: ${preferences.subjectName}\n" +
                                "Uusi: $personName\n" +
                                "Taman puhelimen tiedot korvataan vasta onnistuneen vahvistuksen jalkeen.\n\n" +
                                approval.device.summary() +
                                replacementNotice?.let { "\n\n$it" }.orEmpty()
                        )
                        .setNegativeButton("Takaisin", null)
                        .setPositiveButton("Vahvista ja korvaa") { _, _ -> submit() }
                        .show()
                } else {
                    submit()
                }
            }
            button("Hylkaa ehdotus ja peruuta liittyminen") { cancelPending() }
        }
        // No further action: the only step left is clearing the store to begin again.
        if (value.nextAction() == JoinAction.NONE) {
            button("Aloita uusi liittyminen") {
                if (runCatching {
                        store.clear()
                        pending = null
                        event = null
                        render()
                    }.isFailure
                ) status.text = "Pyyntoa ei voitu poistaa."
            }
        } else {
            // Retries the current step; `drive` ignores the click while a request runs or while
            // stopped.
            button("Yrita yhteytta uudelleen") { drive() }
            if (value.confirmedApprovalId.isEmpty() && !value.cancelRequested) {
                button("Peruuta liittyminen") { cancelPending() }
            }
        }
    }

    /**
     * The store is written before the field and the screen, so if the write throws, memory and UI
     * keep the previous state.
     */
    private fun save(value: PendingJoin) {
        store.save(value)
        pending = value
        render()
    }

    private fun cancelPending() {
        val current = pending ?: return
        runCatching {
            // The cancel flag is stored before any request, so a failed or interrupted
            // cancellation is retried by later `drive` calls.
            save(current.copy(cancelRequested = true))
            drive()
        }.onFailure { status.text = "Peruutusta ei voitu tallentaa. Yrita uudelleen." }
    }

    private fun loadEvent(target: JoinTarget) {
        // Lookups are skipped while stopped or while another request is running, with no message.
        if (!started || call != null) return
        status.text = "Tarkistetaan tapahtuma: ${target.connection.backend}\n${target.contextId} ${target.sport}"
        val api = JoinApi(target.connection)
        send(api, api.request("/api/companion/join/event", contextId = target.contextId)) {
            // The response is combined with the target it was requested for.
            event = JoinProtocol.event(it, target)
            render()
        }
    }

    private fun drive() {
        // Removing the queued poll first stops a second poll from firing next to the request
        // started here.
        if (!started || call != null || storageFailed) return
        handler.removeCallbacks(poll)
        val snapshot = pending
        // Before any request, a confirmation made against a pairing that has since changed sends
        // the user back to the approval step.
        if (snapshot != null && pauseForChangedBinding(snapshot)) return
        val current = snapshot ?: return
        val api = JoinApi(current.event.target.connection)
        val base = "/api/companion/join/requests/${current.requestId}"
        when (current.nextAction()) {
            JoinAction.CREATE -> {
                // The `creating` state and `createAttempted` are stored before the POST, so after
                // an interruption `send` can tell that a create may already have reached the
                // server.
                val creating = current.copy(
                    state = "creating",
                    createAttempted = true
                )
                try {
                    save(creating)
                } catch (_: Exception) {
                    status.text = "Pyyntoa ei voitu tallentaa turvallisesti."
                    return
                }
                send(api, api.request("/api/companion/join/requests", "POST", creating.createBody())) {
                    save(JoinProtocol.status(it, creating, created = true))
                    schedulePoll()
                }
            }
            JoinAction.POLL -> send(api, api.request(base, proof = current.proof)) {
                // The store and field are updated directly instead of through `save`, so an
                // unchanged poll result does not rebuild the screen; a store failure is caught in
                // `send`.
                val updated = JoinProtocol.status(it, current)
                store.save(updated)
                pending = updated
                if (updated != current) render()
                schedulePoll()
            }
            JoinAction.CONFIRM -> send(
                api,
                api.request(
                    "$base/confirm", "POST",
                    JSONObject()
                        .put("approval_id", current.confirmedApprovalId)
                        .put("confirm", true),
                    current.proof
                )
            ) {
                val receipt = JoinProtocol.receipt(it, current)
                // If the server's token differs from the current pairing and that pairing changed
                // after confirming, nothing is applied and the user must confirm again.
                if (preferences.deviceToken != receipt.token &&
                    pauseForChangedBinding(current)
                ) return@send
                // Order: apply the new pairing, stop both services, drop the local request,
                // restart the relay listener only for a non-read-only join, then open the matching
                // screen in a fresh task.
                preferences.completeJoin(receipt)
                stopService(Intent(this, RelayListenerService::class.java))
                stopService(Intent(this, OverlayService::class.java))
                store.clear()
                pending = null
                if (!receipt.readOnly) {
                    RelayListenerService.start(this)
                }
                startActivity(
                    Intent(
                        this,
                        if (receipt.readOnly) {
                            JoinedReadOnlyActivity::class.java
                        } else {
                            MainActivity::class.java
                        }
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
            JoinAction.CANCEL -> send(api, api.request("$base/cancel", "POST", JSONObject(), current.proof)) {
                // The server accepted the cancellation, so the join is stored as finished and the
                // flag is cleared.
                save(current.copy(state = "cancelled", cancelRequested = false))
            }
            JoinAction.NONE -> Unit
        }
    }

    // Returns the request to the approval step when this phone's pairing no longer
    // matches the one the stored confirmation was made against.
    private fun pauseForChangedBinding(current: PendingJoin): Boolean {
        // Returns false when the stored confirmation still matches the hash of the current device
        // token. If the save below fails, the method still returns true, so no request is sent.
        if (!current.needsBindingConfirmation(
                JoinProtocol.tokenHash(preferences.deviceToken)
            )
        ) return false
        runCatching {
            save(current.copy(state = "approved", confirmedApprovalId = ""))
        }
        status.text =
            "Puhelimen paritus muuttui odottaessa. Tarkista ja vahvista korvaus uudelleen."
        return true
    }

    private fun schedulePoll(delay: Long = 2_500L) {
        // A null `pending` also passes this check, since null differs from NONE.
        if (started && pending?.nextAction() != JoinAction.NONE) {
            handler.postDelayed(poll, delay)
        }
    }

    // Responses from a stopped session or an older generation are dropped.
    private fun send(api: JoinApi, request: Request, accept: (JSONObject) -> Unit) {
        // Generation at send time; the callback compares it against the current value.
        val session = generation
        call = api.execute(request) { result ->
            handler.post {
                if (!started || generation != session) return@post
                call = null
                result.onSuccess { response ->
                    try {
                        accept(response)
                    } catch (_: Exception) {
                        status.text =
                            "Palvelimen vastaus tai tallennus epaonnistui. Paritusta ei vaihdeta ilman kelvollista vahvistusta. Yrita uudelleen."
                    }
                }.onFailure {
                    // Null when the failure was not an HTTP response, such as a network error.
                    val httpStatus = (it as? JoinHttpException)?.status
                    val createPost =
                        request.method == "POST" &&
                            request.url.encodedPath == "/api/companion/join/requests"
                    val creatingAttempted =
                        pending?.state == "creating" &&
                            pending?.createAttempted == true
                    // A cancel the server rejects can end locally when
                    // `canFinishUncreatedCancellation` accepts the status code.
                    if (request.url.encodedPath.endsWith("/cancel") &&
                        pending?.canFinishUncreatedCancellation(httpStatus) == true
                    ) {
                        val finished = runCatching {
                            save(pending!!.copy(state = "cancelled", cancelRequested = false))
                        }
                        if (finished.isSuccess) status.text =
                            "Palvelimelta ei loytynyt peruttavaa pyyntoa. Paikallinen liittyminen peruttiin."
                        if (finished.isFailure) status.text =
                            "Peruutusta ei voitu tallentaa. Yrita uudelleen."
                        return@post
                    }
                    // A create answered with 410 is followed by polling the request state.
                    if (createPost && httpStatus == 410) {
                        status.text = "Tarkistetaan aiemmin lahetetyn pyynnon tila..."
                        schedulePoll()
                        return@post
                    }
                    // The server doesn't know the request being created, so it may be created again.
                    if (creatingAttempted && request.method == "GET" &&
                        httpStatus in setOf(401, 404)
                    ) {
                        if (runCatching {
                                save(pending!!.copy(createAttempted = false))
                                schedulePoll()
                            }.isFailure
                        ) status.text = "Pyyntoa ei voitu tallentaa."
                        return@post
                    }
                    // On any other request with a stored join, 409 marks it `context_changed` and
                    // 410 marks it `expired`, and no retry is scheduled.
                    if (httpStatus in setOf(409, 410) && pending != null) {
                        val outcome =
                            runCatching {
                                save(
                                    pending!!.copy(
                                        state = if (httpStatus == 410) "expired" else "context_changed"
                                    )
                                )
                            }
                        if (outcome.isFailure) status.text =
                            "Tilaa ei voitu tallentaa. Yrita uudelleen."
                        return@post
                    }
                    // Reached for failures without a stored join, such as an event lookup, or for
                    // other status codes.
                    status.text = when (httpStatus) {
                        409 -> "Kilpailukonteksti vaihtui. Avaa uusi tapahtumalinkki."
                        410 -> "Tapahtumalinkki vanheni. Avaa uusi QR-linkki."
                        null -> "Yhteys epaonnistui. Pyynto ja mahdollinen vahvistus sailyvat."
                        else -> "Yhteys epaonnistui (HTTP $httpStatus). Pyynto ja mahdollinen vahvistus sailyvat."
                    }
                    when {
                        // Network errors and 5xx responses retry after 2.5 s. For 429 the server's
                        // Retry-After is clamped to 5–300 s: 2 becomes 5000 ms, a missing value
                        // becomes 60000 ms, and 900 becomes 300000 ms. Other statuses wait for the
                        // user. The cast holds because `httpStatus` is non-null only for
                        // `JoinHttpException`.
                        httpStatus == null || httpStatus >= 500 ->
                            schedulePoll()
                        httpStatus == 429 -> schedulePoll(
                            ((it as JoinHttpException).retryAfterSeconds ?: 60)
                                .coerceIn(5, 300) * 1_000L
                        )
                    }
                }
            }
        }
    }
}
