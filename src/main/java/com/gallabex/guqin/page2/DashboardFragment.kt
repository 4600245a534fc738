/*
 * Runs a microphone pitch tuner. One toggle group picks a target note, whose frequency sets the
 * gauge range. A second group relabels the seven note buttons between two note sets. Once
 * RECORD_AUDIO is granted, a TarsosDSP dispatcher reads audio on its own thread, and an FFT_YIN
 * PitchProcessor reports pitches that are posted to the UI thread to move the needle and colour
 * the gauge against a ±6 cent band. desiredFrequency is the state shared between the button
 * listeners and the audio callback. onStart checks permission and starts tracking, and onStop
 * stops the dispatcher, so each return to the screen builds a new dispatcher and thread.
 */
package com.gallabex.guqin.page2

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.pitch.PitchDetectionHandler
import be.tarsos.dsp.pitch.PitchDetectionResult
import be.tarsos.dsp.pitch.PitchProcessor

import com.github.anastr.speedviewlib.PointerSpeedometer
import com.gallabex.guqin.MainActivity
import com.gallabex.guqin.R
import com.gallabex.guqin.databinding.FragmentDashboardBinding

import nl.bryanderidder.themedtogglebuttongroup.ThemedToggleButtonGroup

import kotlin.math.abs
import kotlin.math.pow

class DashboardFragment : Fragment() {

    private var _binding: FragmentDashboardBinding? = null
    private lateinit var dashboardViewModel:DashboardViewModel
    /**
     * Valid only between onCreateView and onDestroyView; reading it after _binding is cleared
     * throws.
     */
    private val binding get() = _binding!!
    /**
     * Replaced by a new instance on every initiatePitchTracking call; onStop stops whichever one
     * is current.
     */
    private var audioDispatcher: AudioDispatcher? = null
    /**
     * Written by the note listener and read by the pitch callback; it starts at the value
     * fetchFrequency returns for "d".
     */
    private var desiredFrequency = 146.83f
    private lateinit var tuningView: PointerSpeedometer
    private lateinit var modeButtonGroup: ThemedToggleButtonGroup
    private lateinit var hintLabel: TextView
    private lateinit var instrumentButtonGroup: ThemedToggleButtonGroup
    private var pitchAnalyser: PitchProcessor? = null
    /**
     * The two seven-name sets differ only at index 4 (A versus bB); every name must be one
     * fetchFrequency knows, or the target becomes 0.
     */
    private val dNotes = arrayOf("C","D","F","G","A","c","d")
    private val cNotes =arrayOf("C","D","F","G","bB","c","d")


    private val RECORD_AUDIO_REQUEST_CODE = 101

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        dashboardViewModel =
                ViewModelProvider(this).get(DashboardViewModel::class.java)

        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        val root: View = binding.root

        dashboardViewModel.text.observe(viewLifecycleOwner) { }
        tuningView = root.findViewById(R.id.speedView)
        hintLabel = root.findViewById(R.id.textView8)
        instrumentButtonGroup = root.findViewById<ThemedToggleButtonGroup>(R.id.zitherNotesGroup)
        modeButtonGroup = root.findViewById<ThemedToggleButtonGroup>(R.id.modeToggleButtonGroup)
        val redColor = ContextCompat.getColor(requireContext(), R.color.red)
        
        // Initial Setup
        tuningView.setBackgroundCircleColor(redColor)
        tuningView.setWithTremble(false)
        tuningView.setMinSpeed(0f)
        // Initial range before any note is picked; updateSpeedViewTarget replaces it on the first
        // selection.
        tuningView.setMaxSpeed(131f)
        tuningView.speedTo(0f)
        tuningView.setUnit("Hz")

        instrumentButtonGroup.setOnSelectListener {
            val text = it.text
            desiredFrequency = fetchFrequency(text)
            updateSpeedViewTarget(desiredFrequency) // move the gauge to the new target
        }
        modeButtonGroup.setOnSelectListener{
            val buttonText = it.text
            // Any label other than the two listed falls back to dNotes.
            val noteNames = when(buttonText) {
                "正调" -> dNotes
                "紧五弦" -> cNotes
                else -> dNotes
            }
            // Only relabels the buttons; desiredFrequency keeps its old value until a note button
            // is selected again.
            adjustTuningButtons(noteNames)
        }



        return root
    }
    fun initiatePitchTracking(){
        // 22050 Hz sample rate, 1024-sample buffers and no overlap, so each analysed frame covers
        // about 46 ms (1024 / 22050).
        audioDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0)
        val pitchDetectionHandler = PitchDetectionHandler { pitchDetectionResult: PitchDetectionResult, _: AudioEvent? ->
            val pitchInHz = pitchDetectionResult.pitch

            // The handler runs on the dispatcher thread, so view updates are posted to the UI
            // thread; when activity is null the result is dropped.
            activity?.runOnUiThread {
                // Only positive pitches update the view; other results leave the needle and colour
                // as they were.
                if (pitchInHz > 0) {
                    tuningView.speedTo(pitchInHz)
                    reflectTuningView(pitchInHz , desiredFrequency)

                }
            }
        }

        // Sample rate and buffer size match the dispatcher's so the reported pitch is in Hz.
        pitchAnalyser = PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, 22050f, 1024, pitchDetectionHandler)
        audioDispatcher?.addAudioProcessor(pitchAnalyser!!)
        // The dispatcher blocks while reading the microphone, so it gets its own thread.
        val audioThread = Thread(audioDispatcher!!, "Audio Dispatcher")
        audioThread.start()
    }
    /**
     * Names are case-sensitive: C is 65.406 and c is 130.81, one octave up. Any other text yields
     * 0F.
     */
    fun fetchFrequency(note: String):Float{
        when(note){
            "C" -> return 65.406F
            "D" -> return 73.416F
            "F" -> return 87.307F
            "G" -> return 97.999F
            "d" -> return 146.83F
            "c" -> return 130.81F
            "bB" -> return  116.54F
            "A" -> return 110.0F
        }
        return 0F
    }
    fun adjustTuningButtons( notes: Array<String>) {
        val buttons = instrumentButtonGroup.buttons
        // Assumes the group holds at least seven buttons and notes has at least seven entries.
        for (i in 0..6) {
            buttons[i].text = notes[i]
        }
    }

    /**
     * Classifies the pitch against ±6 cents around the target. Example: a target of 146.83 Hz
     * gives holdDiff ≈ 0.51 Hz. 147.5 Hz has a diff of 0.67 and takes the red 高了 branch, while
     * 146.5 Hz stays in the blue band.
     */
    fun reflectTuningView(pitchInHz: Float, targetPitch: Float = 146.83f) {
        val diff = pitchInHz - targetPitch
        val holdDiff = frequencyDifferenceInCents(targetPitch, 6f)
        Log.d("yinfen",holdDiff.toString())
        // The three branches cover every diff: within ±holdDiff, above it, or below it.
        when {
            abs(diff) <= holdDiff -> {
                val safeColor = ContextCompat.getColor(requireContext(), R.color.blue)
                tuningView.setBackgroundCircleColor(safeColor)
                hintLabel.text = "准了"
            }
            diff > holdDiff -> {
                val warnColor = ContextCompat.getColor(requireContext(), R.color.red)
                tuningView.setBackgroundCircleColor(warnColor)
                hintLabel.text = "高了"
            }
            diff < -holdDiff -> {
                val flatColor = ContextCompat.getColor(requireContext(), R.color.green)
                tuningView.setBackgroundCircleColor(flatColor)
                hintLabel.text = "低了"
            }
        }
    }
    fun updateSpeedViewTarget(targetFrequency: Float) {
        tuningView.setMinSpeed(0f)
        // Puts the target at the middle of the dial; for example, D at 73.416 Hz gives a 0–146.832
        // range.
        tuningView.setMaxSpeed(2 *targetFrequency)
        tuningView.speedTo(targetFrequency)
    }

    /**
     * Returns base × (2^(cents/1200) − 1), the Hz width of a cent offset above the base. For 6
     * cents the factor is about 0.00347, so 65.406 Hz gives ≈ 0.227 Hz. reflectTuningView applies
     * the same width below the target.
     */
    fun frequencyDifferenceInCents(baseFrequency: Float, cents: Float): Float {
        val ratio = 2.0.pow(cents.toDouble()/1200)
        return (baseFrequency * (ratio.toFloat() - 1) )
    }
    override fun onStop() {
        super.onStop()
            // Stops reading audio when the screen leaves view; onStart later starts a fresh
            // dispatcher.
            audioDispatcher?.stop()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Without permission the dialog comes first, and its positive button leads to the system
        // request. With permission, checkAudioPermission goes straight to initiatePitchTracking.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            showPermissionConfirmationDialog()
        }else{
            checkAudioPermission()
        }
        // Restores the bottom bar that SettingFragment hides in its onStart; the host must be
        // MainActivity or the cast throws.
        if(!(activity as MainActivity).isShowing){
            (activity as MainActivity).showBottomNavigationView()
        }
    }




    /**
     * Reached from onStart and from the dialog's positive button.
     */
    fun checkAudioPermission() {
        // Check if the permission is granted
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, request it
            requestPermissions(
                    arrayOf(android.Manifest.permission.RECORD_AUDIO),
                    RECORD_AUDIO_REQUEST_CODE)
        } else {
            // Permission already granted, proceed with initiating pitch tracking
            initiatePitchTracking()
        }
    }

    /**
     * Only RECORD_AUDIO_REQUEST_CODE is handled; a denial leaves tracking off with no message.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            RECORD_AUDIO_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted, initiate pitch tracking
                    initiatePitchTracking()
                }
            }
        }
    }
    /**
     * Declining only shows a toast; nothing asks again until the next onStart.
     */
    private fun showPermissionConfirmationDialog() {

        AlertDialog.Builder(requireContext())
                .setMessage("应用需要访问麦克风以提供调音功能，您是否同意?")
                .setTitle("权限请求")
                .setPositiveButton("是") { _, _ ->
                    checkAudioPermission()
                }
                .setNegativeButton("否") { _, _ ->
                    Toast.makeText(requireContext(), "权限未授予，部分功能可能无法正常使用", Toast.LENGTH_SHORT).show()
                }
                .create()
                .show()
    }


}
