/*
 * Shows coordination messages and task requests exchanged between judges and officials
 * coordinators, loaded from a backend through a certificate-pinned OkHttp client. Coordinators can
 * also send new items, and either side can reply or change an item's status. loadItems fetches the
 * list, stores the viewer's permission, judges and task roles, then rebuilds the manager form and
 * every item card. Each write, whether sending, responding or patching, calls loadItems again on
 * success. The busy flag allows one request at a time, and refreshAfterBusy keeps a deferred
 * reload that consumePendingRefresh replays once a failed request has cleared busy. A broadcast
 * receiver, registered only between onStart and onStop, reloads the list when a coordination
 * update event arrives.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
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

class OfficialCoordinationActivity : AppCompatActivity() {
    companion object {
        /**
         * Content type for the JSON bodies of both the send POST and the item-update POST or PATCH
         * requests.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    private lateinit var preferences: AppPreferences
    private lateinit var feedback: TextView
    private lateinit var itemList: LinearLayout
    private lateinit var managerPanel: LinearLayout
    private lateinit var judgeSpinner: Spinner
    private lateinit var kindSpinner: Spinner
    private lateinit var taskRoleSpinner: Spinner
    private lateinit var competitionNameInput: EditText
    private lateinit var competitionDateInput: EditText
    private lateinit var bodyInput: EditText
    private lateinit var syncCheckbox: CheckBox
    /**
     * True from enqueueing a request until its callback. While it is set, loadItems defers itself
     * and sendManagerItem and sendItemUpdate return without doing anything. It is cleared on the
     * OkHttp callback thread before the UI work is posted.
     */
    private var busy = false
    // Set when a refresh is requested while a request is running; handled afterwards.
    private var refreshAfterBusy = false
    private var receiverRegistered = false
    /**
     * Taken from the last successful load and false until then, so the manager panel stays hidden
     * and sending does nothing before the first load succeeds.
     */
    private var canCoordinate = false
    /**
     * Compared with each item's recipient_judge_id to decide whether recipient actions appear; a
     * blank value matches no item.
     */
    private var viewerSubjectId = ""
    /**
     * Replaced as a whole on each successful load. Spinner positions index straight into these
     * arrays, so each array must stay in step with the adapter built from it.
     */
    private var judges = JSONArray()
    private var taskRoles = JSONArray()
    /**
     * Other event types on the same action are ignored.
     */
    private val companionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getStringExtra("event_type") == "official_coordination_updated") {
                loadItems()
            }
        }
    }

    /**
     * Only binds views and listeners; the first network load happens in onResume, which always
     * follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_coordination)
        EdgeToEdgeInsets.apply(this)
        preferences = AppPreferences(this)
        feedback = findViewById(R.id.officialCoordinationFeedback)
        itemList = findViewById(R.id.officialCoordinationList)
        managerPanel = findViewById(R.id.officialCoordinationManagerPanel)
        judgeSpinner = findViewById(R.id.officialCoordinationJudgeSpinner)
        kindSpinner = findViewById(R.id.officialCoordinationKindSpinner)
        taskRoleSpinner = findViewById(R.id.officialCoordinationTaskRoleSpinner)
        competitionNameInput = findViewById(R.id.officialCoordinationCompetitionName)
        competitionDateInput = findViewById(R.id.officialCoordinationCompetitionDate)
        bodyInput = findViewById(R.id.officialCoordinationBody)
        syncCheckbox = findViewById(R.id.officialCoordinationSyncCheckbox)

        findViewById<Button>(R.id.officialCoordinationRefreshButton).setOnClickListener {
            loadItems()
        }
        findViewById<Button>(R.id.officialCoordinationCloseButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.officialCoordinationSendButton).setOnClickListener {
            sendManagerItem()
        }
        // Position 0 is a plain message and position 1 a task request. Both
        // updateManagerFormVisibility and sendManagerItem test position 1, so reordering this list
        // changes what is sent.
        kindSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("Viesti", "Tehtäväpyyntö")
        )
        // Changing the kind shows or hides the task-role spinner and the sync checkbox.
        kindSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) = updateManagerFormVisibility()

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Reloads each time the screen comes to the foreground; if a request is still running, this
     * only marks a pending refresh.
     */
    override fun onResume() {
        super.onResume()
        loadItems()
    }

    override fun onStart() {
        super.onStart()
        // The flag prevents a second registration. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering broadcasts to this receiver.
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

    override fun onStop() {
        // Events sent while the activity is stopped are missed, but the onResume that follows a
        // restart reloads anyway.
        if (receiverRegistered) {
            unregisterReceiver(companionReceiver)
            receiverRegistered = false
        }
        super.onStop()
    }

    /**
     * Fetches the viewer's coordination data with a GET and renders it on the UI thread. Every
     * outcome ends by calling consumePendingRefresh, so a refresh requested meanwhile runs once
     * afterwards.
     */
    private fun loadItems() {
        if (busy) {
            refreshAfterBusy = true
            return
        }
        val baseUrl = preferences.backendBaseUrl
        val token = preferences.deviceToken
        // Returns before busy is set, so an unpaired device never blocks the other requests.
        if (baseUrl.isBlank() || token.isBlank()) {
            feedback.text = "Laite ei ole paritettu kilpailuun."
            return
        }
        busy = true
        feedback.text = "Päivitetään viestejä"
        val request = Request.Builder()
            .url("$baseUrl/api/companion/me/coordination")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // A new client is built for every request from the stored certificate fingerprint.
        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cleared before posting to the UI thread so that consumePendingRefresh there sees
                // busy as false and can start the deferred reload.
                busy = false
                runOnUiThread {
                    feedback.text = "Viestien lataus epäonnistui: ${e.message ?: "yhteysvirhe"}"
                    consumePendingRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // An empty or non-JSON body yields null, which the UI step treats as a failure
                    // even when the HTTP status is successful.
                    val payload = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    busy = false
                    runOnUiThread {
                        if (!it.isSuccessful || payload == null) {
                            // A non-blank server "error" text is preferred over the generic HTTP
                            // code message.
                            feedback.text = payload?.optString("error")?.takeIf { value -> value.isNotBlank() }
                                ?: "Viestien lataus epäonnistui (HTTP ${it.code})"
                            consumePendingRefresh()
                            return@runOnUiThread
                        }
                        canCoordinate = payload.optBoolean("can_coordinate_officials", false)
                        viewerSubjectId = payload.optString("viewer_subject_id")
                        // The old arrays are passed on because the spinners still display them,
                        // which lets renderManagerPanel read the current selections before it
                        // swaps adapters.
                        val previousJudges = judges
                        val previousTaskRoles = taskRoles
                        judges = payload.optJSONArray("judges") ?: JSONArray()
                        taskRoles = payload.optJSONArray("task_roles") ?: JSONArray()
                        renderManagerPanel(payload, previousJudges, previousTaskRoles)
                        val items = payload.optJSONArray("items") ?: JSONArray()
                        renderItems(items)
                        // Counts raw array entries. For example, 3 entries give "3 merkintää" even
                        // if renderItems skipped one that was not an object.
                        feedback.text = if (items.length() == 0) {
                            "Ei viestejä tai tehtäväpyyntöjä."
                        } else {
                            "${items.length()} merkintää"
                        }
                        consumePendingRefresh()
                    }
                }
            }
        })
    }

    private fun renderManagerPanel(payload: JSONObject, previousJudges: JSONArray, previousTaskRoles: JSONArray) {
        // For non-coordinators the panel is hidden and the spinners and inputs are left as they
        // were.
        managerPanel.visibility = if (canCoordinate) View.VISIBLE else View.GONE
        if (!canCoordinate) return

        // The selected judge id is read from the list the spinner still shows, before the adapter is
        // swapped, because a new adapter resets the spinner position; selectJsonById then restores
        // it by id, so the choice survives reordering on the server.
        val selectedJudgeId = selectedJson(judgeSpinner, previousJudges)?.optString("id").orEmpty()
        // Each label is the name followed by the non-blank level and club. For example, name "A",
        // blank level and club "B" give "A · B". A missing name shows "Tuntematon".
        judgeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            (0 until judges.length()).map { index ->
                val item = judges.optJSONObject(index) ?: JSONObject()
                buildString {
                    append(item.optString("name", "Tuntematon"))
                    item.optString("level").takeIf { it.isNotBlank() }?.let { append(" · $it") }
                    item.optString("club").takeIf { it.isNotBlank() }?.let { append(" · $it") }
                }
            }
        )
        // If the previous id is blank or no longer present, the spinner keeps the position the new
        // adapter starts at.
        selectJsonById(judgeSpinner, judges, selectedJudgeId)

        val selectedTaskRole = selectedJson(taskRoleSpinner, previousTaskRoles)?.optString("id").orEmpty()
        taskRoleSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            (0 until taskRoles.length()).map { index ->
                taskRoles.optJSONObject(index)?.optString("label", "Tuntematon tehtävä") ?: "Tuntematon tehtävä"
            }
        )
        selectJsonById(taskRoleSpinner, taskRoles, selectedTaskRole)

        val competition = payload.optJSONObject("competition") ?: JSONObject()
        // Server values fill these fields only when they are empty and not focused, so a reload
        // never overwrites what the coordinator has typed.
        if (!competitionNameInput.hasFocus() && competitionNameInput.text.isBlank()) {
            competitionNameInput.setText(competition.optString("name"))
        }
        if (!competitionDateInput.hasFocus() && competitionDateInput.text.isBlank()) {
            competitionDateInput.setText(competition.optString("date"))
        }
        updateManagerFormVisibility()
    }

    /**
     * Linear search in which the first entry with a matching id wins when ids repeat; a blank id
     * leaves the selection untouched.
     */
    private fun selectJsonById(spinner: Spinner, values: JSONArray, wantedId: String) {
        if (wantedId.isBlank()) return
        for (index in 0 until values.length()) {
            if (values.optJSONObject(index)?.optString("id") == wantedId) {
                spinner.setSelection(index)
                return
            }
        }
    }

    /**
     * Maps the spinner position onto the array. An empty spinner reports a negative position, and
     * any index outside the array returns null.
     */
    private fun selectedJson(spinner: Spinner, values: JSONArray): JSONObject? {
        val index = spinner.selectedItemPosition
        return if (index in 0 until values.length()) values.optJSONObject(index) else null
    }

    private fun updateManagerFormVisibility() {
        // Position 1 is the task-request kind, the same index sendManagerItem checks.
        val isAssignment = kindSpinner.selectedItemPosition == 1
        taskRoleSpinner.visibility = if (isAssignment) View.VISIBLE else View.GONE
        syncCheckbox.visibility = if (isAssignment) View.VISIBLE else View.GONE
    }

    /**
     * Checks a recipient, then a non-blank body, then a task role for assignments, stopping at the
     * first problem with a hint. While busy, or for non-coordinators, the tap is silently ignored.
     */
    private fun sendManagerItem() {
        if (busy || !canCoordinate) return
        val judge = selectedJson(judgeSpinner, judges)
        val body = bodyInput.text.toString().trim()
        if (judge == null) { feedback.text = "Valitse viestin vastaanottaja."; return }
        if (body.isBlank()) { feedback.text = "Kirjoita viesti tai tehtävän ohje."; bodyInput.requestFocus(); return }
        val isAssignment = kindSpinner.selectedItemPosition == 1
        // Read for both kinds but required and sent only for assignments.
        val taskRole = selectedJson(taskRoleSpinner, taskRoles)?.optString("id").orEmpty()
        if (isAssignment && taskRole.isBlank()) { feedback.text = "Valitse tehtävän rooli."; return }
        busy = true
        feedback.text = "Lähetetään"
        // Messages always send an empty task_role and sync_to_competition false, whatever the
        // hidden checkbox shows.
        val payload = JSONObject()
            .put("judge_id", judge.optString("id"))
            .put("kind", if (isAssignment) "assignment" else "message")
            .put("task_role", if (isAssignment) taskRole else "")
            .put("competition_name", competitionNameInput.text.toString().trim())
            .put("competition_date", competitionDateInput.text.toString().trim())
            .put("body", body)
            .put("sync_to_competition", isAssignment && syncCheckbox.isChecked)
            .toString()
        // Uses the stored base URL and token directly; the pairing check is done only in
        // loadItems.
        val request = Request.Builder()
            .url("${preferences.backendBaseUrl}/api/companion/me/coordination")
            .header("Authorization", "Bearer ${preferences.deviceToken}")
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                busy = false
                // The body text is kept on failure so the same message can be sent again.
                runOnUiThread { feedback.text = "Lähetys epäonnistui: ${e.message ?: "yhteysvirhe"}"; consumePendingRefresh() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val result = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    busy = false
                    runOnUiThread {
                        // Unlike loadItems, a successful status with an unparseable body still
                        // counts as sent and shows the default text.
                        if (!it.isSuccessful) {
                            feedback.text = result?.optString("error")?.takeIf { value -> value.isNotBlank() } ?: "Lähetys epäonnistui (HTTP ${it.code})"
                            consumePendingRefresh(); return@runOnUiThread
                        }
                        // The draft is cleared only after the server accepts it.
                        bodyInput.text.clear()
                        feedback.text = result?.optString("message", "Lähetetty.") ?: "Lähetetty."
                        // Any pending refresh is dropped because the reload starts right here, and
                        // busy is already false so loadItems proceeds.
                        refreshAfterBusy = false
                        loadItems()
                    }
                }
            }
        })
    }

    /**
     * Rebuilds every card from scratch on each call; entries that are not objects are skipped.
     */
    private fun renderItems(items: JSONArray) {
        itemList.removeAllViews()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val kind = item.optString("kind")
            val status = item.optString("status")
            // Both sides must be non-blank and equal, so a viewer without a subject id never gets
            // recipient actions.
            val isRecipient = viewerSubjectId.isNotBlank() && viewerSubjectId == item.optString("recipient_judge_id")
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                setBackgroundResource(R.drawable.official_light_card)
            }
            val label = TextView(this).apply {
                // For example, kind "assignment" with status "asked" shows "TEHTÄVÄPYYNTÖ ·
                // ODOTTAA VASTAUSTA"; any other kind is labelled as a message.
                text = "${if (kind == "assignment") "TEHTÄVÄPYYNTÖ" else "VIESTI"} · ${statusLabel(status).uppercase()}"
                setTextColor(statusColor(status))
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
            }
            card.addView(label)
            val detail = TextView(this).apply {
                val people = buildString {
                    append(item.optString("sender_name", "Tuomarivastaava"))
                    // Only coordinators see the recipient line, resolved through the judges list
                    // with the username as fallback.
                    if (canCoordinate) {
                        val recipient = recipientName(item.optString("recipient_judge_id"), item.optString("recipient_username"))
                        if (recipient.isNotBlank()) append("\nVastaanottaja: $recipient")
                    }
                }
                val competitionName = item.optString("competition_name")
                val competitionDate = item.optString("competition_date")
                // When only the date is set, " · " and the date are appended to the end of the
                // people text, because no newline is added.
                val competition = buildString {
                    if (competitionName.isNotBlank()) append("\n$competitionName")
                    if (competitionDate.isNotBlank()) append(" · $competitionDate")
                }
                val roleId = item.optString("task_role")
                // A role id is shown through the current task roles, falling back to the raw id.
                val task = if (roleId.isBlank()) "" else "\nTehtävä: ${taskRoleLabel(roleId)}"
                text = people + competition + task
                setTextColor(Color.parseColor("#17130F"))
                textSize = 19f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(7), 0, dp(5))
            }
            card.addView(detail)
            val body = TextView(this).apply {
                text = item.optString("body")
                setTextColor(Color.parseColor("#342D27"))
                textSize = 16f
            }
            card.addView(body)
            item.optString("manager_note").takeIf { it.isNotBlank() }?.let {
                card.addView(TextView(this).apply {
                    text = "Tuomarivastaavan vastaus: $it"
                    setTextColor(Color.parseColor("#24615D"))
                    textSize = 14f
                    setPadding(0, dp(8), 0, 0)
                })
            }
            item.optString("response_note").takeIf { it.isNotBlank() }?.let {
                card.addView(TextView(this).apply {
                    text = "Vastaanottajan vastaus: $it"
                    setTextColor(Color.parseColor("#62584D"))
                    textSize = 14f
                    setPadding(0, dp(6), 0, 0)
                })
            }
            val actions = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, 0)
            }
            if (isRecipient) {
                // Accept and decline are offered only for assignments that are not yet confirmed,
                // declined or cancelled.
                if (kind == "assignment" && status !in setOf("confirmed", "declined", "cancelled")) {
                    // Acceptance is sent at once with an empty note and no dialog.
                    actions.addView(actionButton("Hyväksy tehtävä") { respond(item, "confirmed") })
                    actions.addView(actionButton("Kieltäydy") { openRecipientResponseDialog(item, "declined") })
                }
                // Replies keep an assignment's current status; plain messages are marked read.
                actions.addView(actionButton("Vastaa tuomarivastaavalle") {
                    openRecipientResponseDialog(item, if (kind == "assignment") status else "read")
                })
            }
            // Coordinator actions appear only on items the viewer did not receive. Cancel is
            // hidden once an item is cancelled, although confirmed or declined assignments can
            // still be cancelled.
            if (canCoordinate && !isRecipient) {
                actions.addView(actionButton("Vastaa vastaanottajalle") { openManagerResponseDialog(item) })
                if (kind == "assignment" && status != "cancelled") {
                    actions.addView(actionButton("Peru tehtävä") { updateManagerItem(item, status = "cancelled") })
                }
            }
            // The actions container is added only when at least one button was created.
            if (actions.childCount > 0) card.addView(actions)
            itemList.addView(card, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(10) })
        }
    }

    /**
     * Looks the judge up by id in the last loaded list. An unknown id, or a judge with a blank
     * name, falls back to the given username.
     */
    private fun recipientName(judgeId: String, fallbackUsername: String): String {
        val judge = (0 until judges.length()).mapNotNull { judges.optJSONObject(it) }
            .firstOrNull { it.optString("id") == judgeId }
        return judge?.optString("name")?.takeIf { it.isNotBlank() } ?: fallbackUsername
    }

    /**
     * Returns the raw id when no role matches or its label is blank.
     */
    private fun taskRoleLabel(roleId: String): String {
        return (0 until taskRoles.length()).mapNotNull { taskRoles.optJSONObject(it) }
            .firstOrNull { it.optString("id") == roleId }
            ?.optString("label")?.takeIf { it.isNotBlank() } ?: roleId
    }

    /**
     * Full-width button whose click runs the given callback, with a small gap below it.
     */
    private fun actionButton(label: String, action: () -> Unit): Button {
        return Button(this).apply {
            text = label
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6) }
        }
    }

    /**
     * The input is prefilled with the item's existing response_note and the cursor is placed at
     * its end. "declined" changes only the title and hint, and the chosen status is sent on
     * "Lähetä". Cancelling sends nothing.
     */
    private fun openRecipientResponseDialog(item: JSONObject, status: String) {
        val input = EditText(this).apply {
            hint = if (status == "declined") "Kieltäytymisen syy" else "Kirjoita vastaus"
            setText(item.optString("response_note"))
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle(if (status == "declined") "Kieltäydy tehtävästä" else "Vastaa tuomarivastaavalle")
            .setView(input)
            .setNegativeButton("Peruuta", null)
            .setPositiveButton("Lähetä") { _, _ -> respond(item, status, input.text.toString()) }
            .show()
    }

    /**
     * Prefills the item's existing manager_note and sends only that field, leaving the status
     * unchanged.
     */
    private fun openManagerResponseDialog(item: JSONObject) {
        val input = EditText(this).apply {
            hint = "Kirjoita vastaus vastaanottajalle"
            setText(item.optString("manager_note"))
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle("Tuomarivastaavan vastaus")
            .setView(input)
            .setNegativeButton("Peruuta", null)
            .setPositiveButton("Lähetä") { _, _ -> updateManagerItem(item, managerNote = input.text.toString()) }
            .show()
    }

    /**
     * POSTs to the item's respond endpoint. A blank status becomes "read", so replying to an
     * assignment with no status also marks it read. The note is trimmed, and an empty note is sent
     * as an empty string.
     */
    private fun respond(item: JSONObject, status: String, note: String = "") {
        val url = "${preferences.backendBaseUrl}/api/companion/me/coordination/${item.optString("id")}/respond"
        val body = JSONObject()
            .put("status", status.ifBlank { "read" })
            .put("response_note", note.trim())
        sendItemUpdate(url, body, "POST")
    }

    /**
     * Includes only the arguments that are non-null, so a cancel sends just the status and a reply
     * sends just manager_note in the PATCH.
     */
    private fun updateManagerItem(item: JSONObject, status: String? = null, managerNote: String? = null) {
        val fields = JSONObject()
        status?.let { fields.put("status", it) }
        managerNote?.let { fields.put("manager_note", it.trim()) }
        sendItemUpdate(
            "${preferences.backendBaseUrl}/api/companion/me/coordination/${item.optString("id")}",
            fields,
            "PATCH"
        )
    }

    /**
     * Shared by responses and manager updates; a call made while busy is dropped without any
     * feedback.
     */
    private fun sendItemUpdate(url: String, payload: JSONObject, method: String) {
        if (busy) return
        busy = true
        feedback.text = "Tallennetaan vastausta"
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${preferences.deviceToken}")
        val body = payload.toString().toRequestBody(JSON_MEDIA_TYPE)
        // Any method other than "PATCH" is sent as a POST.
        val request = if (method == "PATCH") requestBuilder.patch(body).build() else requestBuilder.post(body).build()
        PinnedHttpClient.build(preferences.certificateSha256).newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                busy = false
                runOnUiThread {
                    feedback.text = "Tallennus epäonnistui: ${e.message ?: "yhteysvirhe"}"
                    consumePendingRefresh()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val result = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    busy = false
                    runOnUiThread {
                        if (!it.isSuccessful) {
                            feedback.text = result?.optString("error")?.takeIf { value -> value.isNotBlank() }
                                ?: "Tallennus epäonnistui (HTTP ${it.code})"
                            consumePendingRefresh()
                            return@runOnUiThread
                        }
                        // Success is followed by a reload, which also covers any refresh that was
                        // deferred during the save.
                        feedback.text = result?.optString("message", "Tallennettu.") ?: "Tallennettu."
                        refreshAfterBusy = false
                        loadItems()
                    }
                }
            }
        })
    }

    /**
     * An empty or unknown status, including a newly sent one, reads as "lähetetty".
     */
    private fun statusLabel(status: String): String = when (status) {
        "confirmed" -> "hyväksytty"
        "declined" -> "hylätty"
        "cancelled" -> "peruttu"
        "read" -> "luettu"
        "asked" -> "odottaa vastausta"
        else -> "lähetetty"
    }

    /**
     * Confirmed is green, declined or cancelled is red, and every other status uses the same amber
     * colour.
     */
    private fun statusColor(status: String): Int = when (status) {
        "confirmed" -> Color.parseColor("#147D64")
        "declined", "cancelled" -> Color.parseColor("#B42318")
        else -> Color.parseColor("#8B6410")
    }

    /**
     * Truncates toward zero. For example, at density 2.75 a value of 14 gives 38.5, which becomes
     * 38.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun consumePendingRefresh() {
        // Runs only once busy is false, so a refresh flagged during a request starts after that
        // request has finished.
        if (refreshAfterBusy && !busy) {
            refreshAfterBusy = false
            loadItems()
        }
    }
}
