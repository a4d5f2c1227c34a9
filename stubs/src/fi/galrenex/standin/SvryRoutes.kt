// Plain stand-in for the competition server and the venue relay: the svry part.
package fi.galrenex.standin

internal fun StandIn.svryRoutes() {
}
