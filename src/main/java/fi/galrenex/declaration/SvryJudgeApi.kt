/*
 * Builds OkHttp requests for the three judge endpoints under the connection's backend. Running
 * them and access to the client are delegated to a JoinApi built from the same connection.
 */
package fi.galrenex.declaration

import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SvryJudgeApi(connection: JoinConnection) {
    private val transport = JoinApi(connection)
    private val base = connection.backend.toHttpUrl()

    val client: OkHttpClient
        get() = transport.client

    fun request(action: String, token: String = "", body: JSONObject? = null): Request {
        require(action in setOf("claim", "me", "clock"))
        // "claim" is sent without a token; every other action needs a 64-char hex token.
        require(token.isEmpty().let { if (action == "claim") it else !it && token.matches(Regex("[0-9a-f]{64}")) })
        // "me" must be a bodiless GET, while "claim" and "clock" must carry a body and are sent as
        // POST.
        require((action == "me") == (body == null))
        return Request.Builder()
            .url(base.newBuilder().encodedPath("/api/strength_bench/judge/$action").build())
            .header("Accept", "application/json")
            .apply {
                // After the checks above a token is present for every action except "claim".
                if (token.isNotEmpty()) header("Authorization", "SvryJudge $token")
                if (body != null) {
                    post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                } else {
                    get()
                }
            }
            .build()
    }

    /**
     * Returns JoinApi's Call unchanged.
     */
    fun execute(request: Request, callback: (Result<JSONObject>) -> Unit): Call =
        transport.execute(request, callback)
}
