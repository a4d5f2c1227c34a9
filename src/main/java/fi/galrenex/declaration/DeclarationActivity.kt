/*
 * Shows a full-screen slip, allowed over the lock screen, that loads a declaration window and
 * overlay payload from the backend and lets the user submit a weight for that window. loadSlip
 * fetches the data and builds a DeclarationOverlayController. refreshWindowState then polls the
 * same endpoint every 30 s, or at once when a companion broadcast reports state_changed, and
 * closes the slip when the server reports a different lift or attempt or returns status 401, 403
 * or 409. Every network call goes through request(), which tracks reads and writes separately.
 * Reads and polling stop in onStop and resume in onStart, while a pending write is cancelled only
 * in onDestroy.
 */
package fi.galrenex.declaration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class DeclarationActivity : AppCompatActivity() {
  private val preferences by lazy { AppPreferences(this) }
  /**
   * The declaration_window JSON of the slip on screen; null means no slip is shown, and
   * refreshWindowState then does nothing.
   */
  private var activeWindow: JSONObject? = null
  private var controller: DeclarationOverlayController? = null
  private var submitting = false
  private var started = false
  private var receiverRegistered = false
  /**
   * Reads and writes are kept in separate groups, so starting a poll never cancels a pending
   * submission.
   */
  private val readRequests = LatestRequest<Call>()
  private val writeRequests = LatestRequest<Call>()
  private val statusHandler = Handler(Looper.getMainLooper())
  /**
   * At most one poll runs at a time; a refresh asked for during a poll sets stateCheckQueued, and
   * exactly one immediate follow-up runs after it.
   */
  private var stateCheckInFlight = false
  private var stateCheckQueued = false
  private val checkWindow = Runnable { refreshWindowState() }
  /**
   * Only lift type and attempt identify a slip, e.g. "squat:2", so a poll that only moves end_ts
   * keeps the slip open.
   */
  private fun windowKey(window: JSONObject) = "${window.optString("lift_type")}:${window.optInt("attempt")}"
  private fun refreshWindowState() {
    if (!started || isFinishing || isDestroyed || activeWindow == null) return
    // During a submission the poll backs off for 2 s instead of sending a read that the write
    // would cancel anyway.
    if (submitting) {
      statusHandler.postDelayed(checkWindow, BUSY_RETRY_MILLIS)
      return
    }
    if (stateCheckInFlight) {
      stateCheckQueued = true
      return
    }
    stateCheckInFlight = true
    request(null) { result, _ ->
      stateCheckInFlight = false
      if (!submitting) {
        val nextWindow = result?.optJSONObject("declaration_window")
        val status = result?.optInt("_status")
        // A missing body gives a null status, which is not in this set, so transport errors fall
        // through and are simply rescheduled.
        if (status in setOf(401, 403, 409)) {
          closeSlip()
          return@request
        }
        // A different lift or attempt means this slip is no longer current.
        if (nextWindow != null && windowKey(nextWindow) != activeWindow?.let(::windowKey)) {
          closeSlip()
          return@request
        }
        if (nextWindow != null) {
          val overlay = result?.optJSONObject("overlay")
          val countdown = overlay?.optLong("countdownSeconds")
          // Only a positive server countdown restarts the timer, with end_ts converted from
          // seconds to milliseconds; the same-key window from the poll replaces activeWindow, so
          // later submissions send its end_ts.
          if (countdown != null && countdown > 0) {
            activeWindow = nextWindow
            controller?.resetCountdown(countdown, nextWindow.optLong("end_ts") * 1000L)
          }
        }
      }
      // Removes any pending run first, so exactly one checkWindow stays scheduled.
      statusHandler.removeCallbacks(checkWindow)
      if (stateCheckQueued) {
        stateCheckQueued = false
        statusHandler.post(checkWindow)
      } else {
        statusHandler.postDelayed(checkWindow, FALLBACK_CHECK_MILLIS)
      }
    }
  }
  private val companionReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.getStringExtra("event_type") == "state_changed" &&
        activeWindow != null
      ) {
        statusHandler.removeCallbacks(checkWindow)
        statusHandler.post(checkWindow)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Draws edge to edge, shows over the lock screen, turns the screen on and keeps it on; API 27+
    // uses activity methods, older versions use window flags.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    onBackPressedDispatcher.addCallback(this) { closeSlip() }
    // Cancels the alert notification and closes the overlay service, so this activity is the one
    // place the slip is shown.
    DeclarationAlertNotifier.cancel(this)
    OverlayService.close(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    DeclarationAlertNotifier.cancel(this)
    // A new intent during a submission keeps the current slip; otherwise it reloads now, or in
    // onStart if stopped, because activeWindow is null.
    if (submitting) return
    activeWindow = null
    if (started) loadSlip()
  }

  /**
   * A null data argument sends a GET read, otherwise a JSON POST write; completed runs
   * synchronously for the two setup errors and on the UI thread for network results, and may
   * receive both a body and an error.
   */
  private fun request(data: JSONObject?, completed: (JSONObject?, String?) -> Unit) {
    if (preferences.isJoinedReadOnly) {
      completed(null, "Tämä kilpailuyhteys on vain luku.")
      return
    }
    val baseUrl = preferences.backendBaseUrl.trimEnd('/')
    val token = preferences.deviceToken
    if (baseUrl.isBlank() || token.isBlank()) {
      completed(null, "Parita kilpailijalaite ennen korotuslapun avaamista."); return
    }
    val builder = Request.Builder().url("$baseUrl/api/companion/me/declaration")
      .header("Authorization", "Bearer $token")
    if (data != null) {
      builder.post(data.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
      // A write supersedes any in-flight read.
      cancelReadRequests()
    }
    val requests = if (data == null) readRequests else writeRequests
    val call = PinnedHttpClient.build(preferences.certificateSha256).newCall(builder.build())
    // Any call returned by replace is cancelled, and each callback below delivers only when
    // requests.complete(call) returns true.
    requests.replace(call)?.cancel()
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, error: IOException) {
        runOnUiThread {
          if (!requests.complete(call)) return@runOnUiThread
          // If the device token changed while the call was in flight, the slip closes instead of
          // showing results for another pairing.
          if (preferences.deviceToken != token) { closeSlip(); return@runOnUiThread }
          if (!isFinishing && !isDestroyed) {
            completed(null, "Yhteysvirhe. Tallennusta ei ole vahvistettu: ${error.message.orEmpty()}")
          }
        }
      }
      override fun onResponse(call: Call, response: Response) {
        response.use {
          val body = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
          // The HTTP status travels with the parsed body to the callers.
          body?.put("_status", it.code)
          // E.g. a 500 with {"error":"x"} yields "x", while a 404 with a non-JSON body yields the
          // "HTTP 404" message.
          val error = if (it.isSuccessful && body != null) null else body?.optString("error").orEmpty().ifBlank {
            "HTTP ${it.code}. Päivitä tulospalvelu uusimpaan versioon, jos korotuslappua ei löydy."
          }
          runOnUiThread {
            if (!requests.complete(call)) return@runOnUiThread
            if (preferences.deviceToken != token) { closeSlip(); return@runOnUiThread }
            if (!isFinishing && !isDestroyed) completed(body, error)
          }
        }
      }
    })
  }

  private fun loadSlip() {
    cancelReadRequests()
    activeWindow = null
    statusHandler.removeCallbacks(checkWindow)
    controller?.dispose()
    controller = null
    setInsetContentView(
      TextView(this).apply {
        text = "Haetaan korotuslappua…"
        textSize = 24f
        setPadding(24, 24, 24, 24)
      },
    )
    request(null) { result, error ->
      val window = result?.optJSONObject("declaration_window")
      val payload = result?.optJSONObject("overlay")?.toString()?.let(OverlayPayload::fromJson)
        ?.let { candidate ->
          val resolvedPayload = candidate.copy(
            windowId = candidate.windowId ?: window?.let(DeclarationDeliveryGuard::windowId),
            deadlineUnixMs = candidate.deadlineUnixMs ?: window
              ?.optLong("end_ts")
              ?.takeIf { it in 1..(Long.MAX_VALUE / 1000) }
              ?.times(1000),
          )
          OverlayService.eligiblePayload(this, resolvedPayload)
        }
      // Any error, a null window or a payload that eligiblePayload rejects leads to the error
      // screen instead of the slip.
      if (error != null || payload == null || window == null) {
        showLoadError(error ?: "Korotuslapun tiedot puuttuvat.")
        return@request
      }

      DeclarationAlertNotifier.cancel(this)
      activeWindow = window
      statusHandler.removeCallbacks(checkWindow)
      statusHandler.postDelayed(checkWindow, FALLBACK_CHECK_MILLIS)
      setContentView(R.layout.overlay_declaration)
      EdgeToEdgeInsets.apply(findViewById(R.id.declarationRoot))
      val root = findViewById<View>(android.R.id.content)
      controller = DeclarationOverlayController(
        rootView = root,
        payload = payload,
        onSubmit = { weight ->
          if (!submitting) {
            submitting = true
            controller?.setSubmissionState(true)
            // Prefers the latest polled window, whose end_ts may have moved, over the window
            // captured at load time.
            val submittedWindow = activeWindow ?: window
            request(
              JSONObject()
                .put("lift_type", submittedWindow.getString("lift_type"))
                .put("attempt", submittedWindow.getInt("attempt"))
                .put("end_ts", submittedWindow.getLong("end_ts"))
                .put("weightKg", weight),
            ) { _, submitError ->
              submitting = false
              if (submitError == null) {
                OverlayService.recordClosedWindow(this, JSONObject(payload.toJsonString()))
                Toast.makeText(this, "Korotuslappu tallennettiin.", Toast.LENGTH_LONG).show()
                closeSlip()
              } else {
                controller?.setSubmissionState(false, submitError)
                // After a failed write, polling resumes so the slip picks up server-side changes
                // while the dialog is shown.
                if (started) refreshWindowState()
                AlertDialog.Builder(this)
                  .setTitle("Tallennusta ei vahvistettu").setMessage(submitError)
                  .setPositiveButton("Sulje", null).show()
              }
            }
          }
        },
        onDismiss = { reason ->
          if (!submitting) {
            DeclarationAlertNotifier.cancel(this)
            // A timeout keeps the activity open with an error page and retry button instead of
            // finishing.
            if (reason == "timeout") {
              showLoadError("Korotuslappuaika päättyi. Tarkista seuraava kuorma omista kilpailutiedoista.")
            } else {
              closeSlip()
            }
          }
        },
      ).also { it.start() }
    }
  }

  /**
   * Tears down like closeSlip but keeps the activity alive, offering a reload or close.
   */
  private fun showLoadError(message: String) {
    DeclarationAlertNotifier.cancel(this)
    cancelReadRequests()
    activeWindow = null
    statusHandler.removeCallbacks(checkWindow)
    controller?.dispose(); controller = null
    setInsetContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(24, 24, 24, 24)
        addView(TextView(this@DeclarationActivity).apply { text = message; textSize = 22f })
        addView(Button(this@DeclarationActivity).apply { text = "Yritä uudelleen"; setOnClickListener { loadSlip() } })
        addView(Button(this@DeclarationActivity).apply { text = "Takaisin"; setOnClickListener { closeSlip() } })
      },
    )
  }

  private fun setInsetContentView(view: View) {
    setContentView(view)
    EdgeToEdgeInsets.apply(view)
  }

  private fun closeSlip() {
    DeclarationAlertNotifier.cancel(this)
    cancelReadRequests()
    activeWindow = null
    statusHandler.removeCallbacks(checkWindow)
    controller?.dispose()
    controller = null
    finish()
  }

  /**
   * Resets the poll flags along with the read, so a later refreshWindowState starts a fresh poll
   * instead of treating the cancelled one as still in flight.
   */
  private fun cancelReadRequests() {
    readRequests.clear()?.cancel()
    stateCheckInFlight = false
    stateCheckQueued = false
    statusHandler.removeCallbacks(checkWindow)
  }

  override fun onStart() {
    super.onStart()
    started = true
    // The flag prevents double registration; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
    // from this app.
    if (!receiverRegistered) {
      ContextCompat.registerReceiver(
        this,
        companionReceiver,
        IntentFilter("fi.galrenex.declaration.COMPANION_EVENT"),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      receiverRegistered = true
    }
    // A slip already on screen is checked at once; with none shown and no write pending, a fresh
    // load starts.
    if (activeWindow != null) {
      statusHandler.removeCallbacks(checkWindow)
      statusHandler.post(checkWindow)
    } else if (!submitting) {
      loadSlip()
    }
  }

  override fun onStop() {
    started = false
    cancelReadRequests()
    if (receiverRegistered) {
      unregisterReceiver(companionReceiver)
      receiverRegistered = false
    }
    super.onStop()
  }

  override fun onDestroy() {
    statusHandler.removeCallbacks(checkWindow)
    cancelReadRequests()
    // Only here is a pending submission cancelled, so a write survives onStop.
    writeRequests.clear()?.cancel()
    controller?.dispose()
    // The notification is cancelled only when the activity is truly finishing, not when it is
    // recreated.
    if (isFinishing) DeclarationAlertNotifier.cancel(this)
    super.onDestroy()
  }

  companion object {
    private const val FALLBACK_CHECK_MILLIS = 30_000L
    private const val BUSY_RETRY_MILLIS = 2_000L

    /**
     * SINGLE_TOP with CLEAR_TOP reuses a running instance through onNewIntent instead of stacking
     * a second slip.
     */
    fun createIntent(context: Context): Intent =
      Intent(context, DeclarationActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )
  }
}
