/*
 * Draws every screen of a tap-driven brew timer in Jetpack Compose and runs the state machine that
 * picks which one is shown. showMainScreen holds all mutable state: a BrewState phase, start
 * instants from SystemClock.elapsedRealtime, a ticking "now" value, two recorded durations and an
 * instructions flag. Each tap on the root Box moves the phase IDLE → HEATING →
 * MEASURING_TEMPERATURE → TIMING → IDLE. A LaunchedEffect keyed on the phase stamps start times,
 * vibrates and refreshes "now" every 100 ms. The show* composables get only plain millisecond
 * values or callbacks, never the state itself, and all of them share the color constants and the
 * pulsing showActionLabel prompt.
 */
package app.barista.ui

import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.barista.R
import kotlinx.coroutines.delay

@Composable
fun showInstructions() {
    // Each Pair holds a label resource id and a step resource id; the forEach below draws them in
    // list order, so reordering this list reorders the steps on screen.
    val labelStepIds = listOf(
            Pair(R.string.label1, R.string.step_1),
            Pair(R.string.label2, R.string.step_2),
            Pair(R.string.label3, R.string.step_3),
            Pair(R.string.label4, R.string.step_4),
            Pair(R.string.label5, R.string.step_5)
        )

        // 持久化在 Activity 重建（如旋转屏幕）时保留滚动位置
        val scrollState = rememberScrollState()

        // Because verticalScroll comes before padding, the 32 dp side padding lies inside the
        // scrolled content, and the five steps can scroll past the screen height on small
        // displays.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(48.dp))

            Text(
                text = stringResource(R.string.title_brew_steps),
                fontSize = 14.sp,
                color = colorAmber,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(36.dp))

            // Each pair is a label id and a step id, rendered in list order.
            labelStepIds.forEach { step ->
                Text(
                    text = stringResource(step.first),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 12.sp,
                    color = colorCoffee,
                    letterSpacing = 3.sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(6.dp))

                Text(
                    text = stringResource(step.second),
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorCream,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                )

                Spacer(modifier = Modifier.height(26.dp))
            }

            Text(
                text = stringResource(R.string.note_instructions),
                color = colorCoffee.copy(alpha = 0.7f),
                fontSize = 11.sp,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(36.dp))

            showActionLabel(stringResource(R.string.prompt_next_timer))

            Spacer(modifier = Modifier.height(32.dp))
        }
}

@Composable
fun showTimerDetails(elapsedMs: Long, temperatureMs: Long, onShowInstructions: () -> Unit) {
    // Integer division truncates toward zero, so 125_900 ms becomes 125 s and is shown as "2:05"
    // by the format below.
    val elapsedSec = (elapsedMs / 1000).toInt()
            // Float division keeps the fraction: 27_450 ms gives 27.45, which the "%.1f" format
            // later rounds for display.
            val tempSec = temperatureMs / 1000f
            // 理想范围（25–30）用绿色，超出范围用红色。
            val inRange = tempSec in 25f..30f
            // Both ends are inclusive, so 25.0 and 30.0 are green; 24.9 and 30.1 are red.
            val tempColor = if (inRange) colorGreen else colorRed
            // 状态: 理想 / 过低 / 过高。颜色跟随范围。
            val statusText = stringResource(if (tempSec < 25f) R.string.temp_status_too_low else {
                    // Reached only when tempSec is at least 25, so values from 25 to 30 map to the
                    // ideal text, and the status text always agrees with inRange and the color.
                    if (tempSec > 30f) R.string.temp_status_too_high else R.string.temp_status_ideal
                },
            )

                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This weighted Spacer and the one before the prompt split the free height
                    // equally, which keeps the readings block vertically centered and pushes the
                    // prompt toward the bottom.
                    Spacer(modifier = Modifier.weight(1f))

                    Text(
                        text = stringResource(R.string.title_timer),
                        color = colorAmber,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 6.sp,
                    )

                    Spacer(modifier = Modifier.height(48.dp))

                    // 经过时间 - 大号粗体主计时显示。
                    Text(
                        text = stringResource(R.string.label_time_elapsed),
                        color = colorCoffee,
                        fontSize = 12.sp,
                        letterSpacing = 3.sp,
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    Text(
                        text = String.format("%d:%02d", elapsedSec / 60, elapsedSec % 60),
                        color = colorCream,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Medium,
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    // 温度标签
                    Text(
                        text = stringResource(R.string.label_temperature),
                        color = colorCoffee,
                        fontSize = 12.sp,
                        letterSpacing = 3.sp,
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    Text(
                        text = String.format("%.1fs", tempSec),
                        color = tempColor,
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Medium,
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    Text(
                        text = statusText,
                        color = tempColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 3.sp,
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = stringResource(R.string.label_bluetooth_status),
                        color = colorCoffee,
                        fontSize = 12.sp,
                        letterSpacing = 2.sp,
                    )

                    Spacer(modifier = Modifier.weight(1f))

                    // Because this Text has its own clickable, it handles the tap itself; the
                    // screen-wide tap handler in showMainScreen does not also fire, so the phase
                    // stays TIMING and only the instructions flag changes.
                    Text(
                        text = stringResource(R.string.prompt_step_flow),
                        modifier = Modifier
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onShowInstructions,
                            )
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        color = colorCoffee.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        letterSpacing = 1.sp,
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    showActionLabel(stringResource(R.string.primary_action_sync))

                    Spacer(modifier = Modifier.height(32.dp))
                }
}

@Composable
fun showTemperatureReading(tempMs: Long) {
    // Float division keeps the tenths, so 26_300 ms becomes 26.3 and is drawn green by both the
    // number and the gauge.
    val tempSec = tempMs / 1000f
    // Unlike the timer details, readings below 25 are cream here, not red. 30.0 still counts as
    // green.
    val tempColor = when {
        tempSec < 25f -> colorCream
        tempSec <= 30f -> colorGreen
        else -> colorRed
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = stringResource(R.string.screen_temperature),
            color = colorAmber,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 6.sp,
        )

        Spacer(modifier = Modifier.height(32.dp))

        Box(
            contentAlignment = Alignment.Center,
        ) {
            // The gauge and the number share the same Box and are both centered, so the number
            // sits inside the open arc; the gauge comes first and is drawn underneath.
            showTemperatureGauge(tempSec, Modifier.size(240.dp))

            Text(
                text = String.format("%.1f", tempSec),
                color = tempColor,
                fontSize = 64.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.label_temperature_reading),
            color = colorCoffee,
            fontSize = 14.sp,
            letterSpacing = 2.sp,
        )

        Spacer(modifier = Modifier.weight(1f))

        showActionLabel(stringResource(R.string.primary_action_start_temp))

        Spacer(modifier = Modifier.height(32.dp))
    }
}

@Composable
fun showTemperatureGauge(temperature: Float, modifier: Modifier) {
    // A fixed dark gray track; the value arc uses the same stroke and start angle, so it always
    // starts at the track's beginning.
    val trackColor = Color(0xFF2A2A2A)
    // 背景轨道，再按读数比例画出数值弧。
    Canvas(modifier = modifier) {
        // Round caps add half the stroke width past each arc end, so even a near-zero sweep shows
        // a small dot.
        val stroke = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round)
        // In Compose, 0° points to three o'clock and angles grow clockwise, so starting at 135°
        // and sweeping 270° leaves a 90° gap at the bottom of the dial.
        drawArc(
            color = trackColor,
            startAngle = 135f,
            sweepAngle = 270f,
            useCenter = false,
            style = stroke,
        )
        // The sweep scales linearly up to 40 and is clamped: 20 gives 270 × 0.5 = 135°, 26 gives
        // 175.5°, and 50 or a negative value gives a full or empty arc. The color thresholds match
        // showTemperatureReading.
        drawArc(
            color = if (temperature < 25f) colorCream else if (temperature <= 30f) colorGreen else colorRed,
            startAngle = 135f,
            sweepAngle = 270f * (temperature / 40f).coerceIn(0f, 1f),
            useCenter = false,
            style = stroke,
        )
    }
}

@Composable
fun showTimeReadout(timeMs: Long) {
    // Truncates to whole seconds; for example, 485_300 ms gives 485 s, shown as "8:05".
    val elapsedSec = (timeMs / 1000).toInt()
            // At 480 s (the 8:00 display) and later, both the clock and the message turn red.
            val isEnd = elapsedSec >= 480

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.weight(1f))

        Text(
            text = stringResource(R.string.label_time_elapsed),
            color = colorAmber,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 6.sp,
        )

        Spacer(modifier = Modifier.height(48.dp))

        // 大号进度显示。结束后变红。
        val displayColor = if (isEnd) colorRed else colorCream

        // The minutes part is not wrapped, so 3725 s shows as "62:05".
        Text(
            text = String.format("%d:%02d", elapsedSec / 60, elapsedSec % 60),
            color = displayColor,
            fontSize = 72.sp,
            fontWeight = FontWeight.Medium,
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 阶段提示
        val targetText = if (isEnd) {
            // Only the text and its color depend on isEnd; the timer keeps counting after it turns
            // red because the ticking loop runs until the phase changes.
            stringResource(R.string.message_extraction_complete)
        } else {
            stringResource(R.string.message_waiting_for_spanning)
        }

        Text(
            text = targetText,
            color = if (isEnd) colorRed else colorCoffee,
            fontSize = 14.sp,
            letterSpacing = 2.sp,
        )

        Spacer(modifier = Modifier.weight(1f))

        showActionLabel(stringResource(R.string.primary_action_view_timer))

        Spacer(modifier = Modifier.height(32.dp))
    }
}

@Composable
fun showTitle() {
    // A column without a fillMaxSize modifier is centered by the root Box's contentAlignment.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 标题标签 - 主屏第一个可见元素。
        Text(
            text = "BREWLAB",
            color = colorAmber,
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 8.sp,
        )

        Spacer(modifier = Modifier.height(8.dp))

        // 副标题 / 标语。
        Text(
            text = stringResource(R.string.subtitle_master_cup),
            color = colorCoffee,
            fontSize = 14.sp,
            letterSpacing = 4.sp,
        )

        Spacer(modifier = Modifier.height(64.dp))

        // The idle screen has no button; this pulsing prompt only hints that a tap anywhere starts
        // HEATING.
        showActionLabel(stringResource(R.string.primary_action_coffee_steps))
    }
}

@Composable
fun showActionLabel(text: String) {
    // 微弱的呼吸动画让文案更有生气。
    val transition = rememberInfiniteTransition()
    // The alpha moves 0.25 → 0.6 over 1500 ms and then back, so one full pulse takes 3 s. The
    // transition is remembered per call site, so each label pulses on its own.
    val pulseAlpha by transition.animateFloat(
            initialValue = 0.25f,
            targetValue = 0.6f,
            animationSpec = infiniteRepeatable(
                animation = tween(1500),
                repeatMode = RepeatMode.Reverse,
            ),
        )

    // Only the alpha changes each frame; the text and size stay fixed.
    Text(
        text = text,
        color = colorCream.copy(alpha = pulseAlpha),
        fontSize = 13.sp,
        letterSpacing = 1.sp,
    )
}

@Composable
fun showMainScreen() {
    // Timer state
        val brewState = remember { mutableStateOf(BrewState.IDLE) }
        // Start instant of the HEATING phase, in elapsedRealtime milliseconds; it is written only
        // by the effect below.
        val timeStart = remember { mutableLongStateOf(0L) }
        // Start instant of MEASURING_TEMPERATURE; it also marks the end of HEATING when the
        // durations are recorded.
        val temperatureStart = remember { mutableLongStateOf(0L) }
        // Frozen HEATING duration in ms, set when MEASURING_TEMPERATURE ends, and passed as
        // elapsedMs to the timer details.
        val recordedElapsed = remember { mutableLongStateOf(0L) }
        // Frozen duration of the MEASURING_TEMPERATURE phase in ms, shown as the temperature
        // value.
        val recordedTemperature = remember { mutableLongStateOf(0L) }
        // Last clock sample; it is updated every 100 ms only during the two timed phases, so
        // durations computed from it can be up to 100 ms stale.
        val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        val context = LocalContext.current
        // getSystemService can return null, and every use below goes through ?. so a missing
        // vibrator only skips the buzz.
        val vibrator = remember { context.getSystemService(Vibrator::class.java) }
        // Shows the instructions overlay instead of the phase screen while the phase itself is
        // left unchanged.
        val showingInstructions = remember { mutableStateOf(false) }

        // The two handlers have mutually exclusive enabled conditions, so at most one is active;
        // with both off on the idle title, back falls through to the default behavior.
        BackHandler(enabled = showingInstructions.value) {
            showingInstructions.value = false
        }

        // Back from any running phase resets the phase to IDLE without touching the recorded
        // values; the next HEATING and MEASURING_TEMPERATURE entries overwrite the start instants.
        BackHandler(enabled = !showingInstructions.value && brewState.value != BrewState.IDLE) {
            brewState.value = BrewState.IDLE
        }

        // Record the start of each timed phase and keep the clock ticking while it runs.
        LaunchedEffect(brewState.value) {
            // Taking a single timestamp for both "now" and the phase start makes the displayed
            // duration zero once this effect runs, rather than a gap between two clock reads.
            val started = SystemClock.elapsedRealtime()
            now.longValue = started
            when (brewState.value) {
                BrewState.HEATING -> timeStart.longValue = started
                BrewState.MEASURING_TEMPERATURE -> temperatureStart.longValue = started
                else -> Unit
            }
            if (brewState.value != BrewState.IDLE) {
                // A 50 ms buzz confirms each tap that leaves IDLE and the entry into each new
                // phase; returning to IDLE stays silent.
                vibrator?.vibrate(VibrationEffect.createOneShot(50L, VibrationEffect.DEFAULT_AMPLITUDE))
            }
            // Changing the key cancels this coroutine at the next delay, so only one ticking loop
            // ever runs; the condition also stops the loop once TIMING or IDLE is reached.
            while (brewState.value == BrewState.HEATING ||
                brewState.value == BrewState.MEASURING_TEMPERATURE
            ) {
                delay(100L)
                now.longValue = SystemClock.elapsedRealtime()
            }
        }

        // A tap anywhere advances to the next phase.
        val onScreenTap: () -> Unit = remember {
            {
                // Taps are ignored while instructions are shown, so reading them cannot advance or
                // reset the brew.
                if (!showingInstructions.value) {
                    when (brewState.value) {
                        BrewState.IDLE -> brewState.value = BrewState.HEATING
                        BrewState.HEATING -> brewState.value = BrewState.MEASURING_TEMPERATURE
                        BrewState.MEASURING_TEMPERATURE -> {
                            // The HEATING length is the gap between the two phase starts; for
                            // example, a start at 10_000 and a switch at 310_000 give 300_000 ms,
                            // shown as "5:00".
                            recordedElapsed.longValue = temperatureStart.longValue - timeStart.longValue
                            // Uses the last tick rather than a fresh clock read; if now is 337_500
                            // with a start of 310_000, this stores 27_500 and the details screen
                            // shows "27.5s" in green as ideal.
                            recordedTemperature.longValue = now.longValue - temperatureStart.longValue
                            brewState.value = BrewState.TIMING
                        }
                        // From TIMING, a tap returns to the title screen; the recorded values stay
                        // until the next MEASURING_TEMPERATURE ends.
                        BrewState.TIMING -> brewState.value = BrewState.IDLE
                    }
                }
            }
        }

        // Fades to dark brown only while HEATING and back over 600 ms when the phase changes.
        val backgroundColor by animateColorAsState(
            targetValue = if (brewState.value == BrewState.HEATING) colorDarkBrown else colorBlack,
            animationSpec = tween(600),
        )

        // Root container: full screen, dark espresso background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onScreenTap,
                )
                .systemBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
                // The instructions overlay replaces the phase screen entirely; the tap handler and
                // the back handlers check the same flag.
                if (showingInstructions.value) {
                   showInstructions()
                } else {
                    when (brewState.value) {
                        BrewState.IDLE -> showTitle()

                        // Recomposes on each 100 ms tick because both state values are read here.
                        BrewState.HEATING -> showTimeReadout(now.longValue - timeStart.longValue)

                        // Shows the live duration of this phase, passed as the millisecond value
                        // that the temperature screen divides by 1000.
                        BrewState.MEASURING_TEMPERATURE -> showTemperatureReading(now.longValue - temperatureStart.longValue)

                        // Passes the frozen values, so this screen does not change after the
                        // TIMING tap.
                        BrewState.TIMING -> showTimerDetails(
                            elapsedMs = recordedElapsed.longValue,
                            temperatureMs = recordedTemperature.longValue,
                            onShowInstructions = { showingInstructions.value = true },
                        )
                    }
                }
                // Note pinned to bottom center on the idle screen.
                if (brewState.value == BrewState.IDLE && !showingInstructions.value) {
                    // Aligned to BottomCenter separately from the centered content, so it sits
                    // under the title and is hidden during any phase and while instructions are
                    // shown.
                    Text(
                        text = stringResource(R.string.description_sensitive),
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(24.dp),
                        color = colorCoffee,
                        fontSize = 11.sp,
                        letterSpacing = 1.sp,
                    )
                }
        }
}

/**
 * Shared palette used by every screen; the gauge and the temperature screens repeat the same
 * cream, green and red thresholds with these values.
 */
val colorAmber = Color(0xFFC87941)
val colorCream = Color(0xFFF5E6D3)
val colorCoffee = Color(0xFF6B6560)
val colorGreen = Color(0xFF6B9E6B)
val colorRed = Color(0xFFC75050)
val colorBlack = Color(0xFF0D0D0D)
val colorDarkBrown = Color(0xFF1A0E05)

const val zeroIndex = 0
