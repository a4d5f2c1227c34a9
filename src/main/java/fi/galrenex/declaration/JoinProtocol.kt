/*
 * Validates and builds the data of a device join flow: join links, server endpoints, certificate
 * pins, event descriptions, approval and status replies, final receipts and stored pending joins.
 * target parses a link into a connection and context, and event checks the server's event
 * description against that target. newPending then creates the local request with a random id and
 * proof. status folds each server reply into the PendingJoin, parsing approvals through approval
 * and deviceGrant, and receipt accepts the final reply only after the current approval was
 * confirmed. Checks throw through require, and missing keys throw from the JSON library, so any
 * malformed or changed field rejects the reply.
 */
package fi.galrenex.declaration

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

internal object JoinProtocol {
    /**
     * hex32 matches the request id made by secret(16) and hex64 the proof made by secret(32);
     * matches requires the whole string to fit.
     */
    private val hex32 = Regex("[0-9a-f]{32}")
    private val hex64 = Regex("[0-9a-f]{64}")
    /**
     * The join code must be exactly 16 digits.
     */
    private val code16 = Regex("[0-9]{16}")
    /**
     * The eight roles a device grant may carry; the size of this set also caps how many roles one
     * grant may list.
     */
    private val deviceRoles = setOf(
        "declaration", "judge_left", "judge_main", "judge_right", "jury",
        "camera", "speaker", "developer",
    )
    /**
     * Slot names are 1 to 32 lowercase letters, digits, underscores or hyphens, e.g. "left_2".
     */
    private val cameraSlot = Regex("[a-z0-9_-]{1,32}")
    /**
     * One shared generator serves every call of secret.
     */
    private val random = SecureRandom()

    /**
     * Any actor kind other than the two accepted ones gets the unknown-role label rather than
     * failing.
     */
    fun actorLabel(actorKind: String) = when (actorKind) { "athlete" -> "Kilpailija"; "coach" -> "Huoltaja"; else -> "Tuntematon rooli" }

    fun deviceRoleLabel(role: String) = when (role) {
        "declaration" -> "Korotuslappu"; "jury" -> "Jury"; "camera" -> "Kamera"
        "speaker" -> "Kuuluttaja"; "developer" -> "Kehittaja"; "judge_left" -> "Tuomari vasen"
        "judge_main" -> "Paatuomari"; "judge_right" -> "Tuomari oikea"; else -> "Tuntematon rooli"
    }

    /**
     * Returns null only when all four fields are blank; as soon as one is filled, athleteHint runs
     * in full, so a club without a birth year throws.
     */
    fun optionalHint(name: String, birthYear: String, club: String = "", hometown: String = "") =
        if (listOf(name, birthYear, club, hometown).any { it.isNotBlank() }) athleteHint(name, birthYear, club, hometown) else null

    fun athleteHint(name: String, birthYear: String, club: String = "", hometown: String = ""): JoinAthleteHint {
        // The year must be exactly four digits, e.g. "1990" becomes 1990 while "90" or " 1990"
        // throws; no other range is checked.
        require(birthYear.matches(Regex("[0-9]{4}"))) { "Anna syntymavuosi neljalla numerolla" }
        return JoinAthleteHint(name, birthYear.toInt(), club, hometown).copy(
            name = normalize(name), club = normalize(club), hometown = normalize(hometown),
        )
    }

    /**
     * Applies NFC and collapses runs of whitespace while trimming both ends: "  A \t B " becomes
     * "A B", and blank input becomes an empty string.
     */
    private fun normalize(value: String) = Normalizer.normalize(value, Normalizer.Form.NFC)
        .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    fun newPending(
        event: JoinEvent, deviceName: String, userName: String, actorKind: String,
        athleteHint: JoinAthleteHint? = null,
    ): PendingJoin {
        require(actorKind == "athlete" || actorKind == "coach")
        require(userName.isNotBlank() && userName.length <= 120 && userName.none(Char::isISOControl))
        // The device name is trimmed and cut to 120 characters, while the user name must already
        // fit 120 characters before it is trimmed.
        val name = deviceName.trim().take(120)
        require(name.isNotEmpty() && name.none(Char::isISOControl))
        // secret(16) yields 32 hex characters for the request id and secret(32) yields 64 for the
        // proof, matching the hex32 and hex64 checks in restore.
        return PendingJoin(event, secret(16), secret(32), name, userName.trim(), actorKind, athleteHint = athleteHint)
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result is twice as long as bytes.
     */
    private fun secret(bytes: Int) = ByteArray(bytes).also(random::nextBytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * Only a 64-character lowercase hex proof is hashed; uppercase or shorter input throws first.
     */
    fun proofHash(proof: String): String {
        require(proof.matches(hex64))
        return tokenHash(proof)
    }

    /**
     * SHA-256 over the string's UTF-8 bytes, returned as 64 lowercase hex digits.
     */
    fun tokenHash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * An empty fingerprint means no pin and passes through as empty. Otherwise the bare 64-digit
     * form and the colon-separated 32-pair form are both accepted in any case and reduced to bare
     * lowercase, so both forms compare equal later.
     */
    fun pin(value: String): String {
        if (value.isEmpty()) return ""
        val lower = value.lowercase()
        require(lower.matches(hex64) || lower.matches(Regex("([0-9a-f]{2}:){31}[0-9a-f]{2}"))) { "Virheellinen SHA-256-varmenne" }
        return lower.replace(":", "")
    }

    /**
     * Accepts only a root URL with a host and without user info, query or fragment; a relay may
     * also use plain http, but only on a local host.
     */
    private fun endpoint(value: String, relay: Boolean): String {
        val uri = URI(value)
        require(uri.scheme == "https" || (relay && uri.scheme == "http")) { "HTTPS vaaditaan" }
        require(uri.rawUserInfo == null && uri.rawFragment == null && uri.rawQuery == null && !uri.host.isNullOrBlank())
        require(uri.port == -1 || uri.port in 1..65535)
        require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") { "Palvelinosoitteen tulee olla juuriosoite" }
        val host = uri.host
        // Plain HTTP is only accepted for a relay on the local network
        require(uri.scheme == "https" || host.isLocalHost()) { "HTTP-relay sallitaan vain lahiverkossa" }
        return value.toHttpUrl().toString().trimEnd('/')
    }

    // Private and loopback IPv4 addresses, or local host names
    private fun String.isLocalHost(): Boolean {
        val octets = split('.').map(String::toIntOrNull)
        return octets.size == 4 && octets.all { it != null && it in 0..255 } &&
            (octets[0] == 10 || octets[0] == 127 || octets[0] == 192 && octets[1] == 168 ||
                octets[0] == 172 && octets[1]!! in 16..31) ||
            this == "localhost" || endsWith(".local") || this == "[::1]"
    }

    /**
     * A blank relay stays empty instead of going through endpoint, and the backend is never
     * allowed plain HTTP.
     */
    fun connection(backend: String, relay: String, fingerprint: String) =
        JoinConnection(endpoint(backend, false), if (relay.isBlank()) "" else endpoint(relay, true), pin(fingerprint))

    /**
     * backend_url is required, while relay_url and certificate_sha256 default to empty.
     */
    private fun connection(json: JSONObject) = connection(
        json.required("backend_url"), json.optString("relay_url", ""),
        json.optString("certificate_sha256", ""),
    )

    fun target(raw: String): JoinTarget {
        // Links longer than 8192 characters are rejected before parsing.
        require(raw.length <= 8192)
        val uri = URI(raw.trim())
        require(uri.rawUserInfo == null && uri.rawFragment == null && !uri.isOpaque)
        val app = uri.scheme == "galrenex" && uri.host == "join" && uri.port == -1 && uri.path.isNullOrEmpty()
        require(app || (uri.scheme == "https" && !uri.host.isNullOrBlank())) {
            "Avaa galrenex://join tai HTTPS-tapahtumalinkki"
        }
        // Parameters are decoded into an insertion-ordered map; a key given twice makes put return
        // the earlier value, and the link is rejected.
        val query = LinkedHashMap<String, String>()
        uri.rawQuery?.split('&')?.filter(String::isNotEmpty)?.forEach {
            val parts = it.split('=', limit = 2)
            val key = URLDecoder.decode(parts[0], "UTF-8")
            require(query.put(key, URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")) == null) {
                "Linkissa on toistuva parametri"
            }
        }
        // The backend defaults to the HTTPS origin of the link itself unless a backend parameter
        // is given; an app link without one gets an empty backend, which endpoint rejects for
        // lacking the https scheme.
        val backend = URI("https", null, uri.host, uri.port, null, null, null).toString()
            .let { query["backend"] ?: if (app) "" else it }
        val context = query["context_id"] ?: ""
        // An app link must name a context, while an HTTPS link may omit it; any context is capped
        // at 256 characters.
        require(!(app && context.isBlank()) && context.length <= 256 && context.none(Char::isISOControl))
        return JoinTarget(
            connection(backend, query["relay"].orEmpty(), query["cert_sha256"].orEmpty()), context,
            query["sport"].orEmpty(),
        )
    }

    private fun competition(json: JSONObject) =
        JoinCompetition(json.required("id"), json.required("name"), json.optString("date", ""))

    /**
     * Builds a grant from a bare role, so it holds only that role, no labels, and the given
     * subject as fallback.
     */
    fun legacyDeviceGrant(role: String, subjectId: String = "", subjectName: String = "") =
        deviceGrant(JSONObject().put("role", role), subjectId, subjectName)

    fun deviceGrant(json: JSONObject, fallbackSubjectId: String = "", fallbackSubjectName: String = ""): JoinDeviceGrant {
        val role = json.displayText("role")
        require(role in deviceRoles) { "Tuntematon laiterooli" }
        // Without a roles array the primary role is the only role; with one, each entry must be a
        // string.
        val roles = if (json.has("roles")) {
            val array = json.get("roles")
            require(array is JSONArray) { "Virheellinen roles" }
            (0 until array.length()).map {
                val item = array.get(it)
                require(item is String) { "Virheellinen laiterooli" }
                item
            }
        } else listOf(role)
        // The list must be non-empty, free of duplicates, drawn from deviceRoles and contain the
        // primary role; e.g. ["jury","jury"], or ["camera"] with role "jury", both throw.
        require(roles.isNotEmpty() && roles.size <= deviceRoles.size && roles.distinct() == roles &&
            roles.all(deviceRoles::contains) && role in roles) { "Virheellinen laiteroolien myonto" }
        // Labels must be non-blank, while subjects and their names may be blank strings.
        val labels = json.textMap("role_labels", roles, nullable = false)
        val subjects = json.textMap("role_subjects", roles, nullable = true).toMutableMap()
        val subjectNames = json.textMap("role_subject_names", roles, nullable = true).toMutableMap()
        // The fallback subject is attached to declaration when granted, else to the primary role,
        // and only when the JSON has no map of its own.
        val personRole = if ("declaration" in roles) "declaration" else role
        if (!json.has("role_subjects")) subjects[personRole] = fallbackSubjectId
        if (!json.has("role_subject_names")) subjectNames[personRole] = fallbackSubjectName
        // For a declaration device, subject and name must equal the fallback values, so an
        // explicit role_subjects map cannot move the declaration to another person.
        if ("declaration" in roles) {
            require(subjects["declaration"].orEmpty() == fallbackSubjectId) { "Korotuslapun henkilokytkenta vaihtui" }
            require(subjectNames["declaration"].orEmpty() == fallbackSubjectName) { "Korotuslapun nimi vaihtui" }
        }
        // A slot is allowed only on a grant that includes the camera role.
        val cameraSlot = if (json.has("camera_slot")) json.displayText("camera_slot") else ""
        require(cameraSlot.isEmpty() || ("camera" in roles && cameraSlot.matches(JoinProtocol.cameraSlot))) {
            "Virheellinen kamerapaikka"
        }
        return JoinDeviceGrant(role, roles, labels, subjects, subjectNames, cameraSlot)
    }

    /**
     * Every key must be a granted role and every value a string of at most 256 characters without
     * control characters. nullable only permits blank strings; a JSON null still fails the String
     * check.
     */
    private fun JSONObject.textMap(key: String, roles: List<String>, nullable: Boolean): Map<String, String> {
        if (!has(key)) return emptyMap()
        val roleTexts = get(key)
        require(roleTexts is JSONObject) { "Virheellinen $key" }
        return roleTexts.keys().asSequence().associate { role ->
            require(role in roles) { "Tuntematon rooli kentassa $key" }
            val value = roleTexts.get(role)
            require(value is String && value.length <= 256 && value.none(Char::isISOControl) &&
                (nullable || value.isNotBlank())) { "Virheellinen $key" }
            role to value
        }
    }

    fun event(json: JSONObject, target: JoinTarget? = null): JoinEvent {
        val eventTarget = JoinTarget(
            connection(json.getJSONObject("connection")), json.required("context_id"),
            json.required("sport"),
        )
        val readOnly = json.strictBoolean("read_only")
        // Read-only mode must match the sport: the three sports listed here must be read-only and
        // the other accepted sports must not, e.g. weightlifting with read_only false throws.
        val readOnlySport = setOf("strength_bench", "weightlifting", "kettlebell").contains(eventTarget.sport.lowercase())
        require(eventTarget.sport.lowercase() in setOf("powerlifting", "classic_powerlifting", "bench_press", "strength_bench", "weightlifting", "kettlebell")) { "Tuntematon laji" }
        require(readOnlySport == readOnly) { "Lajin lukuoikeus ei vastaa liittymistietoja" }
        if (target != null) {
            // The backend must always match, but pin, relay, context and sport are compared only
            // when the link supplied them, so a link without a pin accepts any server pin.
            require(eventTarget.connection.backend == target.connection.backend &&
                (target.connection.pin.isEmpty() || eventTarget.connection.pin == target.connection.pin)) {
                "Palvelin tai varmenne vaihtui; avaa uusi tapahtumalinkki"
            }
            if (target.connection.relay.isNotEmpty()) {
            require(eventTarget.connection.relay == target.connection.relay)
            }
            if (target.contextId.isNotEmpty()) {
            require(eventTarget.contextId == target.contextId) { "Kilpailukonteksti vaihtui" }
            }
            if (target.sport.isNotEmpty())
            require(eventTarget.sport.equals(target.sport, ignoreCase = true)) { "Laji vaihtui; avaa uusi tapahtumalinkki" }
        }
        // A writable event needs a relay address.
        require(readOnly || eventTarget.connection.relay.isNotEmpty()) { "Relay-osoite puuttuu" }
        return JoinEvent(eventTarget, json.getJSONObject("competition").let(::competition), readOnly)
    }

    private fun approval(json: JSONObject, pending: PendingJoin): JoinApproval {
        val assignment = json.getJSONObject("assignment")
        // replacement may be JSON null; otherwise it must name a non-blank device id.
        val replacement = if (assignment.isNull("replacement")) null else assignment.getJSONObject("replacement")
            .let {
                val deviceId = it.displayText("device_id")
                require(deviceId.isNotBlank())
                JoinReplacement(deviceId, it.displayText("device_name"), it.displayText("user_name"))
            }
        val oldSubjectId = assignment.displayText("subject_id")
        val oldSubjectName = assignment.displayText("subject_name")
        // A reply without a device grant is treated as a declaration grant for the assignment's
        // subject.
        val device = if (assignment.has("device")) assignment.get("device")
            .let {
                require(it is JSONObject) { "Virheellinen laitemyonto" }
                deviceGrant(it, oldSubjectId, oldSubjectName)
            }
        else legacyDeviceGrant("declaration", oldSubjectId, oldSubjectName)
        val current = JoinApproval(
            json.required("approval_id"), oldSubjectId, oldSubjectName,
            assignment.required("actor_kind"), competition(assignment.getJSONObject("competition")),
            assignment.required("sport"), assignment.strictBoolean("read_only"), device, replacement,
        )
        // Actor kind must match exactly, and sport ignoring case.
        require(current.actorKind == pending.actorKind && current.sport.equals(pending.event.target.sport, true))
        // A grant that includes declaration must be bound to a subject.
        if (current.subjectId.isBlank() && "declaration" in current.device.roles)
            throw IllegalArgumentException("Henkilokytkenta puuttuu")
        require(current.competition == pending.event.competition && current.readOnly == pending.event.readOnly) {
            "Kilpailukonteksti vaihtui"
        }
        return current
    }

    /**
     * Returns an updated copy of the pending join; created marks the reply to the create call,
     * which must echo the request id and carry a join code.
     */
    fun status(json: JSONObject, pending: PendingJoin, created: Boolean = false): PendingJoin {
        if (json.has("request_id") || created) require(json.required("request_id") == pending.requestId)
        if (json.has("context_id")) require(json.required("context_id") == pending.event.target.contextId)
        if (json.has("actor_kind")) require(json.required("actor_kind") == pending.actorKind)
        val state = json.required("state")
        require(state in setOf("waiting", "approved", "complete", "rejected", "cancelled")) { "Tuntematon liittymistila" }
        val code = if (json.has("code")) json.get("code").let {
            require(it is String); it
        } else pending.code
        // The code must be 16 digits, except that an empty code passes when created is false: e.g.
        // "" passes for a poll but fails for the create reply, while "1234" always fails.
        require(code.matches(code16) || !(created || code.isNotEmpty())) { "Liittymiskoodin tulee sisaltaa 16 numeroa" }
        // Once a code is known it may not change.
        require(pending.code.isEmpty() || pending.code == code) { "Liittymiskoodi vaihtui" }
        // Without expires_at the stored value is kept, so a pending join that never received one
        // fails the positive check.
        val expires = if (json.has("expires_at")) json.getLong("expires_at") else pending.expiresAt
        require(expires > 0)
        // Only approved and complete replies are parsed for an approval; other states keep the
        // previous one.
        val newApproval = if (state == "approved" || state == "complete") approval(json, pending) else pending.approval
        // A changed approval needs a fresh confirmation
        val keptConfirmation = if (pending.approval != newApproval) null else pending.confirmedApprovalId
        return pending.copy(
            state = state, code = code, expiresAt = expires,
            approval = newApproval,
            confirmedApprovalId = keptConfirmation.orEmpty(),
        )
    }

    fun receipt(json: JSONObject, pending: PendingJoin): JoinReceipt {
        val approval = requireNotNull(pending.approval)
        // The user must have confirmed exactly the current approval before a receipt is accepted.
        require(pending.confirmedApprovalId == approval.id) { "Puhelimen vahvistus puuttuu" }
        val device = json.getJSONObject("device")
        val deviceSubjectId = device.displayText("subject_id")
        val deviceSubjectName = device.displayText("subject_name")
        require(deviceSubjectId == approval.subjectId && device.required("actor_kind") == approval.actorKind)
        require(deviceSubjectName == approval.subjectName)
        // The grant is rebuilt from the device object with its own subject as fallback and must
        // equal the approved grant.
        require(deviceGrant(device, deviceSubjectId, deviceSubjectName) == approval.device) { "Laiteroolien myonto muuttui vahvistuksessa" }
        val connection = connection(json.getJSONObject("connection"))
        require(connection == pending.event.target.connection) { "Yhteys muuttui vahvistuksessa" }
        val competition = competition(json.getJSONObject("competition"))
        val readOnly = json.strictBoolean("read_only")
        require(competition == approval.competition && readOnly == approval.readOnly)
        val meUrl = json.required("me_url")
        // Read-only joins use a different own-data path, and the reply must name exactly the
        // expected one.
        require(meUrl == if (readOnly) "/api/companion/join/me" else "/api/companion/me") {
            "Virheellinen omien tietojen osoite"
        }
        return JoinReceipt(
            json.required("device_token"), device.required("device_id"), approval.subjectId,
            approval.subjectName, approval.actorKind, connection, competition, approval.sport,
            readOnly, meUrl, approval.device,
        )
    }

    /**
     * Applies the same checks as live replies and also allows local states such as creating,
     * expired and context_changed.
     */
    fun restore(json: JSONObject): PendingJoin {
        val restoredHint = if (json.has("athlete_hint")) {
            val hint = json.getJSONObject("athlete_hint")
            // Only the four known hint keys are allowed, and birth_year must be a JSON integer,
            // not a string.
            require(hint.keys().asSequence().all {
                it in setOf("name", "birth_year", "club", "hometown")
            })
            val year = hint.get("birth_year")
            require(year is Int)
            athleteHint(
                hint.displayText("name"), year.toString(),
                if (hint.has("club")) hint.displayText("club") else "",
                if (hint.has("hometown")) hint.displayText("hometown") else "",
            )
        } else null
        // The event is checked without a target because no link is available to compare against.
        val base = PendingJoin(
            event(json.getJSONObject("event")), json.required("request_id"),
            json.required("proof"), json.required("device_name"), json.required("user_name"),
            json.required("actor_kind"), json.optString("code"), json.optLong("expires_at"),
            json.required("state"), athleteHint = restoredHint,
        )
        require(base.requestId.matches(hex32) && base.proof.matches(hex64) &&
            (base.actorKind == "athlete" || base.actorKind == "coach"))
        require(base.code.isEmpty() || base.code.matches(code16))
        require(base.state in setOf(
            "creating", "waiting", "approved", "complete", "rejected", "cancelled",
            "expired", "context_changed",
        ))
        // A stored approval is checked against the restored request like a live one, and a stored
        // confirmation must name that approval's id.
        val approval = json.optJSONObject("approval")?.let { approval(it, base) }
        val confirmation = json.optString("confirmed_approval_id")
        require(confirmation.isEmpty() || confirmation == approval?.id)
        return base.copy(
            approval = approval, confirmedApprovalId = confirmation,
            cancelRequested = json.optBoolean("cancel_requested"),
            createAttempted = json.optBoolean("create_attempted"),
            previousBindingHash = json.optString("previous_binding_hash"),
        )
    }

    /**
     * Accepts a string or a number and returns it as text, e.g. a numeric id 42 becomes "42";
     * blank text or control characters throw.
     */
    private fun JSONObject.required(key: String): String {
        val value = get(key)
        require(value is String || value is Number) { "Virheellinen $key" }
        return value.toString().also { require(it.isNotBlank() && it.none(Char::isISOControl)) { key + " puuttuu" } }
    }

    /**
     * Only a JSON boolean is accepted; the string "true" throws.
     */
    private fun JSONObject.strictBoolean(key: String): Boolean {
        val value = get(key)
        require(value is Boolean) { "Virheellinen $key" }
        return value
    }

    /**
     * Unlike required, this allows blank strings but not numbers.
     */
    private fun JSONObject.displayText(key: String): String {
        val value = get(key)
        require(value is String && value.none(Char::isISOControl)) { "Virheellinen $key" }
        return value
    }
}
