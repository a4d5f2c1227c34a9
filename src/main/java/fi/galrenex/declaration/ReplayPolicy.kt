/*
 * Validates and resolves replay clip URLs against an https backend root, and turns an athlete's
 * clip list in a JSON payload into OwnReplay values. ownClips calls url and extension on each
 * entry. confirmed re-parses a fresh payload through ownClips and then checks the clip with
 * isCurrent. copyBounded streams a download under a size cap with a cancel check. cacheDirectory
 * creates the "replays" cache folder, and cleanup deletes expired cache files from it.
 */
package fi.galrenex.declaration

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.util.UUID
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

object ReplayPolicy {
    /**
     * 64 MiB (67,108,864 bytes) is the upper bound for a clip's size_bytes in ownClips and for the
     * limit in copyBounded; CACHE_AGE_MS is one hour (3,600,000 ms).
     */
    const val MAX_BYTES = 64L * 1024 * 1024
    const val MAX_METADATA_BYTES = 2L * 1024 * 1024
    const val CACHE_AGE_MS = 60L * 60 * 1000

    /**
     * Used with matches, so the whole path must be exactly this prefix plus one UUID, with hex
     * digits in either case; a trailing slash or an extra segment is rejected.
     */
    private val clipPath = Regex(
        "/api/public/replay_clips/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
    )
    /**
     * Matches 36 lowercase-hex-or-hyphen characters, a supported extension and an optional
     * ".part". For example "….mp4.part" is accepted but an uppercase hex name is not, so cleanup
     * deletes nothing else.
     */
    private val cacheName = Regex("[0-9a-f-]{36}\\.(mp4|webm|ogv)(\\.part)?")

    // Resolves a clip source against the backend root; only same-origin replay clip paths are accepted.
    fun url(backend: String, source: String): String {
        // The backend must be a bare https origin, with no user info, query or fragment, and a
        // path of only "" or "/".
        val base = URI(backend)
        require(
            base.scheme == "https" && !base.host.isNullOrBlank() && base.rawUserInfo == null &&
                base.rawPath in listOf("", "/") && base.rawQuery == null && base.rawFragment == null,
        )
        val clip = URI(source)
        // An opaque URI has a null raw path; the empty fallback then fails the clipPath match.
        val path = clip.rawPath ?: ""
        require(
            !clip.isOpaque && clip.rawUserInfo == null && clip.rawQuery == null &&
                clip.rawFragment == null && clipPath.matches(path),
        )
        val root = backend.toHttpUrl()
        // An absolute source must have the same scheme, host and port as the root once parsed by
        // OkHttp, so an explicit default port such as ":443" still matches. A relative source with
        // an authority, such as "//other/api/…", is rejected.
        if (clip.isAbsolute) {
            val replay = source.toHttpUrl()
            require(
                replay.scheme == root.scheme && replay.host == root.host &&
                    replay.port == root.port,
            )
        } else {
            require(clip.rawAuthority == null)
        }
        // The result keeps the backend's origin and takes only the clip's raw path, so an absolute
        // source contributes nothing beyond its path.
        return root.newBuilder().encodedPath(clip.rawPath!!).build().toString()
    }

    /**
     * Parameters after ';' are dropped and case is ignored, so "Video/MP4; codecs=x" gives "mp4";
     * any other type throws IllegalArgumentException.
     */
    fun extension(mime: String): String = when (mime.substringBefore(';').trim().lowercase()) {
        "video/mp4" -> "mp4"
        "video/webm" -> "webm"
        "video/ogg" -> "ogv"
        else -> throw IllegalArgumentException("Videomuoto ei ole tuettu")
    }

    fun ownClips(backend: String, payload: JSONObject): List<OwnReplay> {
        // A missing competition object or id yields "", which makes the method return an empty
        // list below.
        val competition = payload.optJSONObject("competition")?.optString("id") ?: ""
        val athlete = payload.optJSONObject("athlete") ?: return emptyList()
        val athleteId = athlete.optString("id")
        if (competition.isBlank() || athleteId.isBlank()) return emptyList()
        val clips = athlete.optJSONArray("replay_clips") ?: return emptyList()
        // Only the last 100 entries are considered; invalid entries are skipped.
        return (maxOf(0, clips.length() - 100) until clips.length()).mapNotNull { index ->
            runCatching {
                val source = clips.getJSONObject(index).getJSONObject("clip")
                require(
                    source.getString("competition_id") == competition &&
                        source.getString("competitor_id") == athleteId &&
                        source.getString("media_context_id").isNotBlank(),
                )
                val url = url(backend, source.getString("source_url"))
                // Parsing and re-printing the UUID gives its lowercase form, which the lowercased
                // clip_id must equal.
                val urlId = UUID.fromString(url.substringAfterLast('/')).toString()
                require(source.getString("clip_id").lowercase() == urlId)
                val mime = source.getString("mime_type").substringBefore(';').trim().lowercase()
                // Called only so that an unsupported type throws; the result is discarded.
                extension(mime)
                // A missing size becomes -1, which fails the range check, as does 0.
                val size = source.optLong("size_bytes", -1)
                require(size in 1..MAX_BYTES)
                OwnReplay(
                    urlId,
                    url,
                    source.optString("title", "Nostovideo").take(160),
                    mime,
                    competition,
                    athleteId,
                    source.getString("media_context_id"),
                )
            }.getOrNull()
        }.distinctBy { it.id }.reversed()
    }

    fun isCurrent(
        expected: ReplayIdentity,
        current: ReplayIdentity,
        clip: OwnReplay,
        clips: List<OwnReplay>,
    ): Boolean {
        // A blank joinedCompetitionId skips the competition check; a differing identity or a blank
        // tokenHash always fails.
        if (expected != current || expected.tokenHash.isBlank() ||
            current.joinedCompetitionId.isNotBlank() && current.joinedCompetitionId != clip.competitionId
        ) {
            return false
        }
        // Every field but the title must match, so a renamed clip still counts as current.
        return clips.any {
            it.id == clip.id && it.url == clip.url && it.mime == clip.mime &&
                it.competitionId == clip.competitionId && it.athleteId == clip.athleteId &&
                it.mediaContextId == clip.mediaContextId
        }
    }

    fun confirmed(
        expected: ReplayIdentity,
        current: ReplayIdentity,
        clip: OwnReplay,
        payload: JSONObject,
    ): Boolean {
        // A missing device object gives null. The clips are re-parsed against expected.backend, so
        // their URLs resolve against the same root as the stored clip.
        val deviceId = payload.optJSONObject("device")?.optString("device_id")
        return deviceId == expected.deviceId &&
            isCurrent(expected, current, clip, ownClips(expected.backend, payload))
    }

    @Throws(IOException::class)
    fun copyBounded(
        input: InputStream,
        output: OutputStream,
        length: Long,
        limit: Long = MAX_BYTES,
        cancelled: () -> Boolean = { false },
    ): Long {
        // A length of -1 means unknown; a known length must lie in 1..limit.
        require(limit in 1..MAX_BYTES && (length == -1L || length in 1..limit)) {
            "Videotiedosto on tyhja tai liian suuri"
        }
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        // cancelled is polled only between reads, so a blocking read is not interrupted.
        while (!cancelled()) {
            val read = input.read(buffer)
            if (read < 0) {
                // At end of stream an empty download fails, and a known length must equal the byte
                // count exactly.
                require(total > 0 && (length < 0 || total == length)) { "Lataus jai kesken" }
                return total
            }
            total += read
            // The check runs before write, so a chunk that crosses the limit is never written.
            require(total <= limit) { "Lataus ylittaa kokorajan" }
            output.write(buffer, 0, read)
        }
        throw IllegalStateException("Lataus peruttiin")
    }

    @Throws(IOException::class)
    fun cacheDirectory(cache: File): File {
        val root = File(cache, "replays")
        // Comparing canonical paths rejects a "replays" entry that resolves elsewhere, for example
        // a symlink.
        require(root.canonicalFile == File(cache.canonicalFile, "replays"))
        if (!root.isDirectory) check(root.mkdirs())
        return root
    }

    @Throws(IOException::class)
    fun cleanup(
        root: File,
        now: Long = System.currentTimeMillis(),
        all: Boolean = false,
    ) {
        // listFiles returns null when root is not a readable directory, and then nothing is
        // deleted. A file modified 3,600,000 ms ago is deleted, one modified 3,599,999 ms ago is
        // kept. The first failed delete throws and stops the loop.
        root.listFiles()?.forEach { file ->
            if (
                file.isFile && file.canonicalFile.parentFile == root.canonicalFile &&
                cacheName.matches(file.name) &&
                (all || now - file.lastModified() >= CACHE_AGE_MS)
            ) {
                check(file.delete())
            }
        }
    }
}
