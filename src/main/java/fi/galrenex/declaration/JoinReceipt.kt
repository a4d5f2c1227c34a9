/*
 * Everything a completed join hands back; AppPreferences.completeJoin stores each field, including
 * the nested connection, competition and device grant.
 */
package fi.galrenex.declaration

internal data class JoinReceipt(
    val token: String,
    val deviceId: String,
    val subjectId: String,
    val subjectName: String,
    val actorKind: String,
    val connection: JoinConnection,
    val competition: JoinCompetition,
    val sport: String,
    val readOnly: Boolean,
    val meUrl: String,
    val device: JoinDeviceGrant,
)
