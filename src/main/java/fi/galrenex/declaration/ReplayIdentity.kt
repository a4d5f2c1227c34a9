/*
 * Holds five string identity fields, which are compared by value.
 */
package fi.galrenex.declaration

data class ReplayIdentity(
    val backend: String,
    val tokenHash: String,
    val pin: String,
    val deviceId: String,
    val joinedCompetitionId: String,
)
