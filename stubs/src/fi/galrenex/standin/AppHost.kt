// The host's part, not app logic: runs the app in Robolectric as Android would (the launcher
// activity, or the activity that a link's intent filter names, the activities and services it
// starts, windows over other apps, notifications, the overlay permission screen), prints what the
// screen shows and passes typed input on to the views. Commands on standard input: show,
// tap <text|id>, type <field number|id|hint> <text>, back, quit.
package fi.galrenex.standin

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val stack = ArrayList<ActivityController<Activity>>()
    private val services = HashMap<String, ServiceController<Service>>()
    private val activity: Activity? get() = stack.lastOrNull()?.get()
    private var shown = ""
    private var clock = System.currentTimeMillis()

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val link = System.getProperty("app.link").orEmpty()
        val intent = if (link.isEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        }
        open(intent)
        val input = System.`in`.bufferedReader()
        while (true) {
            settle()
            if (!input.ready()) continue
            val line = input.readLine() ?: return
            val (command, argument) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (command) {
                "show" -> { shown = ""; print() }
                "tap" -> find(argument)?.performClick() ?: println("? $argument")
                "type" -> argument.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }.let { (target, text) ->
                    ((target.toIntOrNull()?.let { fields().getOrNull(it - 1) } ?: find(target)) as? EditText)
                        ?.setText(text) ?: println("? $target")
                }
                "back" -> activity?.onBackPressed()
                "quit" -> return
            }
        }
    }

    private fun open(intent: Intent) {
        val context = RuntimeEnvironment.getApplication()
        // The system's settings screen: the user allows drawing over other apps.
        if (intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
            ShadowSettings.setCanDrawOverlays(true)
            println("(Järjestelmä: näyttäminen muiden sovellusten päällä sallittu)")
            return
        }
        val info = context.packageManager.resolveActivity(intent, 0)?.activityInfo ?: run {
            println("Ei sovellusta: $intent"); return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs the services that the app starts and stops, as Android would. */
    private fun runServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        application.nextStartedService?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        application.nextStoppedService?.let { intent -> services.remove(intent.component!!.className)?.destroy() }
        services.entries.removeIf { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    private fun settle() {
        // The main looper's clock follows the real one, so that delayed work (polls, countdowns) runs.
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        runServices()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (started != null) open(started)
        if (activity?.isFinishing == true) {
            println("(${activity!!.javaClass.simpleName} suljettiin)")
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
        print()
        Thread.sleep(50)
    }

    private fun roots(): List<View> = listOfNotNull(activity?.window?.decorView) +
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView) + overlays()

    /** Windows that the app draws over other apps. */
    private fun overlays(): List<View> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        views.filterIsInstance<View>().filter {
            (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
    }.getOrDefault(emptyList())

    private fun print() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
            .activeNotifications.map { "(Ilmoitus) ${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                it.notification.extras.getCharSequence(Notification.EXTRA_TEXT) }
        val views = roots().flatMap(::visible)
        val fields = views.filterIsInstance<EditText>()
        val lines = views.mapNotNull { describe(it, fields) } + notifications
        val text = "=== ${activity?.javaClass?.simpleName ?: "-"}\n" + lines.joinToString("\n")
        if (text != shown) println(text).also { shown = text }
    }

    /** The view and its visible descendants, in screen order. */
    private fun visible(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun describe(view: View, fields: List<EditText>): String? {
        val id = idName(view)?.let { "#$it " }.orEmpty()
        return when (view) {
            is EditText -> "$id{${fields.indexOf(view) + 1}} [${view.hint ?: ""}: ${view.text}]"
            is CheckBox -> "$id[${if (view.isChecked) "x" else " "}] ${view.text}"
            is TextView -> if (view.text.isNullOrBlank()) null else if (view.isClickable) "$id[${view.text}]" else "$id${view.text}"
            is Spinner -> "$id<${view.selectedItem ?: ""}>"
            else -> null
        }
    }

    /** The resource name of an id of the app's own resources; none for generated ids. */
    private fun idName(view: View): String? =
        if (view.id ushr 24 == 0x7f) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** The visible text fields in screen order, numbered from 1 in the printout. */
    private fun fields(): List<EditText> = roots().flatMap(::visible).filterIsInstance<EditText>()

    private fun find(target: String): View? = roots().flatMap(::visible).firstOrNull { view ->
        idName(view) == target || (view is EditText && view.hint?.toString() == target) ||
            (view is TextView && view !is EditText && view.text.toString().equals(target, ignoreCase = true))
    }
}
