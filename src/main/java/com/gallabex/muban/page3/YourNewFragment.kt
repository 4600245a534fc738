/*
 * Shows, in a scrolling column, the images for one entry of a JSON file bundled in the assets.
 * onViewCreated reads the "ziduan" argument and parses json/guqinneirong.json into YourDataType
 * items with Gson. It then takes the first item whose 页面网址 equals that argument, pulls the img src
 * paths out of its 字段 HTML, and turns each into an absolute URL. Each URL becomes one Glide-loaded
 * ImageView added to imagesLinearLayout. onCreate hides the host's bottom navigation, so the host
 * must be MainActivity or the cast throws.
 */
package com.gallabex.muban.page3

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallabex.guqin.MainActivity
import com.gallabex.guqin.R

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class YourNewFragment : Fragment() {
    /**
     * Assigned in onViewCreated before loadImagesIntoLayout runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imagesLinearLayout: LinearLayout

    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the fragment is built without a Bundle, leaving both params null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        (activity as MainActivity).hideBottomNavigationView()
    }

    /**
     * attachToRoot is false because the FragmentManager attaches the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_your_new, container, false)
    }

    // 从Assets读取JSON文件内容
    private fun readJsonFromAssets(fileName: String): String {
        // use closes the reader and the asset stream even if readText throws; a missing asset
        // raises IOException.
        return requireContext().assets.open(fileName).bufferedReader().use { it.readText() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imagesLinearLayout = view.findViewById(R.id.imagesLinearLayout)

        // newInstance does not put this key, so the caller must set it; without it nothing loads
        // and the column stays empty.
        val targetZiduan = arguments?.getString("ziduan")
        if (targetZiduan != null) {
            val jsonString = readJsonFromAssets("json/guqinneirong.json")
            // The anonymous TypeToken subclass keeps the generic List<YourDataType> type at
            // runtime for Gson.
            val type = object : TypeToken<List<YourDataType>>() {}.type
            val items = Gson().fromJson<List<YourDataType>>(jsonString, type)

            // 查找与targetZiduan匹配的项
            items.find { it.页面网址 == targetZiduan }?.let {
                // find returns only the first match, so later items with the same 页面网址 are
                // ignored.
                val imgUrls = extractImgUrlsFromHtml(it.字段)
                Log.d("img",imgUrls.toString())
                loadImagesIntoLayout(imgUrls)
            }
        }
    }
    // 从HTML字符串中提取所有图片URL
    private fun extractImgUrlsFromHtml(html: String): List<String> {
        // 正则表达式匹配img标签和src属性
        val imgRegex = """<img[^>]+src="([^">]+)"""".toRegex()
        // findAll is lazy; for `<img class="a" src="up/1.jpg">` group 1 is "up/1.jpg". At least
        // one character must sit between "img" and "src", and single-quoted src values do not
        // match.
        val matches = imgRegex.findAll(html)
        // Each captured path is appended to a fixed host, so "up/1.jpg" becomes that host followed
        // by "up/1.jpg".
        return matches.map { result ->
            // 将匹配的结果转换为完整的图片URL
            "http://gq.bjguoyue.com/" + result.groupValues[1]
        }.toList()
    }
    /**
     * random() picks one of the five color resources with equal chance on each call.
     */
    fun getRandomMacaronColor(context: Context): ColorDrawable {
        val macaronColors = listOf(
            ContextCompat.getColor(context, R.color.macaronBlue),
            ContextCompat.getColor(context, R.color.macaronPink),
            ContextCompat.getColor(context, R.color.macaronYellow),
            ContextCompat.getColor(context, R.color.macaronMint),
            ContextCompat.getColor(context, R.color.macaronLavender)
        )
        return ColorDrawable(macaronColors.random())
    }

    private fun loadImagesIntoLayout(imgUrls: List<String>) {
        // ImageViews are added in list order; an empty list adds nothing.
        imgUrls.forEach { url ->
            Log.d("img",url)
            // 创建ImageView
            val context = requireContext()
            // Glide.with(this@YourNewFragment) ties each request to the fragment's lifecycle, so
            // loads stop when the fragment is destroyed.
            val imageView = ImageView(context).apply {
                val randomColorDrawable = getRandomMacaronColor(this.context)
                // 使用Glide加载图片
                Glide.with(this@YourNewFragment)
                    .load(url)
                    .into(this)
            }

            // 将ImageView添加到LinearLayout中
            imagesLinearLayout.addView(imageView)
            (imageView.layoutParams as LinearLayout.LayoutParams).apply {
                // The cast holds because addView gave the view LinearLayout params; the margin is
                // in pixels, and setting layoutParams again triggers a new layout.
                topMargin = 16 // 根据需要调整这个值
            }.also { imageView.layoutParams = it }
        }
    }
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment YourNewFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            YourNewFragment().apply {
                // Stores param1 and param2 under the keys read in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
