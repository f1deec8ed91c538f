/*
 * Records speech from the microphone on a background thread and returns it as a WAV byte array.
 * Each 32 ms frame is measured by RMS: quiet frames before speech wait in a capped pre-buffer, the
 * first loud frame flushes that buffer into the output, and recording stops once enough trailing
 * silence builds up or maxMs is reached. The output is then converted to 16 kHz mono 16-bit PCM
 * and wrapped in a 44-byte WAV header. All callbacks run on the recording thread.
 */
package com.solvevex.phonebuddy

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

/**
 * 录音。后台线程录 → 说完静音自动停 → 16k 16bit 单声道 PCM → 包成 WAV 字节。
 * 回调都在录音线程上。
 */
object VoiceClient {
    const val SAMPLE_RATE = 16000
    /**
     * Volatile because the recording thread writes it while other threads read it; true only from
     * startRecording until the finally block.
     */
    @Volatile var recording = false
        private set

    fun record(
        maxMs: Int = 9000,          // 最长录多久
        silenceMs: Int = 700,       // 说完后静默够久自动结束
        threshold: Double = 0.004,  // 声音判定起跳线
        onStart: () -> Unit = {},
        onLevel: (Double) -> Unit = {},   // 实时音量 0~1
        onDone: (ByteArray) -> Unit,
        onError: (String) -> Unit,
    ) {
        Thread {
            var rec: AudioRecord? = null
            try {
                // Returns a negative error code when the format is unsupported.
                val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                if (min <= 0) { onError("这台手机的麦克风不支持 16k 录音"); return@Thread }
                // The buffer is at least SAMPLE_RATE / 2 = 8000 bytes (250 ms of 16-bit mono).
                rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, SAMPLE_RATE / 2))
                if (rec.state != AudioRecord.STATE_INITIALIZED) { onError("麦克风打不开，检查是否给了录音权限"); return@Thread }

                val out = ByteArrayOutputStream()
                // 起音预缓冲：还没达线的帧先存着，一旦达线就灌进 out 打底，免得丢掉起音
                val pre = ByteArrayOutputStream()
                // 512 samples per read, which is 32 ms at 16 kHz.
                val buf = ShortArray(SAMPLE_RATE * 32 / 1000)  // ~32ms 一帧
                var wrote = false                            // 真开录了吗
                // acc is total milliseconds read; quiet is milliseconds of quiet since the last
                // loud frame.
                var acc = 0; var quiet = 0
                rec.startRecording(); recording = true; onStart()
                // With maxMs 9000 and full 32 ms frames, the loop ends after 282 frames (9024 ms).
                while (acc < maxMs) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n <= 0) break
                    // Samples are scaled to -1..1, so the default threshold 0.004 is an RMS of
                    // about 131 out of 32768.
                    var sum = 0.0; for (i in 0 until n) { val v = buf[i] / 32768.0; sum += v * v }
                    val rms = sqrt(sum / n)
                    // Integer milliseconds: a full 512-sample frame counts as 32.
                    val frameMs = n * 1000 / SAMPLE_RATE
                    acc += frameMs
                    onLevel(rms)
                    val f = pcmToBytes(buf, n)
                    if (rms >= threshold) {
                        // The pre-buffer is flushed only on the first loud frame, so the speech
                        // onset is kept.
                        if (pre.size() > 0) { out.write(pre.toByteArray()); pre.reset() }
                        out.write(f); wrote = true; quiet = 0
                    } else if (wrote) {
                        // Quiet frames after speech are still kept so the tail is not clipped.
                        quiet += frameMs; out.write(f)
                    } else {
                        pre.write(f)
                        // 预缓冲上限 ~300ms PCM16，超了只留最新的
                        if (pre.size() > 9600) { val b = pre.toByteArray(); pre.reset(); pre.write(b, b.size - 9600, 9600) }
                    }
                    // With silenceMs 700, 22 quiet frames (704 ms) end recording; any loud frame
                    // resets the count.
                    if (wrote && quiet >= silenceMs) break
                }
                // Failures in stop() are ignored so audio already captured is still delivered.
                try { rec.stop() } catch (e: Exception) {}
                val pcm = out.toByteArray()
                // If no frame reached the threshold, the output is empty and the pre-buffered
                // audio is discarded.
                if (pcm.isEmpty()) { onError("没有听到声音"); return@Thread }
                onDone(toWav(pcm))
            } catch (e: Exception) {
                onError(e.message ?: "录音出错")
            } finally {
                // Runs on every exit, including the early returns, so the flag resets and the
                // recorder is released.
                recording = false
                if (rec != null) { try { rec.release() } catch (e: Exception) {} }
            }
        }.start()
    }

    /**
     * Writes each sample low byte first (little-endian), as WAV PCM requires.
     */
    private fun pcmToBytes(s: ShortArray, n: Int): ByteArray {
        val b = ByteArray(n * 2)
        for (i in 0 until n) { b[i * 2] = (s[i].toInt() and 0xff).toByte(); b[i * 2 + 1] = ((s[i].toInt() shr 8) and 0xff).toByte() }
        return b
    }

    /**
     * Prepends a 44-byte RIFF/WAVE header for mono 16-bit PCM.
     */
    private fun toWav(pcm: ByteArray, rate: Int = SAMPLE_RATE): ByteArray {
        val byteRate = rate * 2
        val hdr = ByteArray(44)
        fun s(off: Int, str: String) { for (i in str.indices) hdr[off + i] = str[i].code.toByte() }
        fun i32(off: Int, v: Int) { hdr[off] = (v and 0xff).toByte(); hdr[off + 1] = ((v shr 8) and 0xff).toByte(); hdr[off + 2] = ((v shr 16) and 0xff).toByte(); hdr[off + 3] = ((v shr 24) and 0xff).toByte() }
        fun i16(off: Int, v: Int) { hdr[off] = (v and 0xff).toByte(); hdr[off + 1] = ((v shr 8) and 0xff).toByte() }
        // The RIFF size is 36 + data size: one second of audio (32000 bytes) gives 32036.
        s(0, "RIFF"); i32(4, 36 + pcm.size); s(8, "WAVE")
        // fmt fields: chunk size 16, format 1 (PCM), 1 channel, sample rate, byte rate rate*2,
        // block align 2, 16 bits per sample.
        s(12, "fmt "); i32(16, 16); i16(20, 1); i16(22, 1); i32(24, rate); i32(28, byteRate); i16(32, 2); i16(34, 16)
        s(36, "data"); i32(40, pcm.size)
        return hdr + pcm
    }
}
