/*
 * Shows an HTML page bundled in the app's assets inside a web view, choosing the page by the
 * "canshu" argument, and adds a button that closes the screen by passing a back press to the host
 * activity.
 */
package com.gallabex.guqin.page2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.fragment.app.Fragment
import com.gallabex.guqin.R

class YinsiFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_yinsi, container, false)
        // Without arguments the web view is left unconfigured and loads nothing, but the close
        // button still works.
        if (arguments!=null){
            val canshu = arguments?.getString("canshu")
            val webView = view.findViewById<WebView>(R.id.third_webview)
            webView.settings.allowFileAccess = true
            webView.settings.allowContentAccess = true
            webView.settings.javaScriptEnabled = true
            // The argument becomes the file name, so "canshu" = "a" loads json/a.html; a missing
            // key gives null, which the template writes as the text null.
            webView.loadUrl("file:///android_asset/json/$canshu.html")
        }

        val closeButton = view.findViewById<Button>(R.id.third_close_button)
        closeButton.setOnClickListener {
            // 当用户点击关闭按钮时，通知 Activity 返回
            activity?.onBackPressed()
        }

        return view
    }

}
