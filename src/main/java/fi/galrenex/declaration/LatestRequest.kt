package fi.galrenex.declaration

/**
 * Holds the one request whose result still counts; a newer one supersedes it.
 */
internal class LatestRequest<T : Any> {
    private var current: T? = null

    /** Returns the request that the new one supersedes. */
    @Synchronized
    fun replace(request: T): T? = current.also { current = request }

    /** False once the request was superseded or cleared. */
    @Synchronized
    fun complete(request: T): Boolean = (current === request).also { if (it) current = null }

    @Synchronized
    fun clear(): T? = current.also { current = null }
}
