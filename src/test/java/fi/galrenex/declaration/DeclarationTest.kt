/*
 * Drives the declaration slip under Robolectric against the rule's server. Each test pairs the
 * phone, opens a declaration window on that server, builds DeclarationActivity, and waits until
 * the weight view exists. It then checks a successful submit, a countdown timeout, and a submit to
 * a window closed meanwhile.
 */
package fi.galrenex.declaration

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.galrenex.standin.closeDeclarationWindow
import fi.galrenex.standin.declarationWindows
import fi.galrenex.standin.openDeclarationWindow
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeclarationTest {
    @get:Rule val server = StandInRule()

    /** Pairs Aino Virtanen's phone, opens her bench window at the stand-in and shows the slip. */
    private fun openSlip(seconds: Long = 60L): DeclarationActivity {
        pair(server.standIn, listOf("declaration"), "ath-101")
        server.standIn.openDeclarationWindow("ath-101", "bench", 2, 100.0, seconds = seconds)
        val activity = Robolectric.buildActivity(DeclarationActivity::class.java, DeclarationActivity.createIntent(application))
            .setup().get()
        // weightText is missing until the slip has loaded, so no test touches a slip view before
        // this wait returns.
        waitFor("the slip") { activity.findViewById<TextView>(R.id.weightText) != null }
        return activity
    }

    /**
     * Collects texts depth-first; buttons and edit fields are TextViews as well, so their labels
     * count, and views of any other kind add nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun athleteDeclaresTheNextWeight() {
        val activity = openSlip()
        assertEquals("Aino Virtanen", activity.findViewById<TextView>(R.id.athleteNameText).text.toString())
        assertEquals("102,5 kg", activity.findViewById<TextView>(R.id.weightText).text.toString())
        // Each click raises the weight by 2.5 kg: the shown 102.5 plus two steps gives the 107.5
        // the server records below.
        repeat(2) { activity.findViewById<View>(R.id.increaseButton).performClick() }
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitFor("the slip to close") { activity.isFinishing }
        val window = server.standIn.declarationWindows().getJSONObject(0)
        assertEquals(107.5, window.getDouble("weight_kg"), 0.0)
        assertEquals("closed", window.getString("state"))
    }

    @Test
    fun countdownTimeoutShowsTheTimeoutMessage() {
        // Shorter than the 30 s state check, whose answer would restart the countdown on the wall clock.
        val activity = openSlip(seconds = 20L)
        // Moves the main looper's clock 21 s, one second past the 20 s countdown, and runs every
        // task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertTrue(activity.window.decorView.texts().any { it.startsWith("Korotuslappuaika päättyi.") })
        // The timeout leaves the slip open instead of finishing it.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun submitToAClosedWindowGets409AndTheSlipCloses() {
        val activity = openSlip()
        // The window closes on the server only, so the slip still offers its submit button.
        server.standIn.closeDeclarationWindow("ath-101")
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitFor("the slip to close") { activity.isFinishing }
        // The rejected submit records no weight_kg on the window, yet the slip still finishes,
        // just as it does after an accepted submit.
        assertFalse(server.standIn.declarationWindows().getJSONObject(0).has("weight_kg"))
    }
}
