/*
 * Drives the real activity under Robolectric: each root tap advances a brew phase, and the test
 * moves both the Compose frame clock and the system clock so timed readings land on known values.
 * The last three tests set single screens with fixed milliseconds to check boundaries and
 * whole-second cutting.
 */
package app.barista

import android.os.Vibrator
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.barista.ui.showTimeReadout
import app.barista.ui.showTimerDetails
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVibrator

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertIsDisplayed() }

    /**
     * Reads the length in milliseconds of the latest vibration recorded by Robolectric's shadow
     * vibrator.
     */
    private fun lastBuzz() = shadowOf(rule.activity.getSystemService(Vibrator::class.java)).milliseconds

    // Taps the screen, lets the new phase record its start, then moves the clock on by ms and lets
    // one tick read it. Each frame also moves the clock by a few ms, so readings sit mid-range.
    private fun tapThenWait(ms: Long = 0) {
        rule.onRoot().performClick()
        rule.mainClock.advanceTimeBy(200)
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(200)
    }

    private fun back() {
        rule.waitForIdle()
        Espresso.pressBackUnconditionally()
        rule.mainClock.advanceTimeBy(200)
    }

    // Heats for 65 s and reads for 27.25 s, then taps on to the results.
    private fun brew() {
        // 65 000 ms of heating is what later tests expect to see as 1:05.
        tapThenWait(65_000)
        // 27 250 ms, plus the few ms that frames add, is expected to read as 27.3.
        tapThenWait(27_250)
        tapThenWait()
    }

    @Test
    fun startShowsTheTitleScreen() {
        shows("BREWLAB", text(R.string.subtitle_master_cup), text(R.string.primary_action_coffee_steps),
            text(R.string.description_sensitive))
    }

    @Test
    fun tapStartsTheHeatingTimer() {
        tapThenWait(65_000)
        shows("1:05", text(R.string.message_waiting_for_spanning))
        assertEquals(50L, lastBuzz())
    }

    @Test
    fun secondTapShowsTheExtractionReading() {
        tapThenWait(65_000)
        // Clears the buzz left by the first tap, so the check below proves the second tap vibrated
        // too.
        ShadowVibrator.reset()
        tapThenWait(27_250)
        shows(text(R.string.screen_temperature), "27.3")
        assertEquals(50L, lastBuzz())
    }

    @Test
    fun thirdTapShowsTheResultsAndTheNextTapTheTitle() {
        brew()
        shows("1:05", "27.3s", text(R.string.temp_status_ideal))
        tapThenWait()
        shows("BREWLAB")
    }

    @Test
    fun brewStepsShowOverTheResultsUntilBack() {
        brew()
        rule.onNodeWithText(text(R.string.prompt_step_flow)).performClick()
        rule.mainClock.advanceTimeBy(200)
        val steps = listOf(R.string.label1, R.string.step_1, R.string.label2, R.string.step_2, R.string.label3,
            R.string.step_3, R.string.label4, R.string.step_4, R.string.label5, R.string.step_5)
        shows(*steps.map(::text).toTypedArray(), text(R.string.note_instructions))
        // A tap while the steps are shown must not advance the brew, so the steps title stays up.
        tapThenWait()
        shows(text(R.string.title_brew_steps))
        back()
        shows("1:05", "27.3s")
    }

    @Test
    fun backFromEveryPhaseReturnsToTheTitleAndThenLeaves() {
        // One, two and three taps reach heating, the extraction reading and the results; back from
        // each must land on the title.
        for (taps in 1..3) {
            repeat(taps) { tapThenWait(1_000) }
            back()
            shows(text(R.string.primary_action_coffee_steps))
        }
        // Back at the title leaves the app; pressBackUnconditionally does not throw when the
        // activity goes away.
        back()
        assertTrue(rule.activity.isFinishing)
    }

    // The rules below need readings to the millisecond, so they show the screens with fixed values.

    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }

    @Test
    fun resultStatusIsIdealFrom25To30SecondsInclusive() {
        val readingMs = mutableLongStateOf(0)
        // The reading sits in Compose state, so each change below recomposes the same screen
        // instead of setting new content.
        show { showTimerDetails(0, readingMs.longValue) {} }
        // Both 25 000 and 30 000 ms count as ideal, while one millisecond outside either end does
        // not.
        val cases = mapOf(24_999L to R.string.temp_status_too_low, 25_000L to R.string.temp_status_ideal,
            30_000L to R.string.temp_status_ideal, 30_001L to R.string.temp_status_too_high)
        for ((ms, status) in cases) {
            readingMs.longValue = ms
            shows(text(status))
        }
    }

    @Test
    fun heatingTimerCompletesAtEightMinutes() {
        // 479 999 ms is 7 min 59.999 s, cut to 7:59 and still waiting; 480 000 ms is exactly 8:00
        // and complete.
        val timeMs = mutableLongStateOf(479_999)
        show { showTimeReadout(timeMs.longValue) }
        shows("7:59", text(R.string.message_waiting_for_spanning))
        timeMs.longValue = 480_000
        shows("8:00", text(R.string.message_extraction_complete))
    }

    @Test
    fun wholeSecondsAreCutNotRounded() {
        val results = mutableStateOf(false)
        // Feeds 59 999 ms to both screens; each must show 0:59, not a rounded 1:00.
        show { if (results.value) showTimerDetails(59_999, 0) {} else showTimeReadout(59_999) }
        shows("0:59")
        results.value = true
        shows("0:59")
    }
}
