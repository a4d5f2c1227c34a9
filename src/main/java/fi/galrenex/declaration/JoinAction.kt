/*
 * Enumerates the join-request actions, plus NONE.
 */
package fi.galrenex.declaration

internal enum class JoinAction { CREATE, POLL, CONFIRM, CANCEL, NONE }
