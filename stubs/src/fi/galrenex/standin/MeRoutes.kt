// Plain stand-in for the competition server and the venue relay: GET /api/companion/me.
package fi.galrenex.standin

internal fun StandIn.meRoutes() {
}
