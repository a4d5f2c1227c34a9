/*
 * Builds and sends join endpoint requests over a client built by PinnedHttpClient from the
 * connection's pin. request checks the path, proof and bearer against fixed rules, then assembles
 * a GET or JSON POST request. execute enqueues that request and hands back a Result holding either
 * the parsed JSON object or the failure.
 */
package fi.galrenex.declaration

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

internal class JoinApi(connection: JoinConnection) {
    /**
     * Redirects are off, so a 3xx answer comes back as is and ends in JoinHttpException.
     * Connecting may take 10 seconds, and the whole call 15.
     */
    val client: OkHttpClient = PinnedHttpClient.build(connection.pin).newBuilder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS).callTimeout(15, TimeUnit.SECONDS).build()
    /**
     * encodedPath below replaces this URL's path, so only the path of the backend URL is
     * overwritten.
     */
    private val base = connection.backend.toHttpUrl()

    fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        proof: String = "",
        bearer: String = "",
        contextId: String? = null,
    ): Request {
        // Accepts four fixed paths plus one pattern: /api/companion/join/requests/ followed by 32
        // lowercase hex digits, optionally ending in /confirm or /cancel. Any other path throws
        // IllegalArgumentException.
        require(
            path in setOf(
                "/api/companion/join/event",
                "/api/companion/join/requests",
                "/api/companion/join/me",
                "/api/companion/me",
            ) || path.matches(Regex("/api/companion/join/requests/[0-9a-f]{32}(/confirm|/cancel)?")),
        )
        // A proof must be 64 lowercase hex digits and is allowed only on per-request paths.
        require(proof.isEmpty() || (proof.matches(Regex("[0-9a-f]{64}")) && path.startsWith("/api/companion/join/requests/")))
        // A bearer token is allowed only on the two me paths and never together with a proof, so
        // at most one Authorization header is set.
        require(bearer.isEmpty() || (proof.isEmpty() && path in setOf("/api/companion/join/me", "/api/companion/me")))
        val url = base.newBuilder().encodedPath(path).apply {
            if (!contextId.isNullOrBlank()) addQueryParameter("context_id", contextId)
        }.build()
        val request = Request.Builder().url(url).header("Accept", "application/json")
        if (proof.isNotEmpty()) request.header("Authorization", "Join $proof")
        if (bearer.isNotEmpty()) request.header("Authorization", "Bearer $bearer")
        if (method == "POST") {
            // A POST without a body sends an empty JSON object. Any method other than GET or POST
            // fails the require below.
            request.post((body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        } else {
            require(method == "GET")
            request.get()
        }
        return request.build()
    }

    /**
     * Runs asynchronously, and the callback is invoked on an OkHttp worker thread. The returned
     * Call lets the caller cancel the request, which is then reported through onFailure.
     */
    fun execute(request: Request, callback: (Result<JSONObject>) -> Unit): Call =
        client.newCall(request).also { call ->
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = callback(Result.failure(e))
                override fun onResponse(call: Call, response: Response) {
                    callback(runCatching {
                        response.use {
                            if (!it.isSuccessful) {
                                // Non-2xx codes become JoinHttpException. Retry-After is kept only
                                // when it is a whole number, so a date value gives null.
                                throw JoinHttpException(it.code, it.header("Retry-After")?.toIntOrNull())
                            }
                            val text = it.body?.string().orEmpty()
                            // An empty body yields an empty object. Malformed JSON is caught by
                            // runCatching and delivered as a failure.
                            if (text.isBlank()) JSONObject() else JSONObject(text)
                        }
                    })
                }
            })
        }
}
