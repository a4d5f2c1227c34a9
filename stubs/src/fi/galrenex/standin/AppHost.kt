// The host's part, not app logic: runs the app in Robolectric as Android would (the launcher
// activity, or the activity that a link's intent filter names, the activities and services it
// starts, windows over other apps, notifications, the system's settings screens, document picker and
// share sheet), prints what the screen shows and passes typed input on to the views. Commands on
// standard input: show, tap <text|id> [n], type <field number|id|hint> <text>, select <item> [n],
// back, quit.
package fi.galrenex.standin

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.Checkable
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.PrintStream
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
    // Robolectric writes each broadcast's receivers to standard error; a phone's screen shows none of it.
    System.setErr(object : PrintStream(System.err, true) {
        override fun format(format: String, vararg args: Any?): PrintStream =
            if (format.startsWith("Intent = %s; Matching wrappers")) this else super.format(format, *args)
    })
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
    /** Where the document picker saves and the share sheet copies the shared files. */
    private val exports = File("target/exports").absoluteFile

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
                "tap" -> find(argument)?.let { view ->
                    // A dialog's list row is chosen by its list, as a phone's tap on the row does.
                    val row = row(view)?.takeUnless { view.isClickable }
                    val list = row?.parent as? AbsListView
                    list?.getPositionForView(row)?.let { list.performItemClick(row, it, list.getItemIdAtPosition(it)) } ?: view.performClick()
                } ?: println("? $argument")
                "type" -> argument.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }.let { (target, text) ->
                    ((target.toIntOrNull()?.let { fields().getOrNull(it - 1) } ?: find(target)) as? EditText)
                        ?.setText(text) ?: println("? $target")
                }
                "select" -> nth(argument) { view, item -> view is Spinner && position(view, item) >= 0 }
                    ?.let { (view, item) -> (view as Spinner).setSelection(position(view, item)) } ?: println("? $argument")
                "back" -> dialog()?.onBackPressed() ?: activity?.onBackPressed()
                "quit" -> return
            }
        }
    }

    private fun open(intent: Intent) {
        val context = RuntimeEnvironment.getApplication()
        // A system screen covers the activity that opened it, which resumes when the user comes back.
        if (intent.action in systemScreens) {
            val opener = stack.lastOrNull()?.pause()?.stop()
            println("(Järjestelmä: ${system(intent)})")
            opener?.restart()?.resume()
            return
        }
        val info = context.packageManager.resolveActivity(intent, 0)?.activityInfo ?: run {
            println("Ei sovellusta: $intent ${intent.dataString.orEmpty()}"); return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    private val systemScreens = setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_CHOOSER)

    /** What the user does in the system's screen: allows what it asks, accepts the suggested file, shares to a folder. */
    private fun system(intent: Intent): String {
        val application = RuntimeEnvironment.getApplication()
        exports.mkdirs()
        return when (intent.action) {
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION ->
                "näyttäminen muiden sovellusten päällä sallittu".also { ShadowSettings.setCanDrawOverlays(true) }
            Settings.ACTION_APP_NOTIFICATION_SETTINGS ->
                "ilmoitukset sallittu".also { shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
            // Robolectric's file descriptors cannot be closed on Java 17 without java.io opened to it, so the
            // picked file and the shared stream are passed on as plain file streams.
            Intent.ACTION_CREATE_DOCUMENT -> File(exports, intent.getStringExtra(Intent.EXTRA_TITLE) ?: "nimeton").let { file ->
                val uri = Uri.fromFile(file)
                shadowOf(application.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
                "tiedosto tallennetaan: $file"
            }
            Intent.ACTION_CHOOSER -> intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java).let { send ->
                val stream = send?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                val file = stream?.let { File(exports, it.lastPathSegment!!) }
                stream?.let { application.contentResolver.openFileDescriptor(it, "r") }?.let { FileInputStream(it.fileDescriptor) }
                    ?.use { input -> file!!.outputStream().use(input::copyTo) }
                "jaetaan ${send?.type}, ${send?.getStringExtra(Intent.EXTRA_SUBJECT)}, $stream -> ${file ?: "-"}"
            }
            // Robolectric 4.18.1's NotificationManager offers no way to allow full-screen intents.
            else -> "koko näytön ilmoitusten asetuksia ei voi muuttaa tässä"
        }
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
        // Robolectric hands the started activities out last first; they open in the order started.
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().asReversed().forEach(::open)
        if (activity?.isFinishing == true) {
            println("(${activity!!.javaClass.simpleName} suljettiin)")
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
        print()
        Thread.sleep(50)
    }

    private fun roots(): List<View> = listOfNotNull(activity?.window?.decorView, dialog()?.window?.decorView) + overlays()

    /** The top activity's showing dialog: a dialog of an activity underneath is hidden, as on a phone. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    }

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

    /** The view and its visible descendants, in screen order (a spinner prints its selection itself). */
    private fun visible(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup && view !is Spinner -> listOf(view) + (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun describe(view: View, fields: List<EditText>): String? {
        val id = idName(view)?.let { "#$it " }.orEmpty()
        return when (view) {
            is EditText -> "$id{${fields.indexOf(view) + 1}} [${view.hint ?: ""}: ${view.text}]"
            is Checkable -> "$id[${if (view.isChecked) "x" else " "}] ${(view as? TextView)?.text ?: ""}"
            is TextView -> if (view.text.isNullOrBlank()) null
                else if (view.isClickable || row(view) != null) "$id[${view.text}]" else "$id${view.text}"
            is Spinner -> "$id<${view.selectedItem ?: ""}> (${items(view).joinToString(" | ")})"
            else -> null
        }
    }

    /** The resource name of an id of the app's own resources; none for generated ids. */
    private fun idName(view: View): String? =
        if (view.id ushr 24 == 0x7f) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    /** The visible text fields in screen order, numbered from 1 in the printout. */
    private fun fields(): List<EditText> = roots().flatMap(::visible).filterIsInstance<EditText>()

    private fun find(target: String): View? = nth(target) { view, text ->
        idName(view) == text || (view is EditText && view.hint?.toString() == text) ||
            (view is TextView && view !is EditText && view.text.toString().equals(text, ignoreCase = true))
    }?.first

    /** The first view that matches the target, or with a number n after it ("VALK. 2") the n-th that matches the rest. */
    private fun nth(target: String, matches: (View, String) -> Boolean): Pair<View, String>? {
        val views = roots().flatMap(::visible)
        views.firstOrNull { matches(it, target) }?.let { return it to target }
        val text = target.substringBeforeLast(' ')
        val n = target.substringAfterLast(' ').toIntOrNull()?.takeIf { text != target } ?: return null
        return views.filter { matches(it, text) }.getOrNull(n - 1)?.let { it to text }
    }

    /** A spinner's items as it shows them. */
    private fun items(spinner: Spinner): List<String> = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }

    private fun position(spinner: Spinner, item: String): Int = items(spinner).indexOfFirst { it.equals(item, ignoreCase = true) }

    /** The row of a list (such as a dialog's items) that holds the view, if any. */
    private fun row(view: View): View? = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is AbsListView }
}
