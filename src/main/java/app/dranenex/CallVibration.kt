package app.dranenex

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object CallVibration {

    // Off/on timings in ms: no initial delay, then 800 ms buzz, 600 ms pause.
    private val pattern = longArrayOf(0, 800, 600, 800, 600)
    /**
     * True only while the looping ring from start() runs; signal() never sets it.
     */
    private var vibrating = false

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    private fun vibrate(context: Context, pattern: LongArray, repeat: Int,
                        communicationRequest: Boolean, strong: Boolean = true): Boolean {
        // Returns false when there is no vibrator service or the device cannot vibrate.
        val vibrator = vibrator(context)?.takeIf { it.hasVibrator() } ?: return false
        // Full-amplitude pulses where the hardware supports amplitude control,
        // plain on/off waveform otherwise.
        val effect = if (strong && vibrator.hasAmplitudeControl())
            VibrationEffect.createWaveform(
                pattern,
                IntArray(pattern.size) { i -> if (i % 2 == 1) VibrationEffect.MAX_AMPLITUDE else 0 },
                repeat,
            ) else VibrationEffect.createWaveform(pattern, repeat)
        // Vibrate as a communication request, or as a ringtone otherwise.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) vibrator.vibrate(
                effect,
                VibrationAttributes.createForUsage(
                    if (communicationRequest) VibrationAttributes.USAGE_COMMUNICATION_REQUEST
                    else VibrationAttributes.USAGE_RINGTONE,
                ),
            )
            else @Suppress("DEPRECATION") vibrator.vibrate(
                effect,
                AudioAttributes.Builder()
                    .setUsage(
                        if (communicationRequest) AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST
                        else AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                    )
                    .build(),
            )
            // Any exception from vibrate() gives false, so start() leaves vibrating unset.
            true
        }.getOrDefault(false)
    }

    // A ringing call wins: message buzzes don't cut the ring pattern short.
    @Synchronized
    fun signal(context: Context, pattern: LongArray, strong: Boolean = true) {
        if (vibrating) return
        // A repeat of -1 plays the pattern once.
        vibrate(context, pattern, repeat = -1, communicationRequest = true, strong = strong)
    }

    @Synchronized
    fun start(context: Context) {
        // A second start() while ringing does not restart the pattern.
        if (vibrating) return
        // With the ringer silenced, ring as a communication request instead of a ringtone.
        val silent = context.getSystemService(AudioManager::class.java)
            ?.ringerMode == AudioManager.RINGER_MODE_SILENT
        // Repeat from index 1 so the initial zero delay is skipped when looping.
        vibrating = vibrate(context, pattern, repeat = 1, communicationRequest = silent)
    }

    @Synchronized
    fun stop(context: Context) {
        if (!vibrating) return
        // Cleared before cancel(), so the flag is reset even if cancel() throws.
        vibrating = false
        runCatching { vibrator(context)?.cancel() }
    }
}
