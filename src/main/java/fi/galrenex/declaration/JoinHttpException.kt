/*
 * An IOException carrying the HTTP status and an optional retry delay in seconds.
 */
package fi.galrenex.declaration

import java.io.IOException

internal class JoinHttpException(
    val status: Int,
    val retryAfterSeconds: Int? = null
) : IOException("HTTP $status")
