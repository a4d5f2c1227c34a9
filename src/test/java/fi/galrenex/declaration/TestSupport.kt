package fi.galrenex.declaration

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import fi.galrenex.standin.StandIn
import fi.galrenex.standin.approveJoin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in competition server and relay for one test, on free loopback ports. */
class StandInRule : ExternalResource() {
    lateinit var standIn: StandIn

    override fun before() {
        // FileProvider keeps each authority's roots statically, with the cache folder of the first
        // test that used it; every Robolectric test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        standIn = StandIn().start()
    }

    override fun after() {
        standIn.close()
    }
}

val application: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [condition] holds, while the app's network callbacks arrive. */
fun waitFor(what: String = "condition", timeoutMillis: Long = 30_000L, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Another paired [device] posts [body] to the stand-in's [path], as its own app does; the call must succeed. */
fun postAs(standIn: StandIn, device: JSONObject, path: String, body: JSONObject) {
    val request = Request.Builder().url("${standIn.backend}$path").header("Authorization", "Bearer ${device.getString("token")}")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    PinnedHttpClient.build(standIn.pin).newCall(request).execute().use { assertTrue(it.isSuccessful) }
}

private fun JoinApi.call(request: Request): JSONObject {
    val latch = CountDownLatch(1)
    var result: Result<JSONObject>? = null
    execute(request) { result = it; latch.countDown() }
    check(latch.await(10, TimeUnit.SECONDS)) { "no answer to ${request.url}" }
    return result!!.getOrThrow()
}

/**
 * Pairs this app with the stand-in the way JoinDeviceActivity does (event check, join request,
 * approval by the stand-in's admin call, in place of [replaceDeviceId] if given, poll, confirmation)
 * and stores the receipt in AppPreferences. Returns the receipt.
 */
internal fun pair(
    standIn: StandIn,
    roles: List<String>,
    subjectId: String = "",
    contextId: String = "sm-voimanosto-2026",
    actorKind: String = "athlete",
    replaceDeviceId: String = "",
): JoinReceipt {
    val link = "galrenex://join?backend=${standIn.backend}&relay=${standIn.relayUrl}" +
        "&context_id=$contextId&cert_sha256=${standIn.pin}"
    val target = JoinProtocol.target(link)
    val api = JoinApi(target.connection)
    val event = JoinProtocol.event(api.call(api.request("/api/companion/join/event", contextId = contextId)), target)
    var pending = JoinProtocol.newPending(event, "Testipuhelin", "Testaaja", actorKind)
    pending = JoinProtocol.status(api.call(api.request("/api/companion/join/requests", "POST", pending.createBody())), pending, created = true)
    standIn.approveJoin(pending.code, roles, subjectId, replaceDeviceId)
    val base = "/api/companion/join/requests/${pending.requestId}"
    pending = JoinProtocol.status(api.call(api.request(base, proof = pending.proof)), pending).confirm()
    val confirm = JSONObject().put("approval_id", pending.confirmedApprovalId).put("confirm", true)
    val receipt = JoinProtocol.receipt(api.call(api.request("$base/confirm", "POST", confirm, pending.proof)), pending)
    AppPreferences(application).completeJoin(receipt)
    return receipt
}
