/*
 * OverlayPayload holds one overlay shown to an athlete, judge, jury or companion device, and
 * converts it between JSON text and Kotlin fields. fromJson parses incoming text into a payload,
 * fills defaults for missing fields and returns null when a window id or deadline is malformed.
 * toJsonString writes the fields back out in the shape fromJson reads, so the two round-trip. The
 * other to...Json methods build the reply messages a device sends, each carrying the device id,
 * the payload's correlationId and a timestamp taken at call time. matchesClosedDeclaration
 * compares a payload with a closed-declaration JSON object, and preview builds fixed sample
 * payloads per role.
 */
package fi.galrenex.declaration

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A single overlay payload.
 *
 * Besides the declaration fields it carries the current attempt context and role/session metadata so
 * athlete, judge, jury, and companion roles can all render inside the same local overlay surface.
 */
data class OverlayPayload(
    val overlayKind: String,
    val correlationId: String,
    val countdownSeconds: Long,
    val athleteId: String?,
    val athleteName: String?,
    val sport: String,
    val attemptNumber: Int?,
    val liftLabel: String?,
    val previousWeightKg: Double,
    val wasSuccessful: Boolean,
    val stepKg: Double,
    val recordStepKg: Double,
    val isRecordAttempt: Boolean,
    val suggestedWeightKg: Double,
    val weightKg: Double,
    val title: String?,
    val message: String?,
    val roleLabel: String?,
    val groupLabel: String?,
    val sessionLabel: String?,
    val jurySize: Int,
    val reasons: List<String>,
    val decisions: List<String?> = emptyList(),
    val result: String? = null,
    val windowId: String? = null,
    val deadlineUnixMs: Long? = null
) {
    /**
     * Decides whether a closed-declaration message refers to this payload. When both sides carry a
     * window id, that id alone decides; otherwise the athlete id, attempt number and lift label
     * must all match.
     */
    fun matchesClosedDeclaration(closed: JSONObject): Boolean {
        // Only declaration overlays can match, so judge, jury and reminder payloads always return
        // false here.
        if (overlayKind != "declaration") return false

        val closedWindowId = DeclarationDeliveryGuard.windowId(closed)
        // If either window id is null the check falls through to the identity fields. For example,
        // a payload with window "w1" and a closed message without one is compared by athlete,
        // attempt and lift.
        if (windowId != null && closedWindowId != null) {
            return windowId == closedWindowId
        }

        // A blank local athlete id never matches. A key missing from closed reads as an empty
        // string through optString, so two missing ids do not count as equal.
        if (athleteId.isNullOrBlank() || athleteId != closed.optString("athleteId")) {
            return false
        }
        // A missing attemptNumber in closed reads as -1. A null local attemptNumber is unequal to
        // every Int, so a payload without an attempt number never matches on this path.
        if (attemptNumber != closed.optInt("attemptNumber", -1)) {
            return false
        }
        // As with the athlete id, a blank local lift label rejects the match even when closed also
        // lacks one.
        return !liftLabel.isNullOrBlank() && liftLabel == closed.optString("liftLabel")
    }

    /**
     * Writes every field into one JSON object in the shape fromJson reads. org.json drops a key
     * whose value is null on put, so unset nullable fields are absent from the text, and fromJson
     * turns them back into null. jurySize is written as stored; the 2..3 clamp happens only on
     * read.
     */
    fun toJsonString(): String {
        // reasons and decisions are written in list order. Order matters for decisions, because
        // fromJson keeps each entry at its index.
        return JSONObject()
            .put("overlayKind", overlayKind)
            .put("correlationId", correlationId)
            .put("countdownSeconds", countdownSeconds)
            .put("athleteId", athleteId)
            .put("athleteName", athleteName)
            .put("sport", sport)
            .put("attemptNumber", attemptNumber)
            .put("liftLabel", liftLabel)
            .put("previousWeightKg", previousWeightKg)
            .put("wasSuccessful", wasSuccessful)
            .put("stepKg", stepKg)
            .put("recordStepKg", recordStepKg)
            .put("isRecordAttempt", isRecordAttempt)
            .put("suggestedWeightKg", suggestedWeightKg)
            .put("weightKg", weightKg)
            .put("title", title)
            .put("message", message)
            .put("roleLabel", roleLabel)
            .put("groupLabel", groupLabel)
            .put("sessionLabel", sessionLabel)
            .put("jurySize", jurySize)
            .put("reasons", JSONArray(reasons))
            .put("decisions", JSONArray(decisions))
            .put("result", result)
            .put("windowId", windowId)
            .put("deadlineUnixMs", deadlineUnixMs)
            .toString()
    }

    /**
     * Builds the athlete's weight submission. The weight comes from the argument, not the weightKg
     * field, so the caller supplies the value chosen. submittedAt is Instant.now() in ISO-8601 UTC
     * form.
     */
    fun toSubmissionJson(deviceId: String, weightKg: Double): String {
        return JSONObject()
            .put("type", "submit_attempt")
            .put("deviceId", deviceId)
            .put("correlationId", correlationId)
            .put("sport", sport)
            .put("weightKg", weightKg)
            .put("submittedAt", Instant.now().toString())
            .toString()
    }

    /**
     * Reports that this overlay was closed and for what reason, sending overlayKind alongside the
     * correlationId it answers.
     */
    fun toClosedJson(deviceId: String, reason: String): String {
        return JSONObject()
            .put("type", "overlay_closed")
            .put("deviceId", deviceId)
            .put("correlationId", correlationId)
            .put("overlayKind", overlayKind)
            .put("reason", reason)
            .put("closedAt", Instant.now().toString())
            .toString()
    }

    /**
     * Builds a judge decision message. A null reason is sent as an empty string, so the reason key
     * is always present. The attempt fields are copied from this payload, and nullable ones such
     * as athleteId are left out when null.
     */
    fun toJudgeDecisionJson(deviceId: String, decision: String, reason: String?): String {
        return JSONObject()
            .put("type", "judge_overlay_decision")
            .put("deviceId", deviceId)
            .put("overlayKind", overlayKind)
            .put("correlationId", correlationId)
            .put("decision", decision)
            .put("reason", reason.orEmpty())
            .put("athleteId", athleteId)
            .put("athleteName", athleteName)
            .put("liftLabel", liftLabel)
            .put("attemptNumber", attemptNumber)
            .put("weightKg", weightKg)
            .put("submittedAt", Instant.now().toString())
            .toString()
    }

    /**
     * Builds the same message as the judge form plus memberIndex, which names the jury member the
     * decision belongs to. The declared JSONException can come from org.json, which rejects a
     * non-finite weightKg (NaN or infinity).
     */
    @Throws(JSONException::class)
    fun toJuryDecisionJson(deviceId: String, memberIndex: Int, decision: String, reason: String?): String {
        return JSONObject()
            .put("type", "jury_overlay_decision")
            .put("deviceId", deviceId)
            .put("overlayKind", overlayKind)
            .put("correlationId", correlationId)
            .put("memberIndex", memberIndex)
            .put("decision", decision)
            .put("reason", reason.orEmpty())
            .put("athleteId", athleteId)
            .put("athleteName", athleteName)
            .put("liftLabel", liftLabel)
            .put("attemptNumber", attemptNumber)
            .put("weightKg", weightKg)
            .put("submittedAt", Instant.now().toString())
            .toString()
    }

    /**
     * Acknowledges a companion reminder. title and sessionLabel are sent as empty strings when
     * null, so both keys are always present.
     */
    fun toReminderAckJson(deviceId: String, acknowledgement: String): String {
        return JSONObject()
            .put("type", "companion_reminder_ack")
            .put("deviceId", deviceId)
            .put("overlayKind", overlayKind)
            .put("correlationId", correlationId)
            .put("acknowledgement", acknowledgement)
            .put("title", title.orEmpty())
            .put("sessionLabel", sessionLabel.orEmpty())
            .put("submittedAt", Instant.now().toString())
            .toString()
    }

    companion object {
        /**
         * Builds a fixed sample payload for a role name. "jury" gives a jury overlay, and the
         * three judge roles give a judge overlay whose roleLabel depends on the side. "speaker"
         * and "camera" give a reminder with no athlete or attempt, and any other string, including
         * the default, gives a declaration. jurySize is passed through without the 2..3 clamp that
         * fromJson applies.
         */
        fun preview(role: String = "declaration", jurySize: Int = 3): OverlayPayload {
            return when (role) {
                "jury" -> OverlayPayload(
                    overlayKind = "jury",
                    correlationId = "preview-jury",
                    countdownSeconds = 25,
                    athleteId = "preview-athlete",
                    athleteName = "Testi Jurykohde",
                    sport = "powerlifting",
                    attemptNumber = 3,
                    liftLabel = "Penkkipunnerrus",
                    previousWeightKg = 140.0,
                    wasSuccessful = false,
                    stepKg = 2.5,
                    recordStepKg = 0.5,
                    isRecordAttempt = false,
                    suggestedWeightKg = 142.5,
                    weightKg = 142.5,
                    title = "Juryn ratkaisu",
                    message = "Valitse jokaiselle juryjasenelle paatos.",
                    roleLabel = "Jury",
                    groupLabel = "Ryhmä B",
                    sessionLabel = "Iltakisa",
                    jurySize = jurySize,
                    reasons = listOf("Takamus", "Syvyys", "Merkit", "Tangon liike", "Jalat", "Muu")
                )

                "judge_main", "judge_left", "judge_right" -> OverlayPayload(
                    overlayKind = "judge",
                    correlationId = "preview-judge",
                    countdownSeconds = 18,
                    athleteId = "preview-athlete",
                    athleteName = "Testi Tuomaroitava",
                    sport = "powerlifting",
                    attemptNumber = 2,
                    liftLabel = "Kyykky",
                    previousWeightKg = 215.0,
                    wasSuccessful = false,
                    stepKg = 2.5,
                    recordStepKg = 0.5,
                    isRecordAttempt = false,
                    suggestedWeightKg = 217.5,
                    weightKg = 217.5,
                    title = "Tuomaripaatos",
                    message = "Anna paatos heti suorituksen paatyttya.",
                    roleLabel = when (role) {
                        "judge_left" -> "Vasen tuomari"
                        "judge_right" -> "Oikea tuomari"
                        else -> "Paatuomari"
                    },
                    groupLabel = "Ryhmä A",
                    sessionLabel = "Aamukisa",
                    jurySize = jurySize,
                    reasons = listOf("Syvyys", "Horjahdus", "Merkit", "Tangon liike", "Muu")
                )

                "speaker", "camera" -> OverlayPayload(
                    overlayKind = "reminder",
                    correlationId = "preview-reminder",
                    countdownSeconds = 45,
                    athleteId = null,
                    athleteName = null,
                    sport = "powerlifting",
                    attemptNumber = null,
                    liftLabel = null,
                    previousWeightKg = 0.0,
                    wasSuccessful = false,
                    stepKg = 2.5,
                    recordStepKg = 0.5,
                    isRecordAttempt = false,
                    suggestedWeightKg = 0.0,
                    weightKg = 0.0,
                    title = "Kilpailu alkaa pian",
                    message = "Tauko paattyy 45 sekunnin kuluttua. Siirry valmiiksi paikallesi.",
                    roleLabel = when (role) {
                        "camera" -> "Kamera"
                        else -> "Kuuluttaja"
                    },
                    groupLabel = "Ryhmä A",
                    sessionLabel = "Paivasessio",
                    jurySize = jurySize,
                    reasons = emptyList()
                )

                else -> OverlayPayload(
                    overlayKind = "declaration",
                    correlationId = "preview-overlay",
                    countdownSeconds = 60,
                    athleteId = "preview-athlete",
                    athleteName = "Testiurheilija",
                    sport = "powerlifting",
                    attemptNumber = 2,
                    liftLabel = "Bench Press",
                    previousWeightKg = 142.5,
                    wasSuccessful = false,
                    stepKg = 2.5,
                    recordStepKg = 0.5,
                    isRecordAttempt = false,
                    suggestedWeightKg = 142.5,
                    weightKg = 142.5,
                    title = "Korotuslappu",
                    message = "Valitse seuraavan yrityksen kuormaus.",
                    roleLabel = "Urheilija",
                    groupLabel = "Ryhmä A",
                    sessionLabel = "Paivasessio",
                    jurySize = jurySize,
                    reasons = emptyList()
                )
            }
        }

        /**
         * Parses raw overlay JSON. Any exception inside runCatching, whether from malformed text,
         * a failed require or a wrong-typed deadline, makes the whole result null rather than a
         * partial payload.
         */
        fun fromJson(raw: String): OverlayPayload? {
            return runCatching {
                val json = JSONObject(raw)
                // A missing reasons array counts as empty. Blank entries are dropped, so ["a", "",
                // "b"] yields two reasons.
                val reasonsJson = json.optJSONArray("reasons") ?: JSONArray()
                val reasons = buildList {
                    for (index in 0 until reasonsJson.length()) {
                        val value = reasonsJson.optString(index)
                        if (value.isNotBlank()) add(value)
                    }
                }
                val decisionsJson = json.optJSONArray("decisions") ?: JSONArray()
                // Null or blank entries stay as null placeholders so positions are kept.
                val decisions = buildList {
                    for (index in 0 until decisionsJson.length()) {
                        // The isNull check catches JSON null directly instead of relying on what
                        // optString returns for it. For example, ["good", null, " "] yields [good,
                        // null, null], still of size 3.
                        add(decisionsJson.optString(index).takeIf { !decisionsJson.isNull(index) && it.isNotBlank() })
                    }
                }

                // Missing fields take declaration defaults: kind "declaration", sport
                // "powerlifting" and a 60-second countdown.
                val overlayKind = json.optString("overlayKind", "declaration")
                // A missing correlationId is replaced by "overlay-" plus the current millisecond
                // clock, so parsing the same id-less text twice gives different ids.
                val correlationId = json.optString("correlationId", "overlay-${System.currentTimeMillis()}")
                val countdownSeconds = json.optLong("countdownSeconds", 60L)
                // optString reads a missing key as "", and takeIf turns blank into null, so an
                // absent and a blank text field both end up null. The same applies to the other
                // text fields below.
                val athleteId = json.optString("athleteId").takeIf { it.isNotBlank() }
                val athleteName = json.optString("athleteName").takeIf { it.isNotBlank() }
                val sport = json.optString("sport", "powerlifting")
                // attemptNumber is null only when the key is absent. A present value that is not a
                // number, including JSON null, reads as optInt's default of 0.
                val attemptNumber = json.takeIf { it.has("attemptNumber") }?.optInt("attemptNumber")
                val liftLabel = json.optString("liftLabel").takeIf { it.isNotBlank() }
                val previousWeightKg = json.optDouble("previousWeightKg", 0.0)
                val wasSuccessful = json.optBoolean("wasSuccessful", false)
                // The weight steps default to 2.5 kg, and to 0.5 kg for records.
                val stepKg = json.optDouble("stepKg", 2.5)
                val recordStepKg = json.optDouble("recordStepKg", 0.5)
                val isRecordAttempt = json.optBoolean("isRecordAttempt", false)
                val suggestedWeightKg = json.optDouble("suggestedWeightKg", 0.0)
                // weightKg falls back to suggestedWeightKg and then to 0.0, so
                // {"suggestedWeightKg":142.5} yields weightKg 142.5.
                val weightKg = json.optDouble("weightKg", json.optDouble("suggestedWeightKg", 0.0))
                val title = json.optString("title").takeIf { it.isNotBlank() }
                val message = json.optString("message").takeIf { it.isNotBlank() }
                val roleLabel = json.optString("roleLabel").takeIf { it.isNotBlank() }
                val groupLabel = json.optString("groupLabel").takeIf { it.isNotBlank() }
                val sessionLabel = json.optString("sessionLabel").takeIf { it.isNotBlank() }
                // jurySize is clamped to 2..3: 5 becomes 3, 1 becomes 2, and a missing value
                // becomes 3.
                val jurySize = json.optInt("jurySize", 3).coerceIn(2, 3)
                val result = json.optString("result").takeIf { it.isNotBlank() }
                val windowId = DeclarationDeliveryGuard.windowId(json)
                // An absent or JSON-null windowId key passes and leaves windowId null. A present
                // value for which the guard returns null fails the require and rejects the whole
                // payload.
                require(json.isNull("windowId") || windowId != null)
                // An absent or null deadline gives null. Otherwise the value must be a JSON
                // number, since a string fails the cast. It must also be positive and whole: 1.5
                // gives asLong 1, and 1.0 differs from 1.5, so the payload is rejected; 0 or a
                // negative value is rejected too.
                val deadlineUnixMs = if (json.isNull("deadlineUnixMs")) {
                    null
                } else {
                    val value = json.get("deadlineUnixMs") as Number
                    val asLong = value.toLong()
                    require(asLong > 0L && value.toDouble() == asLong.toDouble())
                    asLong
                }

                // The payload is built only after every check above has passed. A returned payload
                // therefore has either no deadline or a positive whole one, and a jurySize within
                // 2..3.
                OverlayPayload(
                    overlayKind = overlayKind,
                    correlationId = correlationId,
                    countdownSeconds = countdownSeconds,
                    athleteId = athleteId,
                    athleteName = athleteName,
                    sport = sport,
                    attemptNumber = attemptNumber,
                    liftLabel = liftLabel,
                    previousWeightKg = previousWeightKg,
                    wasSuccessful = wasSuccessful,
                    stepKg = stepKg,
                    recordStepKg = recordStepKg,
                    isRecordAttempt = isRecordAttempt,
                    suggestedWeightKg = suggestedWeightKg,
                    weightKg = weightKg,
                    title = title,
                    message = message,
                    roleLabel = roleLabel,
                    groupLabel = groupLabel,
                    sessionLabel = sessionLabel,
                    jurySize = jurySize,
                    reasons = reasons,
                    decisions = decisions,
                    result = result,
                    windowId = windowId,
                    deadlineUnixMs = deadlineUnixMs
                )
            }.getOrNull()
        }
    }
}
