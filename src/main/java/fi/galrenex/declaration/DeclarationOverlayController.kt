/*
 * Drives the attempt-declaration overlay. It fills the given views from an OverlayPayload, lets
 * the user step a weight up or down through AttemptRules, and runs a countdown that beeps near the
 * end and reports a timeout through onDismiss. Call start first: it wires the buttons and launches
 * the timer. setSubmissionState then freezes or releases the controls while the caller waits for
 * the server, and dispose stops the timer and frees the tone generator. The click handlers, timer
 * callbacks and render helpers share the current weight, the pending flag and the last beeped
 * second.
 */
package fi.galrenex.declaration

import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import java.util.Locale

/**
 * onSubmit receives the chosen weight in kilograms. onDismiss receives a reason: "dismissed" from
 * the button, or "timeout" when the countdown ends.
 */
internal class DeclarationOverlayController(
    rootView: View,
    private val payload: OverlayPayload,
    private val onSubmit: (Double) -> Unit,
    private val onDismiss: (String) -> Unit,
) {
    private val countdownText: TextView = rootView.findViewById(R.id.countdownText)
    private val athleteNameText: TextView = rootView.findViewById(R.id.athleteNameText)
    private val liftMetaText: TextView = rootView.findViewById(R.id.liftMetaText)
    private val previousWeightText: TextView = rootView.findViewById(R.id.previousWeightText)
    private val weightText: TextView = rootView.findViewById(R.id.weightText)
    private val stepText: TextView = rootView.findViewById(R.id.stepText)
    private val decreaseButton: TextView = rootView.findViewById(R.id.decreaseButton)
    private val increaseButton: TextView = rootView.findViewById(R.id.increaseButton)
    private val submitButton: TextView = rootView.findViewById(R.id.submitButton)
    private val dismissButton: TextView = rootView.findViewById(R.id.dismissButton)
    /**
     * Created with the controller and released only in dispose, so no tone can be played after
     * dispose.
     */
    private val toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
    /**
     * The previous attempt's weight is the floor. The starting weight and every decrease are
     * clamped to it.
     */
    private val minimumWeightKg = payload.previousWeightKg
    private var currentWeightKg = payload.suggestedWeightKg.coerceAtLeast(minimumWeightKg)
    private var countDownTimer: CountDownTimer? = null
    /**
     * The second for which a beep last played. -1 means none has played since the count was last
     * above 10 seconds.
     */
    private var lastAudibleSecond = -1L
    /**
     * While true, submit and dismiss clicks are ignored, even if a click arrives despite the
     * disabled state.
     */
    private var submissionPending = false

    fun start() {
        athleteNameText.text = payload.athleteName ?: "Kilpailija"
        // Joins only the parts that are present, so with neither a label nor an attempt number the
        // line is empty.
        liftMetaText.text = listOfNotNull(payload.liftLabel, payload.attemptNumber?.let { "yritys $it" }).joinToString(" | ")

        decreaseButton.setOnClickListener {
            // A step that would land below the previous weight leaves the value equal to it.
            // renderWeight then disables the decrease button.
            currentWeightKg = AttemptRules.adjustWeight(
                current = currentWeightKg,
                direction = -1,
                sport = payload.sport,
                normalStep = payload.stepKg,
                recordStep = payload.recordStepKg,
                isRecordAttempt = payload.isRecordAttempt,
            ).coerceAtLeast(minimumWeightKg)
            renderWeight()
        }
        increaseButton.setOnClickListener {
            currentWeightKg = AttemptRules.adjustWeight(
                current = currentWeightKg,
                direction = 1,
                sport = payload.sport,
                normalStep = payload.stepKg,
                recordStep = payload.recordStepKg,
                isRecordAttempt = payload.isRecordAttempt,
            )
            renderWeight()
        }
        submitButton.setOnClickListener {
            if (!submissionPending) onSubmit(currentWeightKg)
        }
        dismissButton.setOnClickListener {
            if (!submissionPending) onDismiss("dismissed")
        }

        // Rendering before the timer starts means the first frame already shows the clamped
        // weight.
        renderWeight()
        resetCountdown(payload.countdownSeconds, payload.deadlineUnixMs)
    }

    fun dispose() {
        countDownTimer?.cancel()
        countDownTimer = null
        toneGenerator.release()
    }

    fun setSubmissionState(pending: Boolean, message: String = "") {
        submissionPending = pending
        submitButton.isEnabled = !pending
        dismissButton.isEnabled = !pending
        // Uses the same 0.001 tolerance as renderWeight, so a value off only by floating error
        // counts as being at the floor.
        decreaseButton.isEnabled = !pending && currentWeightKg - minimumWeightKg > 0.001
        increaseButton.isEnabled = !pending
        // Cancelling the timer here stops it from firing a timeout dismissal while the server's
        // answer is awaited.
        if (pending) {
            countDownTimer?.cancel()
            countDownTimer = null
            countdownText.text = "LÄHETETÄÄN"
            countdownText.alpha = 1f
            stepText.text = message.ifBlank { "Odotetaan palvelimen vahvistusta…" }
        } else {
            countdownText.text = "EI VAHVISTETTU"
            countdownText.alpha = 1f
            renderWeight()
            if (message.isNotBlank()) stepText.text = message
        }
    }

    private fun renderWeight() {
        previousWeightText.text = "Edellinen ${formatWeight(minimumWeightKg)} kg"
        weightText.text = "${formatWeight(currentWeightKg)} kg"
        val roundedStep = formatWeight(payload.stepKg)
        val roundedRecordStep = formatWeight(payload.recordStepKg)
        stepText.text = buildString {
            append("Säätöaskel ")
            append(roundedStep)
            append(" kg")
            if (payload.isRecordAttempt) {
                append(" | SE-yritys ")
                append(roundedRecordStep)
                append(" kg")
            }
        }
        // The 0.001 margin absorbs floating-point error from repeated step arithmetic.
        val canDecrease = currentWeightKg - minimumWeightKg > 0.001
        decreaseButton.alpha = if (canDecrease) 1f else 0.35f
        decreaseButton.isEnabled = canDecrease
    }

    fun resetCountdown(seconds: Long, deadlineUnixMs: Long? = null) {
        // Any running timer is cancelled first, so two timers never tick at once.
        countDownTimer?.cancel()
        val durationMillis = DeclarationDeliveryGuard.countdownMillis(
            seconds = seconds,
            deadlineUnixMs = deadlineUnixMs,
            nowMillis = System.currentTimeMillis(),
        )
        // Rounds up so a partial second still shows as a whole one. For example, 4,500 ms shows 5
        // seconds, matching the onTick formula below.
        updateCountdown((durationMillis / 1_000L) + if (durationMillis % 1_000L > 0L) 1L else 0L)
        countDownTimer = object : CountDownTimer(durationMillis, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up the same way: (4,500 + 999) / 1,000 = 5. Only exactly 0 ms left shows
                // 0.
                updateCountdown((millisUntilFinished + 999) / 1_000)
            }

            override fun onFinish() {
                countdownText.text = "00:00"
                countdownText.setTextColor(Color.parseColor("#FF4B4B"))
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500)
                // The timeout goes through the same callback as a manual dismiss, with the reason
                // "timeout".
                onDismiss("timeout")
            }
        }.start()
    }

    private fun updateCountdown(secondsLeft: Long) {
        countdownText.text = formatCountdown(secondsLeft)
        // In the last 15 seconds the text takes the warning colour and blinks, with alpha
        // alternating between even and odd seconds.
        if (secondsLeft <= 15L) {
            countdownText.setTextColor(Color.parseColor("#FF4B4B"))
            countdownText.alpha = if (secondsLeft % 2L == 0L) 1f else 0.45f
        } else {
            countdownText.setTextColor(Color.WHITE)
            countdownText.alpha = 1f
        }

        // Beeps at most once per second value from 10 down to 1, because onTick may report the
        // same rounded second twice. Going back above 10 re-arms the beeps.
        if (secondsLeft in 1..10 && secondsLeft != lastAudibleSecond) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 140)
            lastAudibleSecond = secondsLeft
        } else if (secondsLeft > 10L) {
            lastAudibleSecond = -1L
        }
    }

    private fun formatCountdown(secondsLeft: Long): String {
        // For example, 75 seconds gives 01:15. Minutes are not capped at 59.
        val minutes = secondsLeft / 60L
        val seconds = secondsLeft % 60L
        return String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }

    private fun formatWeight(value: Double): String {
        // Whole numbers drop the decimals, so 100.0 gives 100. Other values are rounded to one
        // decimal, and the point becomes a comma, so 102.5 gives 102,5.
        val rounded = if (kotlin.math.abs(value % 1.0) < 0.001) {
            value.toInt().toString()
        } else {
            String.format(Locale.US, "%.1f", value)
        }
        return rounded.replace('.', ',')
    }
}
