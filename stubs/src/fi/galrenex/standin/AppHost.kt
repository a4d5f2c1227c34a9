// The host's part, not app logic: runs the app in Robolectric as Android would (the launcher
// activity, or the activity that a link's intent filter names), prints what the screen shows and
// passes typed input on to the views. Commands on standard input: show, tap <text|id>,
// type <id|hint> <text>, back, quit.
package fi.galrenex.standin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private var activity: Activity? = null
    private var controller: ActivityController<Activity>? = null
    private var shown = ""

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
                "type" -> argument.split(' ', limit = 2).let { (target, text) ->
                    (find(target) as? EditText)?.setText(text) ?: println("? $target")
                }
                "back" -> activity?.onBackPressed()
                "quit" -> return
            }
        }
    }

    private fun open(intent: Intent) {
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.resolveActivity(intent, 0)?.activityInfo ?: run {
            println("Ei sovellusta: $intent"); return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        controller?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        controller = Robolectric.buildActivity(type, intent).setup()
        activity = controller!!.get()
    }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (started != null) open(started)
        val current = activity
        if (current != null && current.isFinishing) println("(${current.javaClass.simpleName} suljettiin)").also { activity = null }
        print()
        Thread.sleep(50)
    }

    private fun roots(): List<View> = listOfNotNull(activity?.window?.decorView) +
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView)

    private fun print() {
        val lines = roots().flatMap { describe(it) }
        val text = "=== ${activity?.javaClass?.simpleName ?: "-"}\n" + lines.joinToString("\n")
        if (text != shown) println(text).also { shown = text }
    }

    private fun describe(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val id = if (view.id != View.NO_ID) runCatching { "#" + view.resources.getResourceEntryName(view.id) + " " }.getOrDefault("") else ""
        val own = when (view) {
            is EditText -> listOf("$id[${view.hint ?: ""}: ${view.text}]")
            is CheckBox -> listOf("$id[${if (view.isChecked) "x" else " "}] ${view.text}")
            is TextView -> if (view.text.isNullOrBlank()) emptyList() else
                listOf(if (view.isClickable) "$id[${view.text}]" else "$id${view.text}")
            is Spinner -> listOf("$id<${view.selectedItem ?: ""}>")
            else -> emptyList()
        }
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { describe(view.getChildAt(it)) } else emptyList()
    }

    private fun find(target: String): View? = roots().firstNotNullOfOrNull { search(it, target) }

    private fun search(view: View, target: String): View? {
        if (view.visibility != View.VISIBLE) return null
        val name = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (name == target || (view is EditText && view.hint?.toString() == target) ||
            (view is TextView && view !is EditText && view.text.toString().equals(target, ignoreCase = true))
        ) return view
        return if (view is ViewGroup) (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it), target) } else null
    }
}
