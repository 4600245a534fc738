// Stand-in for TarsosDSP's Android IO (be.tarsos.dsp.io.android), which no registry here serves; the rest
// of TarsosDSP is the served library. Gives an AudioDispatcher over 16-bit mono PCM from the microphone.
package be.tarsos.dsp.io.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.TarsosDSPAudioFormat
import be.tarsos.dsp.io.TarsosDSPAudioInputStream

object AudioDispatcherFactory {
    fun fromDefaultMicrophone(sampleRate: Int, audioBufferSize: Int, bufferOverlap: Int): AudioDispatcher {
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // This stub raises a buffer that is too small to the minimum; TarsosDSP throws
        // IllegalArgumentException instead.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBufferSize, audioBufferSize * 2))
        record.startRecording()
        val format = TarsosDSPAudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        val stream = object : TarsosDSPAudioInputStream {
            // A stopped or failed AudioRecord answers below zero; the dispatcher ends its loop on -1.
            override fun read(b: ByteArray, off: Int, len: Int) = record.read(b, off, len).coerceAtLeast(-1)
            override fun skip(bytes: Long) = read(ByteArray(bytes.toInt()), 0, bytes.toInt()).toLong()
            override fun close() {
                record.stop()
                record.release()
            }
            override fun getFormat() = format
            override fun getFrameLength() = -1L
        }
        return AudioDispatcher(stream, audioBufferSize, bufferOverlap)
    }
}
