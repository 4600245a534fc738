/*
 * Shows the page at a local loopback address in a WebView turned 90 degrees so a portrait screen
 * displays it as landscape. Creating the view reads the paid flag from SharePayed, shows a hint
 * toast once (tracked in "user_prefs") and configures the WebView. onStart then asks MainActivity
 * to hide the bottom bar and then show it again.
 */
package com.gallabex.guqin.page1

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.gallabex.guqin.MainActivity
import com.gallabex.guqin.R
import com.gallabex.guqin.SharePayed
import com.gallabex.guqin.databinding.FragmentHomeBinding

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private lateinit var homeViewModel: HomeViewModel
    private lateinit var webView: WebView

    /**
     * True whenever any non-blank string is stored under "payed"; the value itself is not checked
     * further.
     */
    public var payed = false

    @SuppressLint("SetJavaScriptEnabled", "SetTextI18n", "JavascriptInterface")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        homeViewModel =
            ViewModelProvider(this).get(HomeViewModel::class.java)

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root
        payed = SharePayed.getString("payed", requireContext()).let {
            Log.d("aaa", it.toString())
            if (it.isNullOrBlank()) {
                Log.d("aaa", "没付费")
                false
            } else {
                Log.d("aaa", "付费了")
                true
            }
        }
        homeViewModel.text.observe(viewLifecycleOwner) {
        }
        webView = root.findViewById<WebView>(R.id.webview)


        val webSettings = webView.getSettings();

        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true);

        //设置webview支持javascript
        webSettings.setJavaScriptEnabled(true);

        //这里是支持H5的缓存功能
        webSettings.setDomStorageEnabled(true);
        // 禁用缩放
        webSettings.setSupportZoom(false)
        // 不显示缩放控件
        webSettings.builtInZoomControls = false
        // Cleared on every view creation, so the page is fetched again instead of served from
        // cache.
        webView.clearCache(true)

        val sharedPreferences = requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        // Defaults to true, so a missing key counts as the first launch; it is set to false right
        // after the toast, so the toast appears once.
        val isFirstTime = sharedPreferences.getBoolean("is_first_time", true)

        if (isFirstTime) {
            // 第一次进入的逻辑
            Toast.makeText(context, "支持拨弦、点按泛音和滑弦三种音色效果", Toast.LENGTH_LONG).show()

            // 修改状态为非第一次
            val editor = sharedPreferences.edit()
            editor.putBoolean("is_first_time", false)
            editor.apply()
        }
        val metrics = resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels

        // 宽高互换，用于横向显示
        val layoutParams = webView.layoutParams
        // The view is sized as if in landscape (width from the screen height, height from the
        // screen width); the 90-degree rotation makes it fit the portrait screen.
        layoutParams.width = screenHeight
        layoutParams.height = screenWidth
        webView.layoutParams = layoutParams

        // 设置旋转中心点
        webView.pivotX = (screenHeight / 2).toFloat()
        // The pivot is the page's centre. For example, on a 1080x2400 screen the pivot is
        // (1200, 540) and the translation is (-660, 660).
        webView.pivotY = (screenWidth / 2).toFloat()

        // 顺时针旋转 90 度
        webView.rotation = 90f

        // 调整位置使 WebView 居中
        webView.translationX = (screenWidth - screenHeight) / 2f
        // Shifting by half the size difference moves the rotated view's centre onto the screen's
        // centre.
        webView.translationY = (screenHeight - screenWidth) / 2f
        webView.loadUrl("http://127.0.0.1:8070/guqin/index.html")
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null

    }

    override fun onStart() {
        super.onStart()
        (activity as MainActivity).hideBottomNavigationView()
        // hideBottomNavigationView has just set isShowing to false, so this branch always runs and
        // the last request slides the bar back to 0.
        if (!(activity as MainActivity).isShowing) {
            (activity as MainActivity).showBottomNavigationView()
        }
    }

}
