// Plain stand-in for the competition server and the venue relay: the declaration part.
package fi.galrenex.standin

internal fun StandIn.declarationRoutes() {
}
