package fi.galrenex.declaration

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingProbeTest {
    @get:Rule val server = StandInRule()

    @Test
    fun pairsThroughTheJoinProtocol() {
        val receipt = pair(server.standIn, listOf("declaration"), "ath-101")
        assertEquals("Aino Virtanen", AppPreferences(application).subjectName)
        assertEquals("declaration", AppPreferences(application).deviceRole)
        assertEquals(receipt.token, AppPreferences(application).deviceToken)
    }
}
