// Plain stand-in for the competition server and the venue relay: the official part.
package fi.galrenex.standin

internal fun StandIn.officialRoutes() {
}
