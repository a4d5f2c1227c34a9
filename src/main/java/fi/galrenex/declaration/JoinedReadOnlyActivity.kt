/*
 * Shows a read-only joined device its own result on a screen built in code: the competition name,
 * a result text, and buttons to refresh or to join another competition. Each start and each
 * refresh press sends a bearer-authorized request for the stored me URL through JoinApi.
 * LatestRequest keeps only the newest call and cancels the one it replaces. Answers are rendered
 * on the main thread, and failures become status text chosen by exception kind.
 */
package fi.galrenex.declaration

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Request

/**
 * The own result after a read-only join: GET <backend><me_url>, shown by JoinReadOnlyResult.
 */
class JoinedReadOnlyActivity : AppCompatActivity() {
    private lateinit var preferences: AppPreferences
    private lateinit var result: TextView
    private val handler = Handler(Looper.getMainLooper())
    private val requests = LatestRequest<Call>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = AppPreferences(this)
        val density = resources.displayMetrics.density
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and scaled by density, e.g. 20 at density 2.0 becomes 40
            // pixels.
            setPadding((20 * density).toInt(), (24 * density).toInt(), (20 * density).toInt(), (24 * density).toInt())
        }
        setContentView(ScrollView(this).apply { addView(panel) })
        EdgeToEdgeInsets.apply(this)
        panel.addView(TextView(this).apply {
            text = preferences.competitionName
            textSize = 26f
        })
        result = TextView(this).apply { textSize = 17f }.also(panel::addView)
        panel.addView(Button(this).apply {
            text = "Paivita tulos"
            setOnClickListener { load() }
        })
        panel.addView(Button(this).apply {
            text = "Liity toiseen kilpailuun"
            setOnClickListener { startActivity(Intent(this@JoinedReadOnlyActivity, JoinDeviceActivity::class.java)) }
        })
    }

    override fun onStart() {
        super.onStart()
        // Loading here refreshes the result each time the screen becomes visible again.
        load()
    }

    override fun onStop() {
        // clear hands back the pending call to cancel; its answer then fails requests.complete and
        // is dropped.
        requests.clear()?.cancel()
        super.onStop()
    }

    private fun load() {
        val api: JoinApi
        val request: Request
        try {
            api = JoinApi(JoinConnection(preferences.backendBaseUrl, preferences.relayUrl, preferences.certificateSha256))
            request = api.request(preferences.meUrl, bearer = preferences.deviceToken)
        } catch (_: Exception) {
            // Any exception while building the client or the request ends here, and nothing is
            // sent.
            result.text = "Tama puhelin ei ole vain luku -liittymassa. Liity kilpailuun uudelleen."
            return
        }
        result.text = "Haetaan omaa tulosta..."
        // The posted callback runs on the main thread only after load returns, so by then call is
        // assigned and registered.
        lateinit var call: Call
        call = api.execute(request) { answer ->
            handler.post {
                // An answer to a superseded or stopped request is dropped.
                if (!requests.complete(call)) return@post
                // mapCatching also routes an exception from render into getOrElse, where it falls
                // to the last branch.
                result.text = answer.mapCatching {
                    JoinReadOnlyResult.render(it, preferences.subjectId, preferences.competitionId, preferences.sport)
                }.getOrElse {
                    when (it) {
                        is JoinHttpException -> "Tuloksen haku epaonnistui (HTTP ${it.status})."
                        is IOException -> "Yhteys epaonnistui. Yrita uudelleen."
                        else -> "Palvelimen vastaus ei vastaa taman puhelimen liittymista."
                    }
                }
            }
        }
        // A refresh pressed while a call is pending cancels that earlier call.
        requests.replace(call)?.cancel()
    }
}
