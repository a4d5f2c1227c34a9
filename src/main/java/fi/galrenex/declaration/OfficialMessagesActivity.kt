/*
 * Shows a competition's message list from a backend and lets the device send new messages to an
 * allowed recipient scope or reply to an existing message. onResume and matching companion
 * broadcasts call loadMessages. It GETs the list with the device bearer token over a pinned
 * client, then on the UI thread stores the subjects, rebuilds the recipient and target spinners
 * and redraws the message cards. New messages and replies both go through postMessage, which
 * reloads the list after a successful send. A shared busy flag allows one request at a time; a
 * load requested meanwhile sets refreshAfterBusy and is replayed by consumePendingRefresh when the
 * running request ends.
 */
package fi.galrenex.declaration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Spinner positions are used as list indexes: scopeIds lines up with recipientSpinner items and
 * targetSubjects with targetSpinner items, so each list must be replaced together with its
 * adapter.
 */
class OfficialMessagesActivity : AppCompatActivity() {

    private lateinit var preferences: AppPreferences
    private lateinit var feedback: TextView
    private lateinit var composePanel: LinearLayout
    private lateinit var recipientSpinner: Spinner
    private lateinit var targetSpinner: Spinner
    private lateinit var categorySpinner: Spinner
    private lateinit var bodyInput: EditText
    private lateinit var messageList: LinearLayout

    /**
     * Scope ids in the same order as the recipient spinner's labels, after sorting by SCOPE_ORDER.
     */
    private val scopeIds = mutableListOf<String>()
    /**
     * Last "subjects" object from the server, with "athletes" and "judges" arrays; read by
     * updateTargetSpinner and recipientLabel.
     */
    private var subjects = JSONObject()
    /**
     * The subject array the target spinner currently shows; empty for scopes that need no
     * individual target.
     */
    private var targetSubjects = JSONArray()
    /**
     * True while a GET or POST is in flight; it is set on the main thread and cleared in OkHttp's
     * background callbacks before the UI work is posted.
     */
    private var busy = false
    private var receiverRegistered = false
    /**
     * Set when loadMessages is called during a request, so that load is run later instead of being
     * dropped.
     */
    private var refreshAfterBusy = false

    private val companionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only "companion_message" events trigger a quiet reload; other event types on the
            // same action are ignored.
            if (intent?.getStringExtra("event_type") == "companion_message") {
                loadMessages(showLoading = false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_messages)

        EdgeToEdgeInsets.apply(this)

        preferences = AppPreferences(this)
        feedback = findViewById(R.id.officialMessagesFeedback)
        composePanel = findViewById(R.id.officialMessagesComposePanel)
        recipientSpinner = findViewById(R.id.officialMessagesRecipientSpinner)
        targetSpinner = findViewById(R.id.officialMessagesTargetSpinner)
        categorySpinner = findViewById(R.id.officialMessagesCategorySpinner)
        bodyInput = findViewById(R.id.officialMessagesBody)
        messageList = findViewById(R.id.officialMessagesList)

        // Labels are built in CATEGORY_IDS order, so sendNewMessage can map the selected position
        // straight back to a category id.
        categorySpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            CATEGORY_IDS.map { CATEGORY_LABELS[it] ?: it }
        )

        recipientSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The target list depends on the chosen scope, so it is rebuilt on every recipient
                // change.
                updateTargetSpinner()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        findViewById<Button>(R.id.officialMessagesRefreshButton).setOnClickListener {
            loadMessages(showLoading = true)
        }
        findViewById<Button>(R.id.officialMessagesCloseButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.officialMessagesSendButton).setOnClickListener { sendNewMessage() }
    }

    override fun onStart() {
        super.onStart()
        // The flag keeps the receiver from being registered twice; RECEIVER_NOT_EXPORTED keeps
        // other apps' broadcasts from reaching it.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                this,
                companionReceiver,
                IntentFilter("fi.galrenex.declaration.COMPANION_EVENT"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads with the loading text each time the screen returns to the foreground.
        loadMessages(showLoading = true)
    }

    override fun onStop() {
        // Pairs with onStart so no events arrive while stopped; the flag avoids unregistering a
        // receiver that is not registered, which would throw.
        if (receiverRegistered) {
            unregisterReceiver(companionReceiver)
            receiverRegistered = false
        }
        super.onStop()
    }

    private fun loadMessages(showLoading: Boolean) {
        // The deferred load runs through consumePendingRefresh when the current request finishes.
        if (busy) {
            refreshAfterBusy = true
            return
        }
        val baseUrl = preferences.backendBaseUrl
        val token = preferences.deviceToken
        // With no URL or token no request is made and busy stays false.
        if (baseUrl.isBlank() || token.isBlank()) {
            feedback.text = "Laite ei ole paritettu kilpailuun."
            return
        }

        busy = true
        if (showLoading) feedback.text = "Päivitetään viestejä"

        val request = Request.Builder()
            .url("$baseUrl/api/companion/messages")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        // enqueue is asynchronous and its callbacks run off the main thread, so every view change
        // is wrapped in runOnUiThread.
        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                busy = false
                runOnUiThread {
                    feedback.text = "Viestien lataus epäonnistui: ${error.message ?: "yhteysvirhe"}"
                    consumePendingRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read here, before use closes the response; an empty or invalid
                    // body gives null instead of throwing.
                    val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    // Cleared before posting to the UI thread so the consumePendingRefresh call
                    // inside the posted block sees busy as false.
                    busy = false
                    runOnUiThread {
                        if (!it.isSuccessful || json == null) {
                            // The server's "error" text is preferred; with no such text, a 500
                            // reply shows the fallback message ending in "(HTTP 500)".
                            feedback.text = json?.optString("error").orEmpty().ifBlank {
                                "Viestien lataus epäonnistui (HTTP ${it.code})"
                            }
                            consumePendingRefresh()
                            return@runOnUiThread
                        }
                        // subjects must be replaced before configureRecipients, because that call
                        // ends in updateTargetSpinner, which reads subjects.
                        subjects = json.optJSONObject("subjects") ?: JSONObject()
                        configureRecipients(json.optJSONArray("allowed_recipients") ?: JSONArray())
                        val messages = json.optJSONArray("messages") ?: JSONArray()
                        renderMessages(messages)
                        feedback.text = if (messages.length() == 0) "Ei viestejä." else "${messages.length()} viestiä"
                        consumePendingRefresh()
                    }
                }
            }
        })
    }

    private fun configureRecipients(allowed: JSONArray) {
        // The previous choice is kept by id, not position, because the rebuilt list may be ordered
        // or filled differently.
        val previousScopeId = scopeIds.getOrNull(recipientSpinner.selectedItemPosition).orEmpty()
        scopeIds.clear()
        for (index in 0 until allowed.length()) {
            val scopeId = allowed.optString(index)
            if (scopeId.isNotBlank()) scopeIds.add(scopeId)
        }
        // Scopes missing from SCOPE_ORDER go after the known ones
        scopeIds.sortBy { scopeId ->
            val index = SCOPE_ORDER.indexOf(scopeId)
            if (index >= 0) index else 999
        }
        // With no allowed scopes the compose panel is hidden and the old recipient adapter is left
        // unchanged.
        composePanel.visibility = if (scopeIds.isEmpty()) View.GONE else View.VISIBLE
        if (scopeIds.isEmpty()) return

        // Scopes without an entry in SCOPE_LABELS are shown by their raw id.
        recipientSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            scopeIds.map { SCOPE_LABELS[it] ?: it }
        )
        // If "jury" was selected and is now at index 1, index 1 is selected again; if it is gone,
        // the new adapter's default selection remains.
        val restoredIndex = scopeIds.indexOf(previousScopeId)
        if (restoredIndex >= 0) recipientSpinner.setSelection(restoredIndex)
        // Called directly so the targets match the restored scope without relying on the selection
        // listener.
        updateTargetSpinner()
    }

    private fun updateTargetSpinner() {
        val scopeId = scopeIds.getOrNull(recipientSpinner.selectedItemPosition).orEmpty()
        // The chosen subject's id is read from the list the spinner still shows, so a reload
        // restores the same person below.
        val previousTargetId = targetSubjects.optJSONObject(targetSpinner.selectedItemPosition)?.optString("id").orEmpty()
        // Only the athlete and judge scopes have subject lists; for every other scope
        // targetSubjects becomes empty.
        targetSubjects = when (scopeId) {
            "athlete" -> subjects.optJSONArray("athletes") ?: JSONArray()
            "judge" -> subjects.optJSONArray("judges") ?: JSONArray()
            else -> JSONArray()
        }
        val requiresTarget = scopeId == "athlete" || scopeId == "judge"
        targetSpinner.visibility = if (requiresTarget) View.VISIBLE else View.GONE
        // For scopes without a target the spinner is hidden, and its old adapter stays in place.
        if (!requiresTarget) return

        // A subject named "A" with lot_no 7 and level "B" is labelled "A · LOT 7 · B"; a lot of 0
        // or none, or a blank level, drops that part.
        val labels = (0 until targetSubjects.length()).map { index ->
            val item = targetSubjects.optJSONObject(index) ?: JSONObject()
            buildString {
                append(item.optString("name", "Tuntematon"))
                val lot = item.optInt("lot_no", 0)
                if (lot > 0) append(" · LOT ").append(lot)
                val level = item.optString("level")
                if (level.isNotBlank()) append(" · ").append(level)
            }
        }
        targetSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            labels
        )
        val restoredTarget = (0 until targetSubjects.length()).indexOfFirst { targetSubjects.optJSONObject(it)?.optString("id") == previousTargetId }
        // An empty previous id is skipped, because optString returns "" for subjects without an id
        // and would otherwise match them.
        if (previousTargetId.isNotEmpty() && restoredTarget >= 0) targetSpinner.setSelection(restoredTarget)
    }

    private fun sendNewMessage() {
        // The scope is read from scopeIds by spinner position; an out-of-range position gives a
        // blank id and the message below.
        val scopeId = scopeIds.getOrNull(recipientSpinner.selectedItemPosition).orEmpty()
        val body = bodyInput.text.toString().trim()
        if (scopeId.isBlank()) {
            feedback.text = "Valitse vastaanottaja."
            return
        }
        if (body.isBlank()) {
            feedback.text = "Kirjoita viesti."
            bodyInput.requestFocus()
            return
        }

        val payload = JSONObject()
            .put("recipient_scope", scopeId)
            .put("category", CATEGORY_IDS.getOrElse(categorySpinner.selectedItemPosition) { "general" })
            .put("body", body)
        if (scopeId == "athlete" || scopeId == "judge") {
            // optJSONObject returns null for an index outside the array, such as when the subject
            // list is empty.
            val target = targetSubjects.optJSONObject(targetSpinner.selectedItemPosition)
            if (target == null) {
                feedback.text = "Valitse viestin vastaanottaja."
                return
            }
            payload.put("recipient_subject_id", target.optString("id"))
        }

        // The input is cleared only after the server accepts the message, so a failed send keeps
        // the text.
        postMessage(payload) {
            bodyInput.text.clear()
        }
    }

    private fun renderMessages(messages: JSONArray) {
        messageList.removeAllViews()
        // Walks the array from last to first, so the array's last element becomes the top card.
        for (index in messages.length() - 1 downTo 0) {
            // Entries that are not JSON objects are skipped.
            val item = messages.optJSONObject(index) ?: continue
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                setBackgroundResource(R.drawable.official_light_card)
            }

            card.addView(TextView(this).apply {
                text = item.optString("sender_name", "GALRENEX") + " · " +
                    item.optString("created_at").replace('T', ' ').removeSuffix("Z").take(19)
                setTextColor(Color.parseColor("#24615D"))
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
            })
            card.addView(TextView(this).apply {
                text = "Vastaanottaja: ${recipientLabel(item)}"
                setTextColor(Color.parseColor("#62584D"))
                textSize = 13f
                setPadding(0, dp(4), 0, 0)
            })

            // The quoted block is added only when the message carries a reply_to object.
            val replyTo = item.optJSONObject("reply_to")
            if (replyTo != null) {
                card.addView(TextView(this).apply {
                    text = "Vastauksena: ${replyTo.optString("sender_name")} · ${replyTo.optString("body")}"
                    setTextColor(Color.parseColor("#6B5D4F"))
                    textSize = 13f
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                    setBackgroundColor(Color.parseColor("#F1E6D5"))
                })
            }

            card.addView(TextView(this).apply {
                text = item.optString("body")
                setTextColor(Color.parseColor("#17130F"))
                textSize = 17f
                setPadding(0, dp(10), 0, dp(8))
            })

            card.addView(Button(this).apply {
                text = "Vastaa tähän viestiin"
                // Each button captures its own item, so the dialog replies to the message on that
                // card.
                setOnClickListener { openReplyDialog(item) }
            })

            // The bottom margin spaces the cards; dp converts it for the screen density.
            messageList.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) })
        }
    }

    /**
     * Direct replies get a fixed label. Athlete and judge messages show the matching subject's
     * name from the current subjects. Any other scope, or a subject that cannot be found, falls
     * back to the scope label or the raw scope id.
     */
    private fun recipientLabel(message: JSONObject): String {
        val scopeId = message.optString("recipient_scope")
        val targetId = message.optString("recipient_subject_id")
        if (scopeId == "direct") return "suora vastaus"
        if (scopeId == "athlete" || scopeId == "judge") {
            val key = if (scopeId == "athlete") "athletes" else "judges"
            val match = subjects.optJSONArray(key)?.let { array ->
                (0 until array.length()).mapNotNull(array::optJSONObject).firstOrNull {
                    it.optString("id") == targetId
                }
            }
            // If the matched subject has no name, the scope's label is used instead.
            if (match != null) return match.optString("name", SCOPE_LABELS[scopeId] ?: scopeId)
        }
        return SCOPE_LABELS[scopeId] ?: scopeId
    }

    /**
     * The dialog previews at most 240 characters of the original message. The reply payload
     * carries only reply_to_id and body, with no scope or category.
     */
    private fun openReplyDialog(message: JSONObject) {
        val input = EditText(this).apply {
            hint = "Kirjoita vastaus"
            minLines = 3
            maxLines = 5
        }
        AlertDialog.Builder(this)
            .setTitle("Vastaa: ${message.optString("sender_name", "GALRENEX")}")
            .setMessage(message.optString("body").take(240))
            .setView(input)
            .setNegativeButton("Peruuta", null)
            .setPositiveButton("Lähetä") { _, _ ->
                val body = input.text.toString().trim()
                // A blank reply only sets feedback; the dialog still closes, because the positive
                // button dismisses it.
                if (body.isBlank()) {
                    feedback.text = "Tyhjää vastausta ei lähetetty."
                    return@setPositiveButton
                }
                postMessage(JSONObject().put("reply_to_id", message.optString("id")).put("body", body))
            }
            .show()
    }

    private fun postMessage(payload: JSONObject, onSuccess: (() -> Unit)? = null) {
        // While another request is running, the call returns without sending and leaves the
        // feedback text unchanged.
        if (busy) return
        busy = true
        feedback.text = "Lähetetään viestiä"
        val request = Request.Builder()
            .url("${preferences.backendBaseUrl}/api/companion/messages")
            .header("Authorization", "Bearer ${preferences.deviceToken}")
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                busy = false
                runOnUiThread {
                    feedback.text = "Viestin lähetys epäonnistui: ${error.message ?: "yhteysvirhe"}"
                    consumePendingRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    busy = false
                    runOnUiThread {
                        // Unlike the load path, a successful status with an unparsable body still
                        // counts as sent.
                        if (!it.isSuccessful) {
                            feedback.text = json?.optString("error").orEmpty().ifBlank {
                                "Viestin lähetys epäonnistui (HTTP ${it.code})"
                            }
                            consumePendingRefresh()
                            return@runOnUiThread
                        }
                        onSuccess?.invoke()
                        feedback.text = "Viesti lähetettiin."
                        // The pending flag is cleared because the reload that follows already
                        // covers any deferred load.
                        refreshAfterBusy = false
                        loadMessages(showLoading = false)
                    }
                }
            }
        })
    }

    private fun consumePendingRefresh() {
        // Runs a deferred load at most once, and only when no request is in flight.
        if (refreshAfterBusy && !busy) {
            refreshAfterBusy = false
            loadMessages(showLoading = false)
        }
    }

    /**
     * The result is truncated: 16 dp at density 2.75 gives 44 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        // The order must match the category spinner's items, because the selected position indexes
        // this list.
        private val CATEGORY_IDS = listOf(
            "general",
            "technical",
            "jury_request",
            "jury_decision",
            "athlete_question",
            "schedule"
        )
        private val CATEGORY_LABELS = mapOf(
            "general" to "Yleinen",
            "technical" to "Tekninen huomio",
            "jury_request" to "Juryn tarkistus",
            "jury_decision" to "Juryn ratkaisu",
            "athlete_question" to "Urheilijan kysymys",
            "schedule" to "Aikataulu ja tehtävä"
        )
        // Sorting key for allowed scopes: a scope's position in this list sets its place in the
        // recipient spinner.
        val SCOPE_ORDER = listOf("secretary", "jury", "judges", "judge", "athlete", "officials", "public")
        // Display names for scope ids; the same map supplies fallback recipient labels in
        // recipientLabel.
        private val SCOPE_LABELS = mapOf(
            "secretary" to "Kilpailusihteeri",
            "jury" to "Jury",
            "judges" to "Kaikki tuomarit",
            "judge" to "Yksittäinen tuomari tai juryjäsen",
            "athlete" to "Yksittäinen urheilija",
            "officials" to "Kaikki toimitsijalaitteet",
            "public" to "Julkinen kaikille kilpailun käyttäjille"
        )
    }
}
