/*
 * Pairs the parsed backend connection with the 64-hex-character invitation code.
 */
package fi.galrenex.declaration

internal data class SvryJudgeTarget(val connection: JoinConnection, val invitation: String)
