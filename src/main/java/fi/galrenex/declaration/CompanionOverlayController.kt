/*
 * Drives one full-screen overlay described by an OverlayPayload. start fills the shared text views
 * from the payload, then picks one of five layouts by overlayKind and wires its buttons to one of
 * three things: a queued relay message through RelayListenerService, a direct HTTPS call to the
 * backend, or the onDismiss callback with a reason string. Result overlays close themselves after
 * a short delay, and time_expired overlays wait for the user. Every other kind runs a
 * CountDownTimer that beeps in its last ten seconds and dismisses with timeout at zero, unless a
 * relay submission is pending. start must run before any interaction, and dispose must run at
 * teardown to cancel the timer and the pending result dismissal and to release the tone generator.
 */
package fi.galrenex.declaration

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.core.view.isVisible
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * onDismiss receives a short reason string telling why the overlay closed, such as timeout,
 * dismissed, jury_closed or time_expiry_ followed by the chosen action.
 */
class CompanionOverlayController(
    private val rootView: View,
    private val payload: OverlayPayload,
    private val preferences: AppPreferences,
    private val onDismiss: (String) -> Unit,
) {
    /**
     * Views are looked up once, at construction, so rootView must already be inflated with all of
     * these ids before the controller is created.
     */
    private val countdownText = rootView.findViewById<TextView>(R.id.countdownText)
    private val titleText = rootView.findViewById<TextView>(R.id.overlayTitleText)
    private val subtitleText = rootView.findViewById<TextView>(R.id.overlaySubtitleText)
    private val athleteNameText = rootView.findViewById<TextView>(R.id.athleteNameText)
    private val metaText = rootView.findViewById<TextView>(R.id.metaText)
    private val messageText = rootView.findViewById<TextView>(R.id.messageText)
    private val primaryButton = rootView.findViewById<Button>(R.id.primaryButton)
    private val secondaryButton = rootView.findViewById<Button>(R.id.secondaryButton)
    private val tertiaryButton = rootView.findViewById<Button>(R.id.tertiaryButton)
    private val actionRow = rootView.findViewById<LinearLayout>(R.id.actionRow)
    private val reasonToggleButton = rootView.findViewById<Button>(R.id.reasonToggleButton)
    private val reasonContainer = rootView.findViewById<LinearLayout>(R.id.reasonContainer)
    private val juryContainer = rootView.findViewById<LinearLayout>(R.id.juryContainer)
    private val footerText = rootView.findViewById<TextView>(R.id.footerText)

    /**
     * One ToneGenerator on the alarm stream at maximum volume plays every beep and alert; dispose
     * releases it.
     */
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
    /**
     * Main-looper handler used only to schedule resultDismiss for result overlays.
     */
    private val resultHandler = Handler(Looper.getMainLooper())
    private var countDownTimer: CountDownTimer? = null
    /**
     * Reason text picked from payload.reasons, or null when none is chosen; it is sent with judge
     * decisions and shown on the toggle button.
     */
    private var selectedReason: String? = null
    /**
     * Guards the time-expiry HTTP call so repeated taps send one request. It is reset only on
     * failure, because success dismisses the overlay.
     */
    private var resolutionInFlight = false
    /**
     * True while a judge decision or reminder acknowledgement is queued. It blocks further relay
     * submissions and stops onFinish from dismissing with timeout.
     */
    private var relaySubmissionInFlight = false
    /**
     * Last second at which a countdown beep played, with -1 meaning none, so each of seconds 10 to
     * 1 beeps at most once even if onTick reports the same value twice.
     */
    private var lastAudibleSecond = -1L
    /**
     * Kept as one instance so that dispose can remove exactly this callback from resultHandler.
     */
    private val resultDismiss = Runnable { onDismiss("result_timeout") }

    /**
     * Shared texts are set first, and both dynamic containers are cleared so a repeated start does
     * not duplicate reason buttons or lights. The kind-specific setup then overrides visibility
     * and text set here, for example messageText for result and time_expired.
     */
    fun start() {
        titleText.text = payload.title ?: defaultTitle()
        subtitleText.text = buildSubtitle()
        athleteNameText.text = payload.athleteName.orEmpty()
        athleteNameText.isVisible = !payload.athleteName.isNullOrBlank()
        metaText.text = buildMeta()
        metaText.isVisible = metaText.text.isNotBlank()
        messageText.text = payload.message.orEmpty()
        messageText.isVisible = !payload.message.isNullOrBlank()
        footerText.text = buildFooter()
        footerText.isVisible = footerText.text.isNotBlank()

        reasonContainer.removeAllViews()
        juryContainer.removeAllViews()

        // Any overlayKind not listed, including null, falls through to the reminder layout.
        when (payload.overlayKind) {
            "result" -> setupResultUi()
            "judge" -> setupJudgeUi()
            "jury" -> setupJuryUi()
            "time_expired" -> setupTimeExpiredUi()
            else -> setupReminderUi()
        }

        // Result overlays skip the countdown and close after countdownSeconds clamped to 2..4
        // seconds: 10 gives 4000 ms, 3 gives 3000 ms and 1 gives 2000 ms.
        if (payload.overlayKind == "result") {
            countdownText.isVisible = false
            resultHandler.postDelayed(
                resultDismiss,
                payload.countdownSeconds.coerceIn(2L, 4L) * 1000L,
            )
            return
        }

        // time_expired has no timer; the overlay stays until a resolution succeeds or the user
        // closes it.
        if (payload.overlayKind == "time_expired") {
            countdownText.isVisible = false
            return
        }

        // The starting value is painted once before the timer starts, so the full value shows
        // without waiting for the first tick.
        updateCountdown(payload.countdownSeconds)
        startCountdown()
    }

    /**
     * Stops both timing paths and releases the tone generator; the controller is not meant to be
     * started again afterwards.
     */
    fun dispose() {
        countDownTimer?.cancel()
        countDownTimer = null
        resultHandler.removeCallbacks(resultDismiss)
        toneGenerator.release()
    }

    /**
     * This method is called after each relay queue attempt, and it is public so that outside code
     * can change the state too. With pending true, all four buttons are disabled and the countdown
     * is cancelled and replaced by "...", so the overlay no longer times out by itself. With
     * pending false, the buttons come back but the countdown is not restarted.
     */
    fun setRelaySubmissionState(
        pending: Boolean,
        message: String,
    ) {
        relaySubmissionInFlight = pending
        primaryButton.isEnabled = !pending
        secondaryButton.isEnabled = !pending
        tertiaryButton.isEnabled = !pending
        reasonToggleButton.isEnabled = !pending

        if (pending) {
            countDownTimer?.cancel()
            countDownTimer = null
            countdownText.text = "..."
        }

        // The message is always shown and replaces whatever payload.message put there in start.
        messageText.isVisible = true
        messageText.text = message
    }

    /**
     * Each of the three buttons submits a different decision code. The reason is read from
     * selectedReason at tap time, not captured here.
     */
    private fun setupJudgeUi() {
        primaryButton.text = "Hyväksy"
        secondaryButton.text = "Hylkää"
        tertiaryButton.text = "Ei nostoa"

        primaryButton.setOnClickListener { submitJudgeDecision("good") }
        secondaryButton.setOnClickListener { submitJudgeDecision("no_lift") }
        tertiaryButton.setOnClickListener { submitJudgeDecision("no_attempt") }

        // renderReasons leaves the list hidden; the toggle button below only shows or hides the
        // list that renderReasons built.
        renderReasons()
        reasonToggleButton.isVisible = payload.reasons.isNotEmpty()
        reasonToggleButton.text = selectedReason?.let { "Syy: $it" } ?: "Valitse syy"
        reasonToggleButton.setOnClickListener {
            reasonContainer.isVisible = !reasonContainer.isVisible
        }
    }

    /**
     * Hides the two decision buttons, so only the close button and the reason picker remain, and
     * adds one fixed notice text to juryContainer.
     */
    private fun setupJuryUi() {
        primaryButton.isVisible = false
        secondaryButton.isVisible = false
        tertiaryButton.text = "Sulje"
        tertiaryButton.setOnClickListener { onDismiss("jury_closed") }
        renderReasons()
        reasonToggleButton.isVisible = payload.reasons.isNotEmpty()
        reasonToggleButton.text = selectedReason?.let { "Syy: $it" } ?: "Valitse syy"
        reasonToggleButton.setOnClickListener {
            reasonContainer.isVisible = !reasonContainer.isVisible
        }
        juryContainer.isVisible = true
        juryContainer.addView(
            TextView(rootView.context).apply {
                text = "Vanha jury-overlay on poistumassa käytöstä. Avaa uusi jurypaneeli sovelluksesta."
                setTextColor(Color.WHITE)
                textSize = 20f
                setPadding(0, 16, 0, 16)
            },
        )
    }

    /**
     * Hides the actions, reasons and footer, and turns juryContainer into a horizontal row of
     * three lights, one per entry of payload.decisions in payload order.
     */
    private fun setupResultUi() {
        actionRow.isVisible = false
        reasonToggleButton.isVisible = false
        reasonContainer.isVisible = false
        footerText.isVisible = false
        messageText.isVisible = true
        messageText.text = if (payload.result == "good") "HYVÄKSYTTY" else "HYLÄTTY"
        messageText.textSize = 34f
        messageText.setTypeface(messageText.typeface, Typeface.BOLD)
        juryContainer.removeAllViews()
        juryContainer.orientation = LinearLayout.HORIZONTAL
        juryContainer.gravity = Gravity.CENTER
        juryContainer.isVisible = true

        // Always show three lights; missing decisions render as blanks.
        val decisions: MutableList<String?> = payload.decisions.take(3).toMutableList()
        // For example, decisions [good, no_lift] become [good, no_lift, null]; a fourth entry
        // would already have been dropped by take(3).
        while (decisions.size < 3) {
            decisions += null
        }

        decisions.forEach { decision ->
            juryContainer.addView(
                TextView(rootView.context).apply {
                    // The label, text color and background are each derived from the same decision
                    // code, so a null entry gives a dash on the blank surface.
                    text = resultLightLabel(decision)
                    gravity = Gravity.CENTER
                    textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(resultLightTextColor(decision))
                    background = resultLightBackground(decision)
                    setPadding(8, 8, 8, 8)
                },
                LinearLayout.LayoutParams(0, dp(180), 1f).apply {
                    // The zero width with weight 1 shares the row equally among the three lights.
                    // The height and side margins go through dp() so they scale with screen
                    // density.
                    val margin = dp(6)
                    marginStart = margin
                    marginEnd = margin
                },
            )
        }
    }

    /**
     * The primary button always confirms no lift. The started-in-time option is shown only when
     * the device role is judge_main or developer; otherwise the secondary button stays hidden and
     * keeps no listener.
     */
    private fun setupTimeExpiredUi() {
        reasonToggleButton.isVisible = false
        reasonContainer.isVisible = false
        juryContainer.isVisible = false
        messageText.isVisible = true
        // The payload message takes precedence over the built-in text.
        messageText.text = payload.message
            ?: "Aikaraja ei ratkaise nostoa automaattisesti. Vahvista havaintosi."
        messageText.textSize = 23f
        messageText.setTypeface(messageText.typeface, Typeface.BOLD)

        val canResolve = preferences.deviceRole == "judge_main" ||
            preferences.deviceRole == "developer"
        primaryButton.text = "Vahvista hylätyksi"
        primaryButton.setTextColor(Color.WHITE)
        primaryButton.setBackgroundResource(R.drawable.official_red_button)
        primaryButton.setOnClickListener { submitTimeExpiryResolution("confirm_no_lift") }
        secondaryButton.isVisible = canResolve
        if (canResolve) {
            secondaryButton.text = "Nosto alkoi ajoissa"
            secondaryButton.setOnClickListener { submitTimeExpiryResolution("started_in_time") }
        }
        tertiaryButton.text = "Sulje"
        tertiaryButton.setOnClickListener { onDismiss("time_expiry_closed") }
    }

    /**
     * Maps a decision code to the label of one light. Combined codes span two lines, and any
     * unlisted code or null gives a dash.
     */
    private fun resultLightLabel(decision: String?): String {
        return when (decision) {
            "good" -> "VALKOINEN"
            "red", "no_attempt", "no_lift" -> "PUNAINEN"
            "red+blue" -> "PUNAINEN\n+ SININEN"
            "red+yellow" -> "PUNAINEN\n+ KELTAINEN"
            else -> "-"
        }
    }

    /**
     * Black text for the two codes listed here, and white for every other code, including blanks.
     */
    private fun resultLightTextColor(decision: String?): Int {
        return when (decision) {
            "good", "red+yellow" -> Color.BLACK
            else -> Color.WHITE
        }
    }

    /**
     * Fill and border come from DecisionSurfaceDrawable, which receives the corner radius and
     * stroke width in pixels and a fill color for the blank case.
     */
    private fun resultLightBackground(decision: String?): Drawable {
        return DecisionSurfaceDrawable.forDecision(
            decision,
            radiusPx = dp(22),
            strokePx = dp(2),
            blankFill = "#FFF3DF".toColorInt(),
        )
    }

    /**
     * Truncates rather than rounds: at density 2.625, dp(22) is 57.75, which becomes 57 px.
     */
    private fun dp(value: Int): Int {
        return (value * rootView.resources.displayMetrics.density).toInt()
    }

    /**
     * Two buttons send an acknowledgement code through the relay; the middle button closes with
     * dismissed and sends nothing.
     */
    private fun setupReminderUi() {
        reasonToggleButton.isVisible = false
        reasonContainer.isVisible = false
        juryContainer.isVisible = false
        primaryButton.text = "Kuittaa"
        secondaryButton.text = "Sulje"
        tertiaryButton.text = "Tulossa"
        primaryButton.setOnClickListener { submitReminderAck("acknowledged") }
        secondaryButton.setOnClickListener { onDismiss("dismissed") }
        tertiaryButton.setOnClickListener { submitReminderAck("coming") }
    }

    /**
     * Rebuilds one button per reason and gives the selected one the primary background. It reruns
     * after each tap so the highlight follows the selection.
     */
    private fun renderReasons() {
        if (payload.reasons.isEmpty()) {
            reasonContainer.isVisible = false
            return
        }

        reasonContainer.removeAllViews()
        // Selection compares by text, so duplicate reason strings give buttons that highlight
        // together.
        payload.reasons.forEach { reason ->
            reasonContainer.addView(
                Button(rootView.context).apply {
                    text = reason
                    setBackgroundResource(
                        if (selectedReason == reason) {
                            R.drawable.overlay_action_button
                        } else {
                            R.drawable.overlay_action_button_secondary
                        },
                    )
                    setTextColor(Color.WHITE)
                    setOnClickListener {
                        // Tapping the already selected reason clears the selection.
                        selectedReason = if (selectedReason == reason) null else reason
                        renderReasons()
                        reasonToggleButton.text = selectedReason?.let { "Syy: $it" } ?: "Valitse syy"
                    }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    // This margin is in raw pixels, unlike the dp-converted sizes of the result
                    // lights.
                    topMargin = 10
                },
            )
        }
        // The list ends hidden even after a tap, so picking a reason collapses it; the toggle
        // button reopens it.
        reasonContainer.isVisible = false
    }

    /**
     * submitJson's Boolean only tells whether the message was queued. On success, pending stays
     * true and the overlay waits to be dismissed from outside. On failure, the buttons are
     * re-enabled so the judge can retry.
     */
    private fun submitJudgeDecision(decision: String) {
        if (relaySubmissionInFlight) {
            return
        }
        val accepted = RelayListenerService.submitJson(
            rootView.context,
            payload.toJudgeDecisionJson(
                deviceId = preferences.deviceId,
                decision = decision,
                reason = selectedReason,
            ),
        )
        setRelaySubmissionState(
            pending = accepted,
            message = if (accepted) {
                "Tuomio on jonossa. Näkymä sulkeutuu palvelimen vahvistuksesta."
            } else {
                "Tuomiota ei voitu jonottaa. Tarkista paritus ja yritä uudelleen."
            },
        )
    }

    private fun submitJuryDecision(
        memberIndex: Int,
        decision: String,
    ) {
        val accepted = RelayListenerService.submitJson(
            rootView.context,
            payload.toJuryDecisionJson(
                deviceId = preferences.deviceId,
                memberIndex = memberIndex,
                decision = decision,
                reason = selectedReason,
            ),
        )
        if (accepted) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
            return
        }
        messageText.isVisible = true
        messageText.text = "Juryn päätöstä ei voitu jonottaa. Tarkista paritus."
    }

    /**
     * Same pattern as submitJudgeDecision: queue, then lock the buttons, or report the failure and
     * leave them usable.
     */
    private fun submitReminderAck(acknowledgement: String) {
        if (relaySubmissionInFlight) {
            return
        }
        val accepted = RelayListenerService.submitJson(
            rootView.context,
            payload.toReminderAckJson(
                deviceId = preferences.deviceId,
                acknowledgement = acknowledgement,
            ),
        )
        setRelaySubmissionState(
            pending = accepted,
            message = if (accepted) {
                "Kuittaus on jonossa. Näkymä sulkeutuu palvelimen vahvistuksesta."
            } else {
                "Kuittausta ei voitu jonottaa. Tarkista paritus ja yritä uudelleen."
            },
        )
    }

    /**
     * Sends the action straight to the backend instead of the relay, with the device token as a
     * bearer token, through a client built for the stored certificate hash.
     */
    private fun submitTimeExpiryResolution(action: String) {
        if (resolutionInFlight) return
        val backendBaseUrl = preferences.backendBaseUrl
        // When configuration is missing, the buttons stay enabled and resolutionInFlight stays
        // false, so a later tap tries again.
        if (backendBaseUrl.isBlank() || preferences.deviceToken.isBlank()) {
            messageText.text = "Palvelinyhteys tai laitevaltuutus puuttuu."
            return
        }

        // Only the primary and secondary buttons are disabled; the close button stays usable while
        // the request runs.
        resolutionInFlight = true
        primaryButton.isEnabled = false
        secondaryButton.isEnabled = false
        messageText.text = "Tallennetaan vahvistusta..."

        // The payload's correlationId is sent as the id of the expiry being resolved.
        val requestBody = JSONObject()
            .put("expiry_id", payload.correlationId)
            .put("action", action)
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("$backendBaseUrl/api/companion/me/attempt-time-expiry")
            .header("Authorization", "Bearer ${preferences.deviceToken}")
            .post(requestBody)
            .build()

        // OkHttp runs these callbacks on a background thread, so every view change is posted back
        // to the UI thread through rootView.post.
        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    rootView.post {
                        resolutionInFlight = false
                        primaryButton.isEnabled = true
                        secondaryButton.isEnabled = true
                        messageText.text = "Vahvistus epäonnistui: ${error.message ?: "yhteysvirhe"}"
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after the body is read on the callback thread; the
                    // posted block only reads the parsed JSON and the status.
                    response.use {
                        // An empty or non-JSON body becomes null instead of throwing.
                        val body = try {
                            JSONObject(it.body?.string().orEmpty())
                        } catch (e: Throwable) {
                            null
                        }
                        rootView.post {
                            if (it.isSuccessful) {
                                // Success dismisses with the action appended, for example
                                // time_expiry_confirm_no_lift.
                                onDismiss("time_expiry_$action")
                            } else {
                                resolutionInFlight = false
                                primaryButton.isEnabled = true
                                secondaryButton.isEnabled = true
                                // Shows the server's error field when it is present and non-blank,
                                // and otherwise the HTTP status. A 403 with the body {} gets an
                                // empty optString result, so the status text is shown.
                                messageText.text = body?.optString("error")
                                    ?.ifBlank { "Vahvistus hylättiin (HTTP ${it.code})." }
                                    ?: "Vahvistus hylättiin (HTTP ${it.code})."
                            }
                        }
                    }
                }
            },
        )
    }

    /**
     * Runs from countdownSeconds down to zero with one tick per second, cancelling any earlier
     * timer first.
     */
    private fun startCountdown() {
        countDownTimer?.cancel()
        val totalMillis = payload.countdownSeconds * 1000L
        countDownTimer = object : CountDownTimer(totalMillis, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so the display never drops a second early: 14001 ms left shows 15, and
                // 14000 ms shows 14.
                updateCountdown((millisUntilFinished + 999L) / 1000L)
            }

            override fun onFinish() {
                countdownText.text = "00:00"
                countdownText.setTextColor(Color.parseColor("#FF4B4B"))
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500)
                // A queued relay submission stops the timeout dismissal, so the overlay keeps
                // waiting for the server's confirmation.
                if (!relaySubmissionInFlight) {
                    onDismiss("timeout")
                }
            }
        }.also { it.start() }
    }

    /**
     * At 15 seconds or less, the text takes the warning color and blinks by alternating alpha:
     * even seconds at full opacity, odd seconds at 0.45.
     */
    private fun updateCountdown(secondsLeft: Long) {
        countdownText.text = formatCountdown(secondsLeft)
        if (secondsLeft <= 15) {
            countdownText.setTextColor(Color.parseColor("#FF4B4B"))
            countdownText.alpha = if (secondsLeft % 2L == 0L) 1f else 0.45f
        } else {
            countdownText.setTextColor(Color.WHITE)
            countdownText.alpha = 1f
        }

        // Beeps once for each distinct second from 10 to 1. Zero stays silent here because
        // onFinish plays its own alert, and any value above 10 resets the guard.
        if (secondsLeft in 1L..10L && secondsLeft != lastAudibleSecond) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 140)
            lastAudibleSecond = secondsLeft
        } else if (secondsLeft > 10) {
            lastAudibleSecond = -1L
        }
    }

    private fun defaultTitle(): String {
        return when (payload.overlayKind) {
            "judge" -> "Tuomaripäätös"
            "jury" -> "Juryn ratkaisu"
            "result" -> "Tuomio"
            "time_expired" -> "Nostoaika päättyi"
            else -> "Muistutus"
        }
    }

    /**
     * Joins only the non-null, non-blank labels with a bullet; for example, a role and group
     * without a session give two parts.
     */
    private fun buildSubtitle(): String {
        return listOfNotNull(
            payload.roleLabel,
            payload.sessionLabel,
            payload.groupLabel,
        ).filter { it.isNotBlank() }.joinToString(" • ")
    }

    /**
     * The attempt part is skipped when null, and the weight part when null, zero or negative. For
     * example, a lift label, attempt 2 and 102.5 kg give three parts joined by a bar, with the
     * weight written 102,5 kg.
     */
    private fun buildMeta(): String {
        val attemptPart = payload.attemptNumber?.let { "yritys $it" }
        val weightPart = payload.weightKg?.takeIf { it > 0.0 }?.let { "${formatWeight(it)} kg" }
        return listOfNotNull(payload.liftLabel, attemptPart, weightPart).joinToString(" | ")
    }

    private fun buildFooter(): String {
        return when (payload.overlayKind) {
            "judge" -> "Valinnainen syy auttaa sihteeriä ja jurya tulkinnassa."
            "jury" -> "Juryn jokainen jäsen voi antaa päätöksen erikseen samalla laitteella."
            "result" -> ""
            "time_expired" -> "Tuomiota ei muodosteta ilman tuomarin vahvistusta."
            else -> "Kuittaus lähetetään toimitsijapöydälle."
        }
    }

    /**
     * Minutes are not capped: 75 seconds gives 01:15, and 3600 gives 60:00.
     */
    private fun formatCountdown(secondsLeft: Long): String {
        val minutes = secondsLeft / 60
        val seconds = secondsLeft % 60
        return String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    /**
     * Values within 0.001 of a whole number drop their decimals, others keep one decimal, and the
     * dot becomes a comma: 100.0 gives 100, 102.5 gives 102,5, and 102.26 gives 102,3.
     */
    private fun formatWeight(value: Double): String {
        val asText = if (kotlin.math.abs(value % 1.0) < 0.001) {
            value.toInt().toString()
        } else {
            String.format(Locale.US, "%.1f", value)
        }
        return asText.replace('.', ',')
    }
}
