/*
 * Fetches the judging history of a paired device from the backend, shows the most recent entries
 * as text, and turns the whole list into a JSON, text, CSV, TSV or PDF file. The file is either
 * saved through the system document picker or shared through a chooser. Each resume starts
 * `loadHistory`. Its callback stores the parsed payload in `envelope` and renders it. The save and
 * share buttons call `prepareExport`, which builds the file off the main thread with
 * `createExport` and then hands it to `saveDocument` or `shareDocument`. A file waiting for the
 * picker is kept in `pendingDocument`, and it survives recreation of the activity through the
 * saved state and a cache file.
 */
package fi.galrenex.declaration

import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class DeveloperHistoryActivity : AppCompatActivity() {

    private lateinit var preferences: AppPreferences
    private lateinit var feedback: TextView
    private lateinit var formatSpinner: Spinner
    private lateinit var saveButton: Button
    private lateinit var shareButton: Button
    private lateinit var historyText: TextView

    /**
     * Holds the last payload the server returned with success. `prepareExport` exports from this
     * object, so an export always reflects the last successful load and not a failed one.
     */
    private var envelope = JSONObject()
    /**
     * Only one history request runs at a time. A refresh asked for during a request only sets
     * `refreshAfterFlight`, so any number of taps while a request runs collapse into a single
     * follow-up load.
     */
    private var requestInFlight = false
    private var refreshAfterFlight = false
    /**
     * Set just before the document picker opens and cleared by the picker result, so the bytes
     * have somewhere to live while another activity is in front.
     */
    private var pendingDocument: ExportDocument? = null

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the started state. The pending document is taken and cleared
     * first, so a cancelled or failed save never leaves stale bytes behind.
     */
    private val saveDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val document = pendingDocument
        pendingDocument = null
        if (result.resultCode != RESULT_OK) {
            feedback.text = "Tallennus peruttiin."
            return@registerForActivityResult
        }
        val uri = result.data?.data
        if (uri == null || document == null) {
            feedback.text = "Tallennus peruttiin."
            return@registerForActivityResult
        }
        // `openOutputStream` can return null. The elvis `error` turns that case into a thrown
        // exception inside `runCatching`, so it reaches the same failure message as a write error.
        runCatching {
            contentResolver.openOutputStream(uri)?.use { output ->
                output.write(document.bytes)
            } ?: error("Tiedostoa ei voitu avata kirjoitettavaksi.")
        }.onSuccess {
            feedback.text = "Tuomiohistoria tallennettiin: ${document.fileName}"
        }.onFailure { error ->
            feedback.text = "Tallennus epäonnistui: ${error.message ?: "tuntematon virhe"}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer_history)
        EdgeToEdgeInsets.apply(this)

        preferences = AppPreferences(this)
        feedback = findViewById(R.id.developerHistoryFeedback)
        historyText = findViewById(R.id.developerHistoryText)
        formatSpinner = findViewById(R.id.developerHistoryFormat)
        saveButton = findViewById(R.id.developerHistorySaveButton)
        shareButton = findViewById(R.id.developerHistoryShareButton)

        formatSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            EXPORT_FORMATS.map { it.label },
        )

        findViewById<Button>(R.id.developerHistoryRefreshButton).setOnClickListener {
            loadHistory(showLoading = true)
        }
        findViewById<Button>(R.id.developerHistoryCloseButton).setOnClickListener {
            finish()
        }
        saveButton.setOnClickListener {
            prepareExport(shareAfterCreate = false)
        }
        shareButton.setOnClickListener {
            prepareExport(shareAfterCreate = true)
        }
        // A document that waited for the file picker when the activity was recreated is restored.
        savedInstanceState?.getStringArray("pending_document")?.let { (fileName, mimeType) ->
            pendingDocument = runCatching { ExportDocument(fileName, mimeType, File(cacheDir, "pending_export").readBytes()) }.getOrNull()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The bytes go to the cache folder, since a large export doesn't fit in the saved state.
        pendingDocument?.let { document ->
            runCatching { File(cacheDir, "pending_export").writeBytes(document.bytes) }
                .onSuccess { outState.putStringArray("pending_document", arrayOf(document.fileName, document.mimeType)) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including a return from the picker or the share chooser, so the
        // list is refreshed after each trip to another app.
        loadHistory(showLoading = true)
    }

    private fun loadHistory(showLoading: Boolean) {
        if (requestInFlight) {
            refreshAfterFlight = true
            return
        }
        val backendBaseUrl = preferences.backendBaseUrl
        val deviceToken = preferences.deviceToken
        // Without both a backend address and a device token, no request is made and the in-flight
        // flag stays clear.
        if (backendBaseUrl.isBlank() || deviceToken.isBlank()) {
            feedback.text = "Laite ei ole paritettu kilpailuun."
            return
        }

        requestInFlight = true
        if (showLoading) {
            feedback.text = "Päivitetään tuomiohistoriaa"
        }
        // Asks the server for up to 2000 events and authenticates with the device token as a
        // bearer token.
        val request = Request.Builder()
            .url("$backendBaseUrl/api/companion/me/judge-history?limit=2000")
            .header("Authorization", "Bearer $deviceToken")
            .get()
            .build()

        // The client is built for each request from the stored certificate fingerprint, so a
        // changed fingerprint takes effect on the next load.
        PinnedHttpClient.build(preferences.certificateSha256)
            .newCall(request)
            .enqueue(object : Callback {
                // OkHttp runs its callbacks on a background thread, so view updates and the flag
                // reset are posted to the UI thread.
                override fun onFailure(call: Call, error: IOException) = runOnUiThread {
                    feedback.text = "Historian lataus epäonnistui: ${error.message ?: ""}"
                    finishRequest()
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // The body is read and parsed on the network thread, before the switch to
                        // the UI thread. An empty or non-JSON body gives a null `parsed`, which is
                        // treated as a failure even if the HTTP status is a success.
                        val parsed = runCatching { JSONObject(response.body?.string().orEmpty()) }
                            .getOrNull()
                        runOnUiThread {
                            if (response.isSuccessful && parsed != null) {
                                envelope = parsed
                                renderHistory(parsed)
                                saveButton.isEnabled = true
                                shareButton.isEnabled = true
                            } else {
                                // A non-blank `error` string from the server's JSON is preferred.
                                // Otherwise the message shows the HTTP status code.
                                feedback.text = parsed?.optString("error")
                                    .orEmpty()
                                    .ifBlank {
                                        "Historian lataus epäonnistui (HTTP ${response.code})"
                                    }
                                // Only authorization failures disable exporting. Other errors
                                // leave the buttons as they were, so an older `envelope` can still
                                // be exported.
                                if (response.code == 401 || response.code == 403) {
                                    saveButton.isEnabled = false
                                    shareButton.isEnabled = false
                                }
                            }
                            finishRequest()
                        }
                    }
                }
            })
    }

    private fun finishRequest() {
        requestInFlight = false
        // Runs the queued refresh once, without the loading message, unless the activity is
        // already finishing.
        if (refreshAfterFlight && !isFinishing) {
            refreshAfterFlight = false
            loadHistory(showLoading = false)
        }
    }

    private fun renderHistory(payload: JSONObject) {
        val events = payload.optJSONArray("events") ?: JSONArray()
        // Falls back to the number of returned events when the server sends no total, so the count
        // can differ from the shown list when the server caps the result.
        val totalCount = payload.optInt("total_count", events.length())
        val competition = payload.optJSONObject("competition") ?: JSONObject()
        val competitionName = competition.optString("name")
            .takeIf { it.isNotBlank() }
            ?.let { " · $it" }
            .orEmpty()
        val summary = StringBuilder()
            .append(totalCount)
            .append(" tuomiotapahtumaa")
            .append(competitionName)
        // The note is based on the number of returned events and not on `totalCount`, because only
        // returned events can be displayed.
        if (events.length() > MAX_VISIBLE_EVENTS) {
            summary.append(" · näytetään $MAX_VISIBLE_EVENTS uusinta")
        }
        feedback.text = summary.toString()

        if (events.length() == 0) {
            historyText.text = "Tuomiohistoria on tyhjä."
            return
        }

        // Shows the last `MAX_VISIBLE_EVENTS` array entries in reverse order. For example, with
        // 300 events, `firstVisibleIndex` is 50 and the loop walks from 299 down to 50, which is
        // 250 entries. With 10 events it is 0 and every entry is shown.
        val firstVisibleIndex = (events.length() - MAX_VISIBLE_EVENTS).coerceAtLeast(0)
        val builder = StringBuilder()
        for (index in events.length() - 1 downTo firstVisibleIndex) {
            // Non-object entries are skipped. The separator check still uses the index, so a
            // skipped entry at the lowest index can leave a trailing blank gap.
            val event = events.optJSONObject(index) ?: continue
            builder.append(formatEvent(event, includeTechnicalIds = false))
            if (index > firstVisibleIndex) builder.append("\n\n")
        }
        historyText.text = builder.toString()
    }

    private fun prepareExport(shareAfterCreate: Boolean) {
        // Counts events in the last loaded payload, not the displayed subset, so exports always
        // contain all returned events.
        val eventCount = (envelope.optJSONArray("events") ?: JSONArray()).length()
        if (eventCount == 0) {
            feedback.text = "Tuomiohistoriassa ei ole vietäviä tapahtumia."
            return
        }
        // `getOrElse` covers an invalid spinner position such as -1 by using the first format.
        val format = EXPORT_FORMATS.getOrElse(formatSpinner.selectedItemPosition) {
            EXPORT_FORMATS.first()
        }
        // Serializing and parsing again gives the background work its own object. `jsonExport` can
        // then add keys, and later loads can replace `envelope`, without either affecting the
        // other.
        val exportEnvelope = JSONObject(envelope.toString())
        saveButton.isEnabled = false
        shareButton.isEnabled = false
        feedback.text = if (shareAfterCreate) {
            "Valmistellaan jaettavaa tiedostoa"
        } else {
            "Valmistellaan tallennettavaa tiedostoa"
        }

        // `lifecycleScope` resumes on the main thread, so the buttons and feedback are updated
        // safely after the background build. The job is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val result = runCatching {
                withContext(Dispatchers.Default) {
                    // Any exception from building the file, including an unknown format id, is
                    // caught here and shown as feedback.
                    createExport(format, exportEnvelope)
                }
            }
            // The buttons are re-enabled before the picker or chooser opens, whether the build
            // succeeded or failed.
            saveButton.isEnabled = true
            shareButton.isEnabled = true
            result.onSuccess { document ->
                if (shareAfterCreate) shareDocument(document) else saveDocument(document)
            }.onFailure { error ->
                feedback.text = "Viennin muodostaminen epäonnistui: ${error.message ?: "tuntematon virhe"}"
            }
        }
    }

    private fun saveDocument(document: ExportDocument) {
        // Must be set before `launch`, because the result callback reads it to get the bytes to
        // write.
        pendingDocument = document
        saveDocumentLauncher.launch(
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                // `CATEGORY_OPENABLE` together with the MIME type and suggested title lets the
                // picker offer a location and a file name matching the chosen format.
                addCategory(Intent.CATEGORY_OPENABLE)
                type = document.mimeType
                putExtra(Intent.EXTRA_TITLE, document.fileName)
            },
        )
    }

    private fun shareDocument(document: ExportDocument) {
        val result = runCatching {
            val directory = File(cacheDir, "exports").apply { mkdirs() }
            // Earlier export files are deleted first, so the cache keeps only the latest shared
            // file. A file still being read by a previous share target is removed as well.
            directory.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
            val shareFile = File(directory, document.fileName)
            shareFile.writeBytes(document.bytes)
            // The authority is built from the package name. `getUriForFile` throws if no provider
            // with that authority covers the cache folder, and `runCatching` reports that as a
            // sharing failure.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.files",
                shareFile,
            )
            startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = document.mimeType
                        putExtra(Intent.EXTRA_SUBJECT, "GALRENEX-tuomiohistoria")
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // The URI is also set as clip data so that the read grant from
                        // `FLAG_GRANT_READ_URI_PERMISSION` carries through the chooser to the app
                        // the user picks.
                        clipData = ClipData.newRawUri(
                            "GALRENEX-tuomiohistoria",
                            uri,
                        )
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "Jaa tuomiohistoria",
                ),
            )
        }
        feedback.text = result.fold(
            onSuccess = { "Valitse sovellus, jolla tuomiohistoria jaetaan." },
            onFailure = { error ->
                "Jakaminen epäonnistui: ${error.message ?: ""}"
            },
        )
    }

    /**
     * Builds the whole file in memory. The file name uses the local time down to seconds, for
     * example a name ending in `.csv` for the CSV format, so two exports within the same second
     * get the same name.
     */
    internal fun createExport(format: ExportFormat, envelope: JSONObject): ExportDocument {
        val safeDate = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val fileName = "galrenex-tuomiohistoria-$safeDate.${format.extension}"
        // Every text format is encoded as UTF-8 bytes. Only the PDF branch produces binary output
        // directly.
        val bytes = when (format.id) {
            "json" -> jsonExport(envelope).toByteArray(Charsets.UTF_8)
            "txt" -> textExport(envelope).toByteArray(Charsets.UTF_8)
            "csv" -> delimitedExport(envelope, ';').toByteArray(Charsets.UTF_8)
            "tsv" -> delimitedExport(envelope, '\t').toByteArray(Charsets.UTF_8)
            "pdf" -> pdfExport(envelope)
            else -> error("Tuntematon vientimuoto")
        }
        return ExportDocument(fileName, format.mimeType, bytes)
    }

    private fun jsonExport(envelope: JSONObject): String {
        // These puts change the copy passed in from `prepareExport`, not the activity's
        // `envelope`.
        envelope.put("exported_at", isoTimestamp())
        envelope.put("export_format", "galrenex-judge-history-v1")
        // Uses an indent of 2 so the full payload stays readable in a text editor.
        return envelope.toString(2)
    }

    private fun textExport(envelope: JSONObject): String {
        val events = envelope.optJSONArray("events") ?: JSONArray()
        val competition = envelope.optJSONObject("competition") ?: JSONObject()
        return buildString {
            appendLine("GALRENEX - tuomiohistoria")
            appendLine("Kilpailu: ${competition.optString("name", "-")}")
            appendLine(competition.optString("date", "-"))
            appendLine("Viety: ${isoTimestamp()}")
            appendLine("Tapahtumia: ${events.length()}")
            appendLine()
            for (index in 0 until events.length()) {
                val event = events.optJSONObject(index) ?: continue
                // Unlike the on-screen list, this includes event and device ids and keeps the
                // array order, oldest entry first as returned.
                appendLine(formatEvent(event, includeTechnicalIds = true))
                if (index < events.length() - 1) appendLine()
            }
        }
    }

    private fun delimitedExport(envelope: JSONObject, delimiter: Char): String {
        val events = envelope.optJSONArray("events") ?: JSONArray()
        // There are 18 column names, in the same order as the 18 values built for each event
        // below. Changing one list without the other shifts every column.
        val headers = listOf(
            "tapahtuma_id",
            "aikaleima",
            "kilpailija_id",
            "kilpailija",
            "laji",
            "yritys",
            "paino_kg",
            "tuomaripaikka",
            "tuomari",
            "tuomio",
            "aiempi_tuomio",
            "muutos",
            "hätäkorjaus",
            "rivi_valmis",
            "toimija_rooli",
            "toimija_nimi",
            "toimija_käyttäjätunnus",
            "toimija_laite_id",
        )
        return buildString {
            appendLine(headers.joinToString(delimiter.toString()) { escapeCell(it, delimiter) })
            for (index in 0 until events.length()) {
                val event = events.optJSONObject(index) ?: continue
                val actor = event.optJSONObject("actor") ?: JSONObject()
                // A missing `attempt` becomes 0 here, while the text and PDF exports default to 1.
                // The weight is written with `Double.toString`, so it uses a dot separator, unlike
                // the comma from `formatKg`.
                val fields = listOf(
                    event.optString("id"),
                    event.optString("created_at"),
                    event.optString("competitor_id"),
                    event.optString("competitor_name"),
                    event.optString("lift_type"),
                    event.optInt("attempt", 0).toString(),
                    if (event.isNull("weight")) "" else event.optDouble("weight").toString(),
                    event.optInt("judge_slot", -1).let {
                        // Turns the 0-based slot into a 1-based seat number. For example, slot 1
                        // gives "2". Any value outside 0..2, including the -1 default for a
                        // missing slot, gives an empty cell.
                        if (it in 0..2) (it + 1).toString() else ""
                    },
                    judgeLabel(event.optInt("judge_slot", -1)),
                    event.optString("decision"),
                    event.optString("previous_decision"),
                    event.optBoolean("changed", false).toString(),
                    event.optBoolean("override", false).toString(),
                    event.optBoolean("row_complete", false).toString(),
                    actor.optString("role"),
                    actor.optString("name"),
                    actor.optString("username"),
                    actor.optString("device_id"),
                )
                appendLine(
                    fields.joinToString(delimiter.toString()) { escapeCell(it, delimiter) },
                )
            }
        }
    }

    /**
     * Pages are 595 × 842 points, the A4 size at 72 points per inch. The nested functions share
     * `page`, `y` and `pageNumber`, so text is drawn on whichever page is open at the moment.
     */
    private fun pdfExport(envelope: JSONObject): ByteArray {
        val document = PdfDocument()
        val output = ByteArrayOutputStream()
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 18f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 9f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        }
        val boldPaint = Paint(textPaint).apply {
            textSize = 10f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }

        var pageNumber = 0
        var page: PdfDocument.Page? = null
        // `y` is the baseline of the next line of text. It starts at the top margin and only grows
        // until a page break resets it.
        var y = PDF_MARGIN

        fun beginPage() {
            pageNumber += 1
            val info = PdfDocument.PageInfo.Builder(
                PDF_WIDTH,
                PDF_HEIGHT,
                pageNumber,
            ).create()
            // Each page starts with the title at y = 40, after which body text begins at y = 68.
            page = document.startPage(info)
            y = PDF_MARGIN
            page?.canvas?.drawText(
                "GALRENEX - tuomiohistoria",
                PDF_MARGIN,
                y,
                titlePaint,
            )
            y += 28f
        }

        fun finishPage() {
            // Draws the page number near the bottom right, at x = 510 and y = 822, before closing
            // the page. A `PdfDocument` page must be finished before another page can be started.
            page?.let { activePage ->
                activePage.canvas.drawText(
                    pageNumber.toString(),
                    PDF_WIDTH - 85f,
                    PDF_HEIGHT - 20f,
                    textPaint,
                )
                document.finishPage(activePage)
            }
            page = null
        }

        fun writeLine(
            value: String,
            paint: Paint = textPaint,
            indent: Float = 0f,
        ) {
            // The usable width is 595 − 80 = 515 points, minus any indent. An indent of 10 leaves
            // 505.
            val maxWidth = PDF_WIDTH - 2 * PDF_MARGIN - indent
            val lines = wrapPdfText(value, paint, maxWidth)
            lines.forEach { line ->
                if (y > PDF_HEIGHT - 58f) {
                    finishPage()
                    beginPage()
                }
                page?.canvas?.drawText(line, PDF_MARGIN + indent, y, paint)
                y += 13f
            }
        }

        beginPage()
        val competition = envelope.optJSONObject("competition") ?: JSONObject()
        writeLine("Kilpailu: ${competition.optString("name", "-")}", boldPaint)
        writeLine("${competition.optString("date", "-")} · Viety: ${isoTimestamp()}")
        // Adds a small gap below the header. Each event later adds 6 points below its block.
        y += 8f

        val events = envelope.optJSONArray("events") ?: JSONArray()
        // Entries are numbered by array position plus one, so a skipped non-object entry still
        // uses up its number.
        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: continue
            val actor = event.optJSONObject("actor") ?: JSONObject()
            val weight = if (event.isNull("weight")) {
                "-"
            } else {
                "${formatKg(event.optDouble("weight"))} kg"
            }
            writeLine(
                "${index + 1}. ${formatTimestamp(event.optString("created_at"))} · " +
                    event.optString("competitor_name", "Tuntematon") +
                    " · ${liftLabel(event.optString("lift_type"))} ${event.optInt("attempt", 1)} · " +
                    weight,
                boldPaint,
            )
            writeLine(
                "${judgeLabel(event.optInt("judge_slot", -1))}: ${decisionLabel(event.optString("decision"))}",
                indent = 10f,
            )
            writeLine(
                actor.optString("name").ifBlank { actor.optString("role", "Tuntematon") },
                indent = 10f,
            )
            y += 6f
        }

        // Closes the last open page. `writeTo` needs all pages finished, and `close` releases the
        // native document after the bytes are copied into the stream.
        finishPage()
        document.writeTo(output)
        document.close()
        return output.toByteArray()
    }

    private fun formatEvent(event: JSONObject, includeTechnicalIds: Boolean): String {
        val actor = event.optJSONObject("actor") ?: JSONObject()
        // `isNull` is true both for a missing key and for JSON null, so either case shows "-"
        // instead of a weight.
        val weight = if (event.isNull("weight")) "-" else "${formatKg(event.optDouble("weight"))} kg"
        return buildString {
            append(formatTimestamp(event.optString("created_at")))
            append(" · ${event.optString("competitor_name", "Tuntematon")}")
            append("\n${liftLabel(event.optString("lift_type"))} · yritys ${event.optInt("attempt", 1)} · $weight")
            append("\n${judgeLabel(event.optInt("judge_slot", -1))}: ${decisionLabel(event.optString("decision"))}")
            // The earlier decision is appended only when the server sent a non-blank value, which
            // marks a changed decision.
            event.optString("previous_decision")
                .takeIf { it.isNotBlank() }
                ?.let { append(" (aiemmin ${decisionLabel(it)})") }
            // Falls back to the actor's role, and then to a fixed placeholder, when the actor has
            // no name.
            append("\n${actor.optString("name").ifBlank { actor.optString("role", "Tuntematon") }}")
            if (includeTechnicalIds) {
                append("\nTapahtuma: ${event.optString("id")}")
                actor.optString("device_id")
                    .takeIf { it.isNotBlank() }
                    ?.let { append(" · laite $it") }
            }
        }
    }

    /**
     * Slots 0 to 2 are the three judging seats. Any other value, including the -1 used for a
     * missing slot, gets a generic label.
     */
    private fun judgeLabel(slot: Int): String = when (slot) {
        0 -> "Vasen sivutuomari"
        1 -> "Päätuomari"
        2 -> "Oikea sivutuomari"
        else -> "Tuomari"
    }

    /**
     * Several rejection codes share one label. An unknown code is shown as it is, and a blank one
     * gets the waiting label.
     */
    private fun decisionLabel(decision: String): String = when (decision) {
        "good" -> "Hyväksytty (valkoinen)"
        "red" -> "Hylätty (punainen)"
        "red+blue" -> "Hylätty (punainen + sininen)"
        "red+yellow" -> "Hylätty (punainen + keltainen)"
        "no_attempt" -> "Hylätty (punainen)"
        "no_lift" -> "Hylätty (punainen)"
        else -> decision.ifBlank { "Odottaa" }
    }

    private fun liftLabel(value: String): String = when (value) {
        "squat" -> "Jalkakyykky"
        "bench" -> "Penkkipunnerrus"
        "deadlift" -> "Maastanosto"
        else -> value
    }

    /**
     * A value within 0.001 of a whole number is shown without decimals. Otherwise it uses two
     * decimals with trailing zeros trimmed and a decimal comma. For example, 102.5 becomes
     * "102.50", then "102.5", then "102,5". 100.0 becomes "100", and -2.5 becomes "-2,5".
     */
    private fun formatKg(value: Double): String {
        val rounded = if (abs(value % 1.0) < 0.001) {
            value.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
        }
        return rounded.replace('.', ',')
    }

    private fun formatTimestamp(value: String): String {
        // Replaces the ISO `T` with a space, drops a trailing `Z` and keeps at most the first 19
        // characters. This cuts off fractional seconds and any offset, so a timestamp comes out as
        // date and time down to the seconds.
        return value.replace('T', ' ').removeSuffix("Z").take(19)
    }

    private fun escapeCell(value: String, delimiter: Char): String {
        // Line endings are normalized first, so a `\r\n` inside a value counts as one newline and
        // is then quoted.
        val normalised = value.replace("\r\n", "\n").replace('\r', '\n')
        val mustQuote = normalised.any { it == delimiter || it == '"' || it == '\n' }
        if (!mustQuote) return normalised
        // Quoting follows the usual CSV rule of doubling inner quotes. For example, with `;` the
        // value `a;b` becomes `"a;b"`, and `5"x` becomes `"5""x"`.
        return "\"${normalised.replace("\"", "\"\"")}\""
    }

    private fun wrapPdfText(value: String, paint: Paint, maxWidth: Float): List<String> {
        // A blank value still returns one empty line, so `writeLine` advances `y` and leaves a
        // visible gap.
        if (value.isBlank()) return listOf("")
        val lines = ArrayList<String>()
        value.split('\n').forEach { paragraph ->
            val words = paragraph.split(Regex("\\s+")).filter { it.isNotBlank() }
            var line = ""
            words.forEach { word ->
                val candidate = if (line.isBlank()) word else "$line $word"
                // A word is always placed on an empty line, even if it is wider than `maxWidth`. A
                // single long word therefore cannot loop forever, but it can run past the right
                // margin.
                if (paint.measureText(candidate) <= maxWidth || line.isBlank()) {
                    line = candidate
                } else {
                    lines.add(line)
                    line = word
                }
            }
            // Each paragraph adds its last line, which is empty for an empty paragraph. Blank
            // lines inside a value are therefore kept.
            lines.add(line)
        }
        return lines
    }

    /**
     * `Instant.toString` gives an ISO-8601 time in UTC ending in `Z`, independent of the device
     * time zone.
     */
    private fun isoTimestamp(): String = Instant.now().toString()

    internal data class ExportFormat(
        val id: String,
        val label: String,
        val extension: String,
        val mimeType: String,
    )

    /**
     * As a data class holding a `ByteArray`, equality compares the array by reference and not by
     * content.
     */
    internal data class ExportDocument(
        val fileName: String,
        val mimeType: String,
        val bytes: ByteArray,
    )

    companion object {
        // Caps only the on-screen list. Exports always contain every returned event.
        private const val MAX_VISIBLE_EVENTS = 250
        private const val PDF_WIDTH = 595
        private const val PDF_HEIGHT = 842
        private const val PDF_MARGIN = 40f

        // The spinner shows these labels in this order, so the selected position is used directly
        // as an index into this list.
        private val EXPORT_FORMATS = listOf(
            ExportFormat("json", "JSON (täydellinen data)", "json", "application/json"),
            ExportFormat("txt", "Tekstitiedosto", "txt", "text/plain"),
            ExportFormat("csv", "CSV (Excel-yhteensopiva)", "csv", "text/csv"),
            ExportFormat("tsv", "TSV (taulukkolaskenta)", "tsv", "text/tab-separated-values"),
            ExportFormat("pdf", "PDF-raportti", "pdf", "application/pdf"),
        )
    }
}
