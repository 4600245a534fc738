/*
 * Robolectric tests of the tuner tab with a made-up microphone. The ShadowAudioRecord source
 * writes a 16-bit sine at the frequency in tone, which tests change from their own thread while
 * the "Audio Dispatcher" thread reads it. openTuner sets up the source and the permission before
 * the activity starts. After each test the tuner is left and the dispatcher thread must end, so
 * dispatching() in the next test sees only its own thread.
 */
package com.gallabex.guqin

import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.widget.TextView
import com.github.anastr.speedviewlib.PointerSpeedometer
import nl.bryanderidder.themedtogglebuttongroup.ThemedToggleButtonGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TunerTest {
    /** The microphone hears a sine of this many Hz at 22050 samples a second; 0 is silence. */
    @Volatile
    private var tone = 0.0
    /**
     * This sample count grows across reads, so the sine runs on without a jump between buffers.
     */
    private var sample = 0L
    private lateinit var activity: MainActivity

    /**
     * A permission granted here, before the tab opens, lets the tuner skip its request dialog.
     * With granted false the dialog is shown.
     */
    private fun openTuner(granted: Boolean) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // size / 2 samples of two bytes each are written low byte first, as the
                // little-endian 16-bit format requires. A value of 8000 (0x1F40) is written as
                // 0x40 and then 0x1F.
                for (i in 0 until size / 2) {
                    val value = (sin(2 * PI * tone * sample++ / 22050) * 8000).toInt()
                    data[offset + 2 * i] = value.toByte()
                    data[offset + 2 * i + 1] = (value shr 8).toByte()
                }
                // Each read takes 20 ms, so the audio thread does not spin and the main looper
                // gets time to run.
                Thread.sleep(20)
                return size
            }
        })
        activity = startMain()
        activity.tab("调音")
    }

    /**
     * performClick runs the group's click handler, which selects the button and calls the select
     * listener as a tap would.
     */
    private fun choose(group: Int, index: Int) {
        activity.findViewById<ThemedToggleButtonGroup>(group).buttons[index].performClick()
    }

    private val label get() = activity.findViewById<TextView>(R.id.textView8)
    private val gauge get() = activity.findViewById<PointerSpeedometer>(R.id.speedView)
    /**
     * The dispatcher is found by name among the live threads of the process.
     */
    private fun dispatching() = Thread.getAllStackTraces().keys.any { it.name == "Audio Dispatcher" && it.isAlive }

    /** Leaving the tab stops the dispatcher, and its thread ends. */
    @After
    fun leaveTheTuner() {
        activity.tab("古琴")
        waitFor { !dispatching() }
    }

    @Test
    fun askedPermissionThenA110HzToneOnStringAIsInTune() {
        openTuner(granted = false)
        // Without the permission the tab first shows the "权限请求" dialog; its positive button
        // requests RECORD_AUDIO.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("权限请求", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())
        // Robolectric only records the request, so the test grants the permission and passes the
        // result to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        choose(R.id.zitherNotesGroup, 4)
        // The gauge's maximum is twice the chosen string's target, so string 4 at 110 Hz gives
        // 220.
        assertEquals(220f, gauge.getMaxSpeed())
        tone = 110.0
        waitFor { label.text == "准了" }
    }

    @Test
    fun sharpFlatAndInTuneAgainstTheChosenString() {
        openTuner(granted = true)
        choose(R.id.zitherNotesGroup, 4)
        // At 116 Hz, above the 110 Hz target, the label reads "高了" on red. At 104 Hz it reads "低了"
        // on green, and at 110 Hz "准了" on blue.
        for ((hz, words, colour) in listOf(Triple(116.0, "高了", R.color.red), Triple(104.0, "低了", R.color.green), Triple(110.0, "准了", R.color.blue))) {
            tone = hz
            waitFor { label.text == words }
            assertEquals(activity.getColor(colour), gauge.backgroundCircleColor)
        }
        // With silence, two readings 300 ms apart show the same label and gauge, so silence keeps
        // the last result.
        tone = 0.0
        Thread.sleep(300)
        idle()
        val speed = gauge.speed
        Thread.sleep(300)
        idle()
        assertEquals("准了", label.text)
        assertEquals(speed, gauge.speed)
    }

    @Test
    fun theTighterFifthModeRelabelsAndRetargetsTheFifthString() {
        openTuner(granted = true)
        // Mode 1 renames the fifth string "bB" and moves its target to 116.54 Hz, which gives a
        // maximum of 233.08. Going back to mode 0 restores "A".
        choose(R.id.modeToggleButtonGroup, 1)
        val strings = activity.findViewById<ThemedToggleButtonGroup>(R.id.zitherNotesGroup).buttons
        assertEquals(listOf("C", "D", "F", "G", "bB", "c", "d"), strings.map { it.text })
        choose(R.id.zitherNotesGroup, 4)
        assertEquals(2 * 116.54f, gauge.getMaxSpeed())
        choose(R.id.modeToggleButtonGroup, 0)
        assertEquals("A", strings[4].text)
    }

    @Test
    fun refusedPermissionOnlyToasts() {
        // When the request is refused, a toast is shown and no dispatcher thread is started.
        openTuner(granted = false)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("权限未授予，部分功能可能无法正常使用", ShadowToast.getTextOfLatestToast())
        assertFalse(dispatching())
    }
}
