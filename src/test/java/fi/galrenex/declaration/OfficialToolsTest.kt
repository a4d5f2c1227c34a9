package fi.galrenex.declaration

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.galrenex.standin.addDevice
import fi.galrenex.standin.objects
import fi.galrenex.standin.recordDecisionHistory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OfficialToolsTest {
    @get:Rule val server = StandInRule()

    private val context = "sm-voimanosto-2026"

    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Flattens a view and all of its descendants depth-first, with the view itself first.
     */
    private fun View.views(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList()

    /**
     * Finds the first button under the view whose text matches the label exactly. It returns null
     * when there is none, which tests use to assert that a button has gone.
     */
    private fun Activity.button(id: Int, label: String): Button? =
        findViewById<View>(id).views().filterIsInstance<Button>().firstOrNull { it.text == label }

    /**
     * Selects an item by its label, then idles the main looper so the spinner's selection listener
     * runs before the next step. first() throws if no item has that label.
     */
    private fun Spinner.select(label: String) {
        setSelection((0 until count).first { getItemAtPosition(it) == label })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Spinner.labels(): List<String> = (0 until count).map { getItemAtPosition(it).toString() }

    /**
     * Casts the latest dialog without checking that it is still showing, so it is only meaningful
     * right after an action opens a dialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun messages(): List<JSONObject> = server.standIn.state.getJSONArray("messages").objects()

    @Test
    fun messageToOneJudgeIsSentAndListed() {
        pair(server.standIn, listOf("jury"), "off-4")
        val activity = open(OfficialMessagesActivity::class.java)
        waitFor("messages") { activity.text(R.id.officialMessagesFeedback) == "Ei viestejä." }

        // Choosing the single-recipient scope fills the target spinner, from which one official is
        // picked.
        activity.findViewById<Spinner>(R.id.officialMessagesRecipientSpinner).select("Yksittäinen tuomari tai juryjäsen")
        val targets = activity.findViewById<Spinner>(R.id.officialMessagesTargetSpinner).apply { select("Juha Makela") }
        // A message arriving meanwhile reloads the list; the chosen judge stays.
        val shownTargets = targets.adapter
        application.sendBroadcast(Intent("fi.galrenex.declaration.COMPANION_EVENT").setPackage(application.packageName)
            .putExtra("event_type", "companion_message").putExtra("event_payload", "{}"))
        waitFor("reloaded") { targets.adapter !== shownTargets }
        activity.findViewById<EditText>(R.id.officialMessagesBody).setText("Tarkista tanko")
        activity.findViewById<Button>(R.id.officialMessagesSendButton).performClick()

        // After sending, the list shows one message and the body field is cleared.
        waitFor("listed") { activity.text(R.id.officialMessagesFeedback) == "1 viestiä" }
        val card = activity.findViewById<View>(R.id.officialMessagesList).views().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(card.contains("Vastaanottaja: Juha Makela"))
        assertTrue(card.contains("Tarkista tanko"))
        assertEquals("", activity.text(R.id.officialMessagesBody))
        val sent = messages().single()
        // The recipient is stored as scope "judge" plus the chosen subject id. The sender name
        // comes from the paired official.
        assertEquals(listOf("judge", "off-3", "Ritva Salo"), listOf(sent["recipient_scope"], sent["recipient_subject_id"], sent["sender_name"]))
    }

    @Test
    fun coordinatorSendsAnAssignmentAndItsRecipientAcceptsIt() {
        pair(server.standIn, listOf("jury"), "off-4")
        val coordinator = open(OfficialCoordinationActivity::class.java)
        waitFor("coordination") { coordinator.text(R.id.officialCoordinationFeedback) == "Ei viestejä tai tehtäväpyyntöjä." }
        coordinator.findViewById<Spinner>(R.id.officialCoordinationKindSpinner).select("Tehtäväpyyntö")
        val judges = coordinator.findViewById<Spinner>(R.id.officialCoordinationJudgeSpinner).apply { select("Pekka Laine") }
        coordinator.findViewById<Spinner>(R.id.officialCoordinationTaskRoleSpinner).select("Paatuomari")
        // The server then lists another official first and the task roles in another order; a refresh keeps the choices.
        server.standIn.change {
            val state = server.standIn.state
            // Inside change, a new official is put first and the task roles are reversed, so the
            // positions of the earlier choices shift.
            state.put("officials", JSONArray(listOf(JSONObject().put("id", "off-8").put("name", "Eero Aalto").put("role", "jury")) + state.getJSONArray("officials").objects()))
            state.put("task_roles", JSONArray(state.getJSONArray("task_roles").objects().reversed()))
        }
        coordinator.findViewById<Button>(R.id.officialCoordinationRefreshButton).performClick()
        // The new first label proves the refresh happened. The stored item checked later shows
        // that the earlier choices were kept by name, not by position.
        waitFor("refreshed") { judges.labels().first() == "Eero Aalto" && coordinator.text(R.id.officialCoordinationFeedback) == "Ei viestejä tai tehtäväpyyntöjä." }
        coordinator.findViewById<EditText>(R.id.officialCoordinationBody).setText("Toimi paatuomarina A-ryhmassa")
        coordinator.findViewById<Button>(R.id.officialCoordinationSendButton).performClick()
        waitFor("sent") { coordinator.text(R.id.officialCoordinationFeedback) == "1 merkintää" }
        // The sender sees a cancel button on its own assignment.
        assertTrue(coordinator.button(R.id.officialCoordinationList, "Peru tehtävä") != null)

        // Pairs again as judge_left, the official the assignment targets, and opens a fresh screen
        // as that recipient.
        pair(server.standIn, listOf("judge_left"), "off-1")
        val recipient = open(OfficialCoordinationActivity::class.java)
        waitFor("assignment") { recipient.button(R.id.officialCoordinationList, "Hyväksy tehtävä") != null }
        // The manager panel stays hidden for a judge.
        assertEquals(View.GONE, recipient.findViewById<View>(R.id.officialCoordinationManagerPanel).visibility)
        recipient.button(R.id.officialCoordinationList, "Hyväksy tehtävä")!!.performClick()

        waitFor("accepted") { recipient.button(R.id.officialCoordinationList, "Hyväksy tehtävä") == null }
        val labels = recipient.findViewById<View>(R.id.officialCoordinationList).views().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(labels.contains("TEHTÄVÄPYYNTÖ · HYVÄKSYTTY"))
        assertTrue(labels.any { it.endsWith("Tehtävä: Paatuomari") })
        val item = server.standIn.state.getJSONArray("coordination").getJSONObject(0)
        // The task role chosen by its label is stored as judge_main. Accepting moves the status to
        // confirmed.
        assertEquals(listOf("assignment", "confirmed", "judge_main"), listOf(item["kind"], item["status"], item["task_role"]))
    }

    @Test
    fun deviceIsReboundToAnotherJudge() {
        pair(server.standIn, listOf("jury"), "off-4")
        // A judge device added directly rather than paired, so its card shows it offline with its
        // role.
        val judge = server.standIn.addDevice(context, listOf("judge_right"), "off-3", deviceName = "Tuomari oikea -puhelin")
        val activity = open(OfficialDeviceManagementActivity::class.java)
        waitFor("devices") { activity.text(R.id.officialDeviceFeedback).startsWith("Valitse laite") }
        val cards = activity.findViewById<ViewGroup>(R.id.officialDeviceList)
        val card = (0 until cards.childCount).map { cards.getChildAt(it) }
            .first { view -> view.views().any { it is TextView && it.text == "Juha Makela" } }
        assertTrue(card.views().any { it is TextView && it.text == "Offline · Tuomari oikea" })

        // The card's single button opens a chooser dialog. Item 0 is picked and confirmed, which
        // rebinds the device to off-1.
        card.views().filterIsInstance<Button>().single().performClick()
        val dialog = latestAlert()
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        waitFor("rebound") { cards.views().any { it is TextView && it.text == "Pekka Laine" } && activity.text(R.id.officialDeviceFeedback).startsWith("Valitse") }
        // The server's device record now carries the new subject id and name.
        assertEquals("off-1", judge.getString("subject_id"))
        assertEquals("Pekka Laine", judge.getString("subject_name"))
    }

    /**
     * Picks a format, taps share and unwraps the send intent from ACTION_CHOOSER. It checks the
     * FileProvider authority and the read grant, then queries the URI's display name and size and
     * reads the same file from cache/exports, requiring the sizes to match. Returns the send
     * intent with the file bytes.
     */
    private fun exportShared(activity: DeveloperHistoryActivity, format: String): Pair<Intent, ByteArray> {
        activity.findViewById<Spinner>(R.id.developerHistoryFormat).select(format)
        activity.findViewById<Button>(R.id.developerHistoryShareButton).performClick()
        var chooser: Intent? = null
        // nextStartedActivity consumes the recorded start, so the loop ends on the first activity
        // started after the share tap.
        waitFor("chooser") { chooser = shadowOf(application).nextStartedActivity; chooser != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("fi.galrenex.declaration.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The FileProvider serves the file by its name and size; the bytes are read from cache/exports.
        val (name, size) = application.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) to it.getLong(it.getColumnIndex(OpenableColumns.SIZE))
        }
        val bytes = application.cacheDir.resolve("exports/$name").readBytes()
        assertEquals(size, bytes.size.toLong())
        return send to bytes
    }

    @Test
    fun historyIsExportedAsCsvAndPdfAndShared() {
        val receipt = pair(server.standIn, listOf("developer"), "off-5")
        val developer = server.standIn.deviceByToken(receipt.token)!!
        val judge = server.standIn.addDevice(context, listOf("judge_left"), "off-1", userName = "pekka")
        val lift = JSONObject().put("competitor_id", "ath-101").put("name", "Aino Virtanen").put("lift_type", "squat")
            .put("attempt", 2).put("weight", 102.5).put("decisions", JSONArray().put("good").put(JSONObject.NULL).put(JSONObject.NULL))
        // Two history events on the same lift: the judge's good decision, then the developer's red
        // override of the left slot.
        server.standIn.recordDecisionHistory("judge", judge, "judge_left", "good", lift)
        server.standIn.recordDecisionHistory("developer", developer, "judge_left", "red", lift)

        val activity = open(DeveloperHistoryActivity::class.java)
        waitFor("history") { activity.text(R.id.developerHistoryFeedback) == "2 tuomiotapahtumaa · Voimanoston SM 2026" }
        val shown = activity.text(R.id.developerHistoryText).lines()
        assertTrue(shown[0].endsWith(" · Aino Virtanen"))
        assertEquals(
            listOf("Jalkakyykky · yritys 2 · 102,5 kg", "Vasen sivutuomari: Hylätty (punainen) (aiemmin Hyväksytty (valkoinen))", "Timo Kallio"),
            shown.subList(1, 4),
        )

        val (csvSend, csv) = exportShared(activity, "CSV (Excel-yhteensopiva)")
        assertEquals("text/csv", csvSend.type)
        val rows = String(csv, Charsets.UTF_8).lines()
        assertEquals(
            "tapahtuma_id;aikaleima;kilpailija_id;kilpailija;laji;yritys;paino_kg;tuomaripaikka;tuomari;tuomio;aiempi_tuomio;" +
                "muutos;hätäkorjaus;rivi_valmis;toimija_rooli;toimija_nimi;toimija_käyttäjätunnus;toimija_laite_id",
            rows[0],
        )
        // Row 0 is the header, so row 2 is the second event, the developer's.
        val second = rows[2].split(';')
        // Skips the timestamp at column 1. The weight uses a dot here while the screen used a
        // comma, and judge_left is written as place 1.
        assertEquals(listOf("jh-2", "ath-101", "Aino Virtanen", "squat", "2", "102.5", "1", "Vasen sivutuomari", "red", "good"), listOf(second[0]) + second.subList(2, 11))
        // Columns 11 to 17: muutos and hätäkorjaus are true and rivi_valmis is false for this
        // event. The actor columns come from the developer's device.
        assertEquals(listOf("true", "true", "false", "developer", "Timo Kallio", "Testaaja", developer.getString("device_id")), second.subList(11, 18))

        val (pdfSend, pdf) = exportShared(activity, "PDF-raportti")
        assertEquals("application/pdf", pdfSend.type)
        // ISO-8859-1 maps each byte to one character, so the PDF's text operators can be searched
        // as a string. Parentheses inside PDF strings are backslash-escaped, as the next assertion
        // expects.
        val pdfText = String(pdf, Charsets.ISO_8859_1)
        assertTrue(pdfText.contains(" · Aino Virtanen · Jalkakyykky 2 · 102,5 kg) Tj"))
        assertTrue(pdfText.contains("(Vasen sivutuomari: Hylätty \\(punainen\\)) Tj"))
        // After two exports, the exports folder holds exactly one file, the PDF, named with an
        // eight-digit date and a six-digit time.
        assertTrue(application.cacheDir.resolve("exports").list()!!.single().matches(Regex("galrenex-tuomiohistoria-\\d{8}-\\d{6}\\.pdf")))
    }

    @Test
    fun recipientScopesFollowTheScopeOrderAndASingularScopeNeedsATarget() {
        pair(server.standIn, listOf("jury"), "off-4")
        val activity = open(OfficialMessagesActivity::class.java)
        waitFor("messages") { activity.text(R.id.officialMessagesFeedback) == "Ei viestejä." }
        val recipients = activity.findViewById<Spinner>(R.id.officialMessagesRecipientSpinner)
        val targets = activity.findViewById<Spinner>(R.id.officialMessagesTargetSpinner)
        // The recipient scopes appear in this fixed order.
        assertEquals(
            listOf("Kilpailusihteeri", "Jury", "Kaikki tuomarit", "Yksittäinen tuomari tai juryjäsen", "Yksittäinen urheilija",
                "Kaikki toimitsijalaitteet", "Julkinen kaikille kilpailun käyttäjille"),
            recipients.labels(),
        )
        recipients.select("Yksittäinen urheilija")
        assertEquals(View.VISIBLE, targets.visibility)
        // Athlete targets are labelled with their name and lot number.
        assertEquals(listOf("Aino Virtanen · LOT 1", "Mikko Korhonen · LOT 2"), targets.labels())
        recipients.select("Kaikki tuomarit")
        assertEquals(View.GONE, targets.visibility)
        // With no athletes left after a reload, the singular scope has no target: nothing is sent.
        server.standIn.change { server.standIn.state.put("athletes", JSONArray()) }
        recipients.select("Yksittäinen urheilija")
        activity.findViewById<Button>(R.id.officialMessagesRefreshButton).performClick()
        waitFor("reloaded") { activity.text(R.id.officialMessagesFeedback) == "Ei viestejä." }
        assertEquals(emptyList<String>(), targets.labels())
        activity.findViewById<EditText>(R.id.officialMessagesBody).setText("Tauko 10 min")
        activity.findViewById<Button>(R.id.officialMessagesSendButton).performClick()
        // With no target to choose, sending is refused on the device with a feedback text.
        assertEquals("Valitse viestin vastaanottaja.", activity.text(R.id.officialMessagesFeedback))
    }

    @Test
    fun emptyBodiesAreRefused() {
        pair(server.standIn, listOf("jury"), "off-4")
        val activity = open(OfficialMessagesActivity::class.java)
        waitFor("messages") { activity.text(R.id.officialMessagesFeedback) == "Ei viestejä." }
        // A body of only spaces counts as empty.
        activity.findViewById<EditText>(R.id.officialMessagesBody).setText("   ")
        activity.findViewById<Button>(R.id.officialMessagesSendButton).performClick()
        assertEquals("Kirjoita viesti.", activity.text(R.id.officialMessagesFeedback))

        activity.findViewById<EditText>(R.id.officialMessagesBody).setText("Aloitus viivastyy")
        activity.findViewById<Button>(R.id.officialMessagesSendButton).performClick()
        waitFor("sent") { activity.text(R.id.officialMessagesFeedback) == "1 viestiä" }
        activity.button(R.id.officialMessagesList, "Vastaa tähän viestiin")!!.performClick()
        // Confirming the reply dialog with no text sends nothing, so the message count stays at 1.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Tyhjää vastausta ei lähetetty.", activity.text(R.id.officialMessagesFeedback))
        assertEquals(1, messages().size)

        val coordination = open(OfficialCoordinationActivity::class.java)
        waitFor("coordination") { coordination.text(R.id.officialCoordinationFeedback).startsWith("Ei viestejä") }
        // An empty coordination send is refused and nothing is stored.
        coordination.findViewById<Button>(R.id.officialCoordinationSendButton).performClick()
        assertEquals("Kirjoita viesti tai tehtävän ohje.", coordination.text(R.id.officialCoordinationFeedback))
        assertEquals(0, server.standIn.state.getJSONArray("coordination").length())
    }

    @Test
    fun delimitedCellsAreQuoted() {
        pair(server.standIn, listOf("developer"), "off-5")
        val activity = open(DeveloperHistoryActivity::class.java)
        // The cells hold a semicolon with quotes, a CRLF, a tab and a null weight, to exercise
        // quoting for each delimiter.
        val event = JSONObject().put("id", "e1").put("competitor_name", "Virtanen; \"Aino\"").put("weight", JSONObject.NULL)
            .put("actor", JSONObject().put("name", "Rivi\r\nkaksi").put("username", "a\tb"))
        val envelope = JSONObject().put("events", JSONArray().put(event))
        // Calls createExport directly, using the format id as its extension, name and label.
        // substringAfter drops the header row.
        fun row(id: String) = String(
            activity.createExport(DeveloperHistoryActivity.ExportFormat(id, id, id, "text/plain"), envelope).bytes,
            Charsets.UTF_8,
        ).substringAfter('\n')

        // In CSV, a cell containing a semicolon or quotes is wrapped in quotes with inner quotes
        // doubled, and the CRLF becomes LF inside quotes. The tab stays bare, the null weight is
        // empty, the attempt is 0 and the place column falls back to Tuomari.
        assertEquals("e1;;;\"Virtanen; \"\"Aino\"\"\";;0;;;Tuomari;;;false;false;false;;\"Rivi\nkaksi\";a\tb;\n", row("csv"))
        // In TSV the tab forces quoting, and the semicolon cell is still quoted because it
        // contains quotes.
        assertEquals("e1\t\t\t\"Virtanen; \"\"Aino\"\"\"\t\t0\t\t\tTuomari\t\t\tfalse\tfalse\tfalse\t\t\"Rivi\nkaksi\"\t\"a\tb\"\t\n", row("tsv"))
    }
}
