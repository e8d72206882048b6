/*
 * Plays a short synthesized tone on a background coroutine when cards swap. Every call reuses one
 * lazily built 16-bit mono PCM buffer. Each call creates, plays, stops and releases its own static
 * AudioTrack. The volatile enabled flag turns playback on or off.
 */
package com.evvitec.container.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Efek suara singkat saat kartu berganti. */
object CardSoundEffects {
    @Volatile var enabled: Boolean = true

    private const val SAMPLE_RATE = 24_000
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val swapPcm: ShortArray by lazy {
        val ms = 55
        // At 24,000 Hz, 55 ms gives 1,320 samples.
        val samples = SAMPLE_RATE * ms / 1000
        ShortArray(samples) { i ->
            val t = i.toDouble() / SAMPLE_RATE
            // Exponential decay times a half-sine ramp, so the envelope starts at zero and sinks
            // back toward zero at the last sample.
            val env = exp(-t * 65.0) * sin(PI * i / samples)
            // Pitch rises linearly from 420 Hz toward 680 Hz. The wave adds a quieter partial at
            // 1.5 times that pitch.
            val f = 420.0 + 260.0 * i / samples
            val wave = sin(2.0 * PI * f * t) + 0.35 * sin(2.0 * PI * (f * 1.5) * t)
            // Clamped to the 16-bit range before narrowing, so toShort never wraps.
            val sample = (wave * env * 9000.0).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            sample.toShort()
        }
    }

    fun playCardSwap() {
        if (!enabled) return
        scope.launch {
            // Exceptions from building or playing the track are caught and dropped, so they never
            // reach the caller.
            runCatching {
                val data = swapPcm
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(data.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()

                track.write(data, 0, data.size)
                track.play()
                // Waits 75 ms, longer than the 55 ms clip, before stopping.
                Thread.sleep(75)
                track.stop()
                track.release()
            }
        }
    }
}
