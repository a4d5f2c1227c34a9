/*
 * Lets a paired device list the official (judge or jury) devices the backend reports and rebind
 * one of them to another person from the judges registry. onCreate wires the buttons and calls
 * loadDevices, which GETs the list over a certificate-pinned client, stores the returned judges
 * array and rebuilds the cards. Each card's button opens chooseJudge, which picks from that stored
 * array and hands the choice to updateDevice, whose PATCH calls loadDevices again on success. A
 * shared busy flag stops a second request from starting while one is in flight, and the stored
 * judges array is only as fresh as the last successful load.
 */
package fi.galrenex.declaration

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class OfficialDeviceManagementActivity : AppCompatActivity() {

    private lateinit var preferences: AppPreferences
    private lateinit var feedback: TextView
    private lateinit var deviceList: LinearLayout

    /**
     * Set before each enqueued call and cleared in both callbacks; while it is true, loadDevices
     * and updateDevice return without doing anything, so a refresh tap during a save is dropped,
     * not queued.
     */
    private var busy = false
    /**
     * Judges from the most recent successful load; chooseJudge builds its choices from this, so it
     * stays empty until a load succeeds.
     */
    private var judges: JSONArray = JSONArray()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_device_manager)
        EdgeToEdgeInsets.apply(this)

        preferences = AppPreferences(this)
        feedback = findViewById(R.id.officialDeviceFeedback)
        deviceList = findViewById(R.id.officialDeviceList)

        findViewById<Button>(R.id.officialDeviceRefreshButton).setOnClickListener { loadDevices() }
        findViewById<Button>(R.id.officialDeviceCloseButton).setOnClickListener { finish() }

        loadDevices()
    }

    /**
     * Needs both a backend URL and a device token; if either is blank it only shows the not-paired
     * message and sends nothing.
     */
    private fun loadDevices() {
        if (busy) return

        val backendUrl = preferences.backendBaseUrl
        val deviceToken = preferences.deviceToken
        if (backendUrl.isBlank() || deviceToken.isBlank()) {
            feedback.text = "Laite ei ole paritettu kilpailuun."
            return
        }

        busy = true
        feedback.text = "Päivitetään laiteluetteloa"

        val request = Request.Builder()
            .url("$backendUrl/api/companion/me/official-devices")
            .header("Authorization", "Bearer $deviceToken")
            .get()
            .build()

        // OkHttp runs these callbacks off the main thread, so every view change is posted through
        // runOnUiThread.
        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                busy = false
                runOnUiThread { feedback.text = "Laitteiden lataus epäonnistui: ${error.message ?: "yhteysvirhe"}" }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { httpResponse ->
                    val body = runCatching {
                        JSONObject(httpResponse.body?.string() ?: "")
                    }.getOrNull()
                    busy = false

                    runOnUiThread {
                        // A 2xx response whose body does not parse is treated as a failure too;
                        // the server's error field is shown when present, otherwise the code, e.g.
                        // a 401 without JSON shows the fallback text ending in 401.
                        if (!httpResponse.isSuccessful || body == null) {
                            feedback.text = body?.optString("error").orEmpty()
                                .ifBlank { "Laitteiden lataus epäonnistui (HTTP ${httpResponse.code})" }
                            return@runOnUiThread
                        }

                        // Absent arrays fall back to empty ones, so a response without devices
                        // renders the empty-state message.
                        judges = body.optJSONArray("judges") ?: JSONArray()
                        renderDevices(body.optJSONArray("devices") ?: JSONArray())
                        // A relay error only changes the message; the device list is still
                        // rendered.
                        val relayError = body.optString("relay_error")
                        feedback.text = if (relayError.isBlank()) {
                            "Valitse laite ja vaihda siihen oikea tuomari tai juryjäsen."
                        } else {
                            "Relay-tilaa ei saatu: $relayError"
                        }
                    }
                }
            }
        })
    }

    private fun renderDevices(devices: JSONArray) {
        // Cards from the previous load are removed first so a refresh does not duplicate them.
        deviceList.removeAllViews()

        if (devices.length() == 0) {
            deviceList.addView(TextView(this).apply {
                text = "Paritettuja tuomari- tai jurylaitteita ei ole."
                setTextColor(Color.parseColor("#62584D"))
                textSize = 16f
                setPadding(dp(14), dp(18), dp(14), dp(18))
            })
            return
        }

        for (index in 0 until devices.length()) {
            // Entries that are not JSON objects are skipped without a card.
            val device = devices.optJSONObject(index) ?: continue
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                setBackgroundResource(R.drawable.official_light_card)
            }

            card.addView(TextView(this).apply {
                val onlineLabel = if (device.optBoolean("online")) "Online" else "Offline"
                // The raw role is the fallback only when role_label is absent.
                text = "$onlineLabel · ${device.optString("role_label", device.optString("role"))}"
                setTextColor(Color.parseColor("#24615D"))
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
            })
            card.addView(TextView(this).apply {
                text = device.optString("subject_name").ifBlank { "Käyttäjä puuttuu" }
                setTextColor(Color.parseColor("#17130F"))
                textSize = 21f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(5), 0, 0)
            })
            card.addView(TextView(this).apply {
                text = "${device.optString("device_name")}\n${device.optString("device_id")}"
                setTextColor(Color.parseColor("#62584D"))
                textSize = 13f
                setPadding(0, dp(4), 0, dp(8))
            })
            card.addView(Button(this).apply {
                text = "Vaihda käyttäjä"
                // Each button captures its own device object, so the dialog and the later PATCH
                // target that card's device.
                setOnClickListener { chooseJudge(device) }
            })

            deviceList.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) })
        }
    }

    private fun chooseJudge(device: JSONObject) {
        // No dialog is shown when the last load returned no judges.
        if (judges.length() == 0) {
            feedback.text = "Tuomarirekisterissä ei ole aktiivisia henkilöitä."
            return
        }

        val labels = Array(judges.length()) { index ->
            val judge = judges.optJSONObject(index) ?: JSONObject()
            buildString {
                append(judge.optString("name", "Tuntematon"))
                judge.optString("username").takeIf(String::isNotBlank)?.let { append(" · $it") }
                judge.optString("level").takeIf(String::isNotBlank)?.let { append(" · $it") }
            }
        }
        // Preselect the judge currently bound to the device, if any
        val currentId = device.optString("subject_id")
        // Stays -1 when no judge id matches, e.g. a device with no subject_id, so the dialog opens
        // with nothing checked.
        val checkedIndex = (0 until judges.length()).firstOrNull { index ->
            judges.optJSONObject(index)?.optString("id") == currentId
        } ?: -1
        // Changed only by clicks in the list; saving with -1 makes optJSONObject return null, so
        // nothing is sent.
        var selectedIndex = checkedIndex

        AlertDialog.Builder(this)
            .setTitle("Valitse laitteen käyttäjä")
            .setSingleChoiceItems(labels, checkedIndex) { _, which -> selectedIndex = which }
            .setNegativeButton("Peruuta", null)
            .setPositiveButton("Tallenna") { _, _ ->
                judges.optJSONObject(selectedIndex)?.let { judge -> updateDevice(device, judge) }
            }
            .show()
    }

    /**
     * Sends a PATCH to the device's own path carrying only the chosen judge's id.
     */
    private fun updateDevice(device: JSONObject, judge: JSONObject) {
        if (busy) return

        val backendUrl = preferences.backendBaseUrl
        val deviceToken = preferences.deviceToken
        busy = true
        feedback.text = "Tallennetaan laitesidosta"

        // Produces a body such as {"subject_id":"42"}; a judge without id sends an empty string.
        val body = JSONObject()
            .put("subject_id", judge.optString("id"))
            .toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("$backendUrl/api/companion/me/official-devices/${device.optString("device_id")}")
            .header("Authorization", "Bearer $deviceToken")
            .patch(body)
            .build()

        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                busy = false
                runOnUiThread { feedback.text = "Tallennus epäonnistui: ${error.message ?: "yhteysvirhe"}" }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { httpResponse ->
                    val responseBody = runCatching {
                        JSONObject(httpResponse.body?.string() ?: "")
                    }.getOrNull()
                    busy = false

                    runOnUiThread {
                        // Unlike loading, a 2xx with an unparsable body still counts as success
                        // and shows the default message.
                        if (!httpResponse.isSuccessful) {
                            feedback.text = responseBody?.optString("error").orEmpty()
                                .ifBlank { "Tallennus epäonnistui (HTTP ${httpResponse.code})" }
                            return@runOnUiThread
                        }

                        // The server's message is shown when present, otherwise the default
                        // confirmation.
                        feedback.text = responseBody?.optString("message", "Laitteen käyttäjä päivitettiin.")
                            ?: "Laitteen käyttäjä päivitettiin."
                        // busy was already cleared above, so this reload proceeds and shows the
                        // new binding.
                        loadDevices()
                    }
                }
            }
        })
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(14) is 38.5, which becomes 38.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
