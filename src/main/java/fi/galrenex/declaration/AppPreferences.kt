/*
 * Reads and writes one device's pairing and settings in a private SharedPreferences file.
 * completeJoin writes every pairing field from a JoinReceipt in one synchronous commit. The
 * getters read the fields back on each access, with a blank or false default for a missing key.
 * Role lists and labels are stored as JSON text and parsed on every read. grantedOfficialRole
 * takes the active role when it is official and granted, else the first official granted role,
 * e.g. active "camera" with granted ["camera", "jury"] gives "jury".
 */
package fi.galrenex.declaration

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device's pairing and settings, kept in one SharedPreferences file.
 */
class AppPreferences(context: Context) {
    /**
     * Any instance, whether built from an activity or a service, opens the same file through the
     * application context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Getters read the file on each access, so a join stored through another instance is seen at
     * once; orEmpty turns a null result into a blank string.
     */
    val backendBaseUrl: String get() = prefs.getString("backend_url", "").orEmpty()
    val relayUrl: String get() = prefs.getString("relay_url", "").orEmpty()
    val certificateSha256: String get() = prefs.getString("certificate_sha256", "").orEmpty()
    val deviceToken: String get() = prefs.getString("device_token", "").orEmpty()
    val deviceId: String get() = prefs.getString("device_id", "").orEmpty()
    val subjectId: String get() = prefs.getString("subject_id", "").orEmpty()
    val subjectName: String get() = prefs.getString("subject_name", "").orEmpty()
    val competitionId: String get() = prefs.getString("competition_id", "").orEmpty()
    val competitionName: String get() = prefs.getString("competition_name", "").orEmpty()
    val sport: String get() = prefs.getString("sport", "").orEmpty()
    val meUrl: String get() = prefs.getString("me_url", "").orEmpty()
    val isJoinedReadOnly: Boolean get() = prefs.getBoolean("read_only", false)

    /**
     * apply writes asynchronously, yet readers of the file in this process see the new role
     * immediately.
     */
    var deviceRole: String
        get() = prefs.getString("device_role", "").orEmpty()
        set(value) = prefs.edit().putString("device_role", value).apply()

    /** The granted roles in the server's order. */
    val grantedRoles: List<String>
        get() = runCatching {
            // Text that isn't a JSON array yields an empty list through runCatching;
            // ["jury","camera"] gives jury, then camera.
            val array = JSONArray(prefs.getString("granted_roles", "[]"))
            (0 until array.length()).map(array::getString)
        }.getOrDefault(emptyList())

    /** The server's labels of the granted roles. */
    val grantedRoleLabels: Map<String, String>
        get() = runCatching {
            val json = JSONObject(prefs.getString("granted_role_labels", "{}").orEmpty())
            // Each stored key maps to its string value, e.g. {"jury":"Jury"} maps jury to Jury;
            // unparsable text gives an empty map.
            json.keys().asSequence().associateWith(json::getString)
        }.getOrDefault(emptyMap())

    /** The active role when it is official, else the first official role granted; "" without one. */
    val grantedOfficialRole: String
        get() = deviceRole.takeIf { it in OFFICIAL_ROLES && hasGrantedRole(it) }
            ?: grantedRoles.firstOrNull { it in OFFICIAL_ROLES }.orEmpty()

    /**
     * Joined means a non-blank stored token, whatever the other fields hold.
     */
    fun isJoinedDevice(): Boolean = deviceToken.isNotBlank()

    /**
     * Parses the stored role list again on every call.
     */
    fun hasGrantedRole(role: String): Boolean = role in grantedRoles

    fun hasKnownBackend(): Boolean = backendBaseUrl.isNotBlank()

    fun shouldKeepScreenAwake(): Boolean = prefs.getBoolean("keep_screen_awake", false)

    fun setKeepScreenAwake(enabled: Boolean) = prefs.edit().putBoolean("keep_screen_awake", enabled).apply()

    fun shouldWakeForDeclaration(): Boolean = prefs.getBoolean("wake_for_declaration", false)

    fun setWakeForDeclaration(enabled: Boolean) = prefs.edit().putBoolean("wake_for_declaration", enabled).apply()

    /** Stores the whole receipt; the grant's role becomes the active role. */
    internal fun completeJoin(receipt: JoinReceipt) {
        // One editor holds every key, so the whole receipt lands in a single commit; commit
        // reports whether the values reached persistent storage before it returns.
        val written = prefs.edit()
            .putString("device_token", receipt.token)
            .putString("device_id", receipt.deviceId)
            .putString("subject_id", receipt.subjectId)
            .putString("subject_name", receipt.subjectName)
            .putString("actor_kind", receipt.actorKind)
            .putString("backend_url", receipt.connection.backend)
            .putString("relay_url", receipt.connection.relay)
            .putString("certificate_sha256", receipt.connection.pin)
            .putString("competition_id", receipt.competition.id)
            .putString("competition_name", receipt.competition.name)
            .putString("competition_date", receipt.competition.date)
            .putString("sport", receipt.sport)
            .putBoolean("read_only", receipt.readOnly)
            .putString("me_url", receipt.meUrl)
            .putString("granted_roles", JSONArray(receipt.device.roles).toString())
            .putString("granted_role_labels", JSONObject(receipt.device.roleLabels).toString())
            .putString("device_role", receipt.device.role)
            .commit()
        // A failed write throws IllegalStateException with this message to the caller.
        check(written) { "Paritusta ei voitu tallentaa" }
    }

    companion object {
        private const val FILE = "galrenex_companion"
        /**
         * Roles that MainActivity routes to the official panel and that grantedOfficialRole
         * accepts.
         */
        val OFFICIAL_ROLES = setOf("judge_left", "judge_main", "judge_right", "jury", "developer")
    }
}
