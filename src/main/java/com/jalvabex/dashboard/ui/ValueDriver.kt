package com.jalvabex.dashboard.ui

import android.os.SystemClock
import android.view.Choreographer
import kotlin.math.abs

/**
 * Drives a displayed number toward arriving samples with a critically-damped spring, stepped on every
 * display frame via [Choreographer].
 *
 * Each sample is stored with its arrival time in a small ring; the slope across the ring gives a rate.
 * Between samples the spring chases the last sample extrapolated along that rate for up to one smoothed
 * arrival gap, fading the extrapolation out over the following gap. A direction reversal or an outlying
 * sample restarts the ring at the latest sample. The frame loop stops once the value has settled.
 */
class ValueDriver(private val onFrame: () -> Unit) {

    private val choreographer: Choreographer = Choreographer.getInstance()

    var value = 0f                         // the drawn value, animated every frame
        private set
    private var velocity = 0f              // spring velocity state (units/sec)
    private var rate = 0f                  // slope of the recent samples (units/sec)
    private var lastFrameNanos = 0L        // timestamp of the previous doFrame (0 = unknown)

    private val sampleT  = LongArray(RING)   // recent arrival times (ms)   — oldest [0]
    private val sampleV  = FloatArray(RING)  // recent arrival values       — oldest [0]
    private var samples = 0                  // filled entries in the ring

    var hasValue = false
        private set
    private var gap = DEFAULT_GAP_MS       // smoothed arrival period (ms)
    private var innovEma = Float.NaN       // smoothed prediction error (NaN = none yet)
    private var lastSample = 0f
    private var lastSampleMs = 0L
    private var scheduled = false

    fun jumpTo(v: Float) {
        // Cancels any pending frame so the spring doesn't keep moving the value after the jump.
        if (scheduled) { choreographer.removeFrameCallback(frame); scheduled = false }
        value = v; lastSample = v; lastFrameNanos = 0L; velocity = 0f; rate = 0f
        // With hasValue cleared, the next animateTo counts as stale and starts a fresh slope
        // window.
        samples = 0; innovEma = Float.NaN; hasValue = false
        lastSampleMs = SystemClock.uptimeMillis()
        onFrame()
    }

    /** Feeds a new sample [t], stamped with the current uptime, and starts animating toward it. */
    fun animateTo(t: Float) {
        val now = SystemClock.uptimeMillis()
        // An unchanged sample doesn't refresh lastSampleMs. After 1.2 s of repeats, the next one
        // counts as stale and restarts the window.
        if (hasValue && t == lastSample && now - lastSampleMs <= ABSENT_MS) return  // repeated sample

        val stale = !(hasValue && now - lastSampleMs <= ABSENT_MS)   // no value yet, or stream gap (>1.2 s)

        if (stale) { samples = 0; rate = 0f; innovEma = Float.NaN }   // restart the slope window
        else {
            val since = (now - lastSampleMs).toFloat()
            // Smooth the arrival period, ignoring implausibly short or long gaps.
            if (since in MIN_GAP_MS..MAX_GAP_MS) gap += GAP_SMOOTHING * (since - gap)
            // The new sample turns back against the previous step.
            val reversed = samples >= 2 &&
                (t - sampleV[samples - 1]) * (sampleV[samples - 1] - sampleV[samples - 2]) < 0f
            // Error against the extrapolated position; an outlier lies far beyond its running average.
            var innovation = abs(t - (lastSample + rate * since / 1000f))
            // The outlier check needs a running error first. A zero running error flags any
            // nonzero error.
            val outlier = samples >= 2 && !innovEma.isNaN() && innovation > innovEma * GATE
            // Running average with weight 0.2: an average of 2 and an error of 7 give 3.
            if (!innovEma.isNaN()) innovation = (innovation - innovEma) * INNOV_SMOOTHING + innovEma
            innovEma = innovation
            // Either one restarts the window at the latest sample.
            if (reversed || outlier) { sampleT[0] = sampleT[samples - 1]; sampleV[0] = sampleV[samples - 1]; samples = 1 }
        }

        // The ring is kept oldest-first by shifting, so index 0 is always the slope base.
        if (samples == RING) {                                         // drop the oldest sample
            System.arraycopy(sampleT, 1, sampleT, 0, RING - 1)
            System.arraycopy(sampleV, 1, sampleV, 0, RING - 1)
            samples--
        }
        sampleT[samples] = now
        sampleV[samples] = t
        samples++

        val span = (now - sampleT[0]).toFloat()                         // time spanned by the window
        // The slope needs the window to span at least 50 ms, otherwise the previous rate stays.
        // From 10 to 14 over 200 ms gives 20 units/s.
        if (samples >= 2 && span >= MIN_SLOPE_BASE_MS) {
            // Slope from the oldest to the newest sample in the window.
            rate = (t - sampleV[0]) / (span / 1000f)
        }

        hasValue = true
        lastSample = t
        lastSampleMs = now

        if (!scheduled) {
            scheduled = true
            lastFrameNanos = 0L   // first frame after (re)animation takes the nominal step
            choreographer.postFrameCallback(frame)
        }
    }

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // The step is clamped to 1–50 ms, so a stalled frame can't throw the spring far past
            // its target.
            val dt = if (lastFrameNanos == 0L) STEP_S
                     else ((frameTimeNanos - lastFrameNanos) / 1.0e9f).coerceIn(0.001f, MAX_STEP_S)
            lastFrameNanos = frameTimeNanos

            // Target: the last sample extrapolated along the rate for up to one gap, with the
            // extrapolation fading out over the following gap.
            val frameMs = frameTimeNanos / 1_000_000L
            val sinceSample = (frameMs - lastSampleMs).toFloat()
            // With gap 200 and 300 ms since the sample, leadFrac is 0.5. It is 1 up to one gap and
            // 0 from two gaps on.
            val leadFrac = 1f - ((sinceSample - gap) / gap).coerceIn(0f, 1f)  // 1 -> 0 between one and two gaps
            // The lead is capped at one gap of travel along the rate.
            val target = lastSample + rate * leadFrac * minOf(sinceSample, gap) / 1000f

            // Critically-damped spring: a = OMEGA^2*(target - pos) - 2*OMEGA*vel.
            val accel = OMEGA * OMEGA * (target - value) - 2f * OMEGA * velocity
            velocity += accel * dt
            value += velocity * dt

            // Value-relative settle: once extrapolation has ended and the spring is close and slow,
            // snap to the sample and stop posting frames.
            val eps = maxOf(1f, abs(lastSample)) * SNAP_FRACTION
            // Settling needs leadFrac at 0, so it can happen no sooner than two gaps after the
            // last sample.
            val converged = leadFrac <= 0f && abs(lastSample - value) < eps && abs(velocity) < eps * OMEGA
            if (converged) { value = lastSample; velocity = 0f; scheduled = false; lastFrameNanos = 0L }
            else choreographer.postFrameCallback(this)
            // Runs on the settling frame too, so the snapped value is drawn.
            onFrame()
        }
    }

    private companion object {
        const val OMEGA = 12f                // spring speed (~1/OMEGA-second response)

        const val STEP_S = 1f / 60f          // nominal frame step for the first frame after a rest
        const val MAX_STEP_S = 0.05f         // upper clamp on the measured frame step
        const val GATE = 4f                  // outlier threshold, in multiples of the smoothed error
        const val SNAP_FRACTION = 0.001f     // settle tolerance (fraction of value)
        const val ABSENT_MS = 1_200L         // gap after which a new sample starts fresh

        const val RING = 4                   // samples kept for the slope
        const val MIN_SLOPE_BASE_MS = 50f    // a window must span enough real time to measure a slope
        const val GAP_SMOOTHING = 0.3f       // arrival-period smoothing factor
        const val INNOV_SMOOTHING = 0.2f     // prediction-error smoothing factor
        const val MIN_GAP_MS = 40f           // shortest gap accepted into the period estimate
        const val MAX_GAP_MS = 800f          // longest gap accepted into the period estimate
        const val DEFAULT_GAP_MS = 180f      // period assumed before real gaps are measured
    }
}
