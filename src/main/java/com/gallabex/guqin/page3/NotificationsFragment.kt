/*
 * Shows a searchable list of items read from a bundled JSON asset and sends taps to a viewer
 * screen or a payment screen, depending on a paid flag. onCreateView starts a background HTTP
 * status check that sets payed from the value stored in SharePayed, and it wires the search box to
 * filterList. onViewCreated then parses the asset into fullItemList and builds ItemAdapter over a
 * copy of it. filterList needs the adapter from onViewCreated, and taps read whatever payed holds
 * at that moment.
 */
package com.gallabex.guqin.page3

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gallabex.guqin.MainActivity
import com.gallabex.guqin.R
import com.gallabex.guqin.SharePayed
import com.gallabex.guqin.databinding.FragmentNotificationsBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class NotificationsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so binding throws outside that window.
     */
    private var _binding: FragmentNotificationsBinding? = null
    private lateinit var notificationsViewModel: NotificationsViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var adapter: ItemAdapter
    /**
     * Starts false, so taps follow the unpaid branch until the status check finishes and changes
     * it.
     */
    var payed = false
    private lateinit var settingButton: Button

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    // 为列表项的所有数据预留空间
    private var fullItemList: List<ItemData> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so it survives view recreation.
        notificationsViewModel =
            ViewModelProvider(this).get(NotificationsViewModel::class.java)

        // attachToParent is false because the fragment manager adds the returned root itself.
        _binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        val root: View = binding.root
        val url = "http://www.paycheck.example/panduanzhifu/guqin1.php?channel=oppo"
        // Uses the blocking execute(), so it has to run off the main thread, which the coroutine
        // below provides.
        fun httpGet(url: String) {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(url)
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    val responseData = response.body?.string()
                    Log.d("aaa", "${responseData}")
                    // A missing or non-string status field throws JSONException, which is also
                    // swallowed.
                    val json = JSONObject(responseData)
                    val status: String = json.getString("status")
                    // Only the exact status "payed" writes "1". Both branches then derive the flag
                    // from the stored value, so a "1" stored earlier keeps payed true even when
                    // the server reports another status.
                    if (status == "payed") {
                        SharePayed.putString("payed", "1", requireContext())
                        val payed = SharePayed.getString("payed", requireContext())
                        Log.d("aaa", "${payed}")
                        // Null or blank gives false, "1" gives true, and any other stored string
                        // gives false.
                        if (payed.isNullOrBlank()) {
                            Log.d("aaa", "没付费")
                            this.payed = false
                        } else if (payed == "1") {
                            Log.d("aaa", "付费了")
                            this.payed = true
                        } else {
                            Log.d("aaa", "没付费")
                            this.payed = false
                        }
                    } else {
                        // For example, status "unpaid" with a stored "1" still sets payed to true.
                        val payed = SharePayed.getString("payed", requireContext())
                        Log.d("aaa", "${payed}")
                        if (payed.isNullOrBlank()) {
                            Log.d("aaa", "没付费")
                            this.payed = false
                        } else if (payed == "1") {
                            Log.d("aaa", "付费了")
                            this.payed = true
                        } else {
                            Log.d("aaa", "没付费")
                            this.payed = false
                        }
                    }
                }
            } catch (e: IOException) {
            }catch (e: JSONException){
            }
        }
        // Runs on the IO dispatcher because httpGet blocks while it waits for the response.
        CoroutineScope(Dispatchers.IO).launch {
            httpGet(url)
        }
        settingButton = root.findViewById(R.id.button_setting)
        settingButton.setOnClickListener {
            findNavController().navigate(R.id.action_navigation_notifications_to_settingFragment)
        }
        notificationsViewModel.text.observe(viewLifecycleOwner) {
        }

        // 初始化RecyclerView
        recyclerView = root.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // 初始化搜索框
        searchEditText = root.findViewById(R.id.searchEditText)
        // Each edit reruns filterList with the whole current text, not just the changed
        // characters.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                filterList(charSequence.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(editable: Editable) {}
        })

        return root
    }

    /**
     * An empty query restores the full list. Otherwise it keeps items whose 标题 contains the query,
     * ignoring case, so "ab" matches a title "xAbc".
     */
    private fun filterList(query: String) {
        val filteredList = if (query.isEmpty()) {
            fullItemList
        } else {
            fullItemList.filter { item -> item.标题.contains(query, ignoreCase = true) }
        }
        // The adapter only exists after onViewCreated, which runs before the user can type.
        adapter.updateList(filteredList)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the asset synchronously on the main thread. A missing file throws from
        // assets.open.
        val json1 = readJsonFromAssets("json/guqinbiaoti.json")

        val itemType = object : TypeToken<List<ItemData>>() {}.type
        // Gson maps each array element to ItemData by field name.
        fullItemList = Gson().fromJson(json1, itemType)
        // The adapter gets a mutable copy, because updateList clears its own list and would
        // otherwise empty fullItemList.
        adapter = ItemAdapter(fullItemList.toMutableList()) { item: ItemData ->
            // 这个lambda函数将处理每个条目的点击事件
            val index = fullItemList.indexOf(item)
            if (searchEditText.text.isNotEmpty()) {
            }
            // When paid, every item opens the viewer, with 标题链接 passed under the key "ziduan".
            if (payed == true) {
                // 跳转到查看页面
                val bundle = Bundle().apply {
                    putString("ziduan", item.标题链接)
                }
                findNavController().navigate(R.id.yourNewFragment,bundle)
            } else if (payed == false) {
                // 不是付费状态，判断序号是否超出免费范围
                if (index < 9999) {
                    // 跳转到查看页面
                    val bundle = Bundle().apply {
                        putString("ziduan", item.标题链接)
                    }
                    findNavController().navigate(R.id.yourNewFragment,bundle)
                } else {
                    // 跳转到付款页面
                    findNavController().navigate(R.id.payFragment)
                }
            }
        }

        recyclerView.adapter = adapter
    }

    private fun readJsonFromAssets(fileName: String): String {
        val inputStream = requireContext().assets.open(fileName)
        // use closes the reader and the underlying asset stream, even when reading throws.
        return inputStream.bufferedReader().use { it.readText() }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive by the fragment.
        _binding = null
    }
    /**
     * Holds its own list, which filterList replaces wholesale. Click handling is supplied by the
     * fragment.
     */
    inner class ItemAdapter(
        private val dataList: MutableList<ItemData>, // MutableList to allow adding data
        private val itemClickAction: (ItemData) -> Unit
    ) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_card, parent, false)
            return ItemViewHolder(view)
        }

        /**
         * newList is either fullItemList or a new filtered list, never dataList itself, so
         * clearing first does not lose the source. notifyDataSetChanged redraws every row.
         */
        fun updateList(newList: List<ItemData>) {
            dataList.clear()
            dataList.addAll(newList)
            notifyDataSetChanged()
        }
        /**
         * The click listener is reset on every bind, so a recycled holder reports the item it
         * currently shows.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = dataList[position]
            holder.bind(item)

            // 设置点击事件监听器
            holder.itemView.setOnClickListener {
                // 调用传递的lambda函数，并将当前项作为参数传递
                itemClickAction(item)
            }
        }


        override fun getItemCount(): Int {
            return dataList.size
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        private val imageView: ImageView = itemView.findViewById(R.id.imageView)
        private val contentTextView: TextView = itemView.findViewById(R.id.contentTextView)

        /**
         * Glide ties the image load to itemView. 内容 is trimmed of surrounding whitespace before it
         * is displayed.
         */
        fun bind(item: ItemData) {
            titleTextView.text = item.标题
            Glide.with(itemView).load(item.图片).into(imageView)
            contentTextView.text = item.内容.trim()
        }

    }
    /**
     * Casts the host to MainActivity, which throws ClassCastException under any other activity. It
     * shows the bottom navigation only when isShowing is false.
     */
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart");
        if ((activity as MainActivity).isShowing == false)
            (activity as MainActivity).showBottomNavigationView()
    }
}
