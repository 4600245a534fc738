/*
 * Shows the settings screen. Three cards each navigate to the same yinsiFragment destination,
 * differing only in the "canshu" string they pass ("yinsi", "xieyi" or "fankui"). A close button
 * goes back through the activity. onStart hides the host's bottom navigation bar, which
 * DashboardFragment's onStart shows again.
 */
package com.gallabex.guqin.page2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.gallabex.guqin.MainActivity
import com.gallabex.guqin.R

class SettingFragment : Fragment() {
    private lateinit var yinsiCardView: CardView
    private lateinit var xieyiCardView: CardView
    private lateinit var fankuiCardView: CardView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =inflater.inflate(R.layout.fragment_setting, container, false)
        yinsiCardView = view.findViewById(R.id.yinsi_card)
        xieyiCardView = view.findViewById(R.id.xieyi_card)
        fankuiCardView = view.findViewById(R.id.fankui_card)
        yinsiCardView.setOnClickListener {
            val bundle = Bundle().apply {
                putString("canshu","yinsi")
                Log.d("mmm","yinsi")
            }
            // The bundle becomes the destination's arguments; all three cards share this
            // destination.
            findNavController().navigate(R.id.yinsiFragment,bundle)
        }
        xieyiCardView.setOnClickListener {
            val bundle = Bundle().apply {
                putString("canshu","xieyi")
            }
            findNavController().navigate(R.id.yinsiFragment,bundle)
        }
        fankuiCardView.setOnClickListener {
            val bundle = Bundle().apply {
                putString("canshu","fankui")
            }
            findNavController().navigate(R.id.yinsiFragment,bundle)
        }
        val closeBtn = view.findViewById<Button>(R.id.third_close_button2)
        closeBtn.setOnClickListener {
            // Delegates to the activity's back handling, the same path as the system back action.
            requireActivity().onBackPressed()
        }
        return view
    }

    /**
     * Runs each time the screen becomes visible, so the bar is hidden again after returning from
     * the destination; the host must be MainActivity for the cast.
     */
    override fun onStart() {
        super.onStart()

        Log.d("mmm", "onStart onStart")
        (activity as MainActivity).hideBottomNavigationView();
    }
}
