/*
 * Inflates the pay layout and shares its button through the top-level payButton, which is set in
 * onCreateView and reset to null in onDestroyView so no reference outlives the view.
 */
package com.gallabex.guqin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment

var payButton: ImageView? = null

class PayFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pay, container, false)
        payButton = view.findViewById(R.id.pay_button)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        payButton = null
    }
}
