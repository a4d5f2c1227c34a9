/*
 * A join's connection, with context id and sport blank unless given.
 */
package fi.galrenex.declaration

internal data class JoinTarget(
    val connection: JoinConnection,
    val contextId: String = "",
    val sport: String = "",
)
