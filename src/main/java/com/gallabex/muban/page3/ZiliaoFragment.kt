/*
 * Shows a download screen whose button reveals download links to paying users and otherwise opens
 * the payment screen. onCreate caches whether a non-blank "payed" value is stored in SharePayed. A
 * click either opens a MessageDialog with the link text and a copy button, or navigates to
 * payFragment. onStart shows MainActivity's bottom navigation again when isShowing is false.
 */
package com.gallabex.muban.page3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.kongzue.dialogx.dialogs.MessageDialog
import com.gallabex.guqin.MainActivity
import com.gallabex.guqin.R
import com.gallabex.guqin.SharePayed

class ZiliaoFragment : Fragment() {
    /**
     * Read only in onCreate, so a change to the stored value takes effect only when the fragment
     * is created again.
     */
    private var payed = false;
override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A null, empty or whitespace-only stored value counts as unpaid.
    payed = !SharePayed.getString("payed", requireContext()).isNullOrBlank()
}
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 加载布局
        val view = inflater.inflate(R.layout.fragment_ziliao, container, false)

        val imageView: ImageView = view.findViewById(R.id.imageView)
        val button: Button = view.findViewById(R.id.button_download)

        button.setOnClickListener {
            if(payed){
                var downloadLinks =  "百度网盘免费下载链接: https://pan.baidu.com/s/1ExampleShareLinkA\n" +
                        "提取码: <ACCESS_CODE_1>\n\n"+
                        "百度网盘免费下载链接：https://pan.baidu.com/s/1ExampleShareLinkB \n" +
                        "提取码: <ACCESS_CODE_2>"
                MessageDialog.show("下载地址",downloadLinks,"一键复制").setOkButton { baseDialog, v ->

                    val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The label only describes the clip; its content is the same text shown in the
                    // dialog.
                    val clip = ClipData.newPlainText("copied text", downloadLinks)
                    clipboard.setPrimaryClip(clip)

                    Toast.makeText(requireContext(), "已复制到剪贴板", Toast.LENGTH_SHORT).show()

                    false
                }
            }else{
                // Navigates by destination id; findNavController throws IllegalStateException if
                // this fragment is not inside a NavHost.
                findNavController().navigate(R.id.payFragment)
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
Log.d("mmm","onStart onStart")
        // The cast requires the host to be MainActivity; the navigation bar is shown only while
        // isShowing is false.
        if (!(activity as MainActivity).isShowing) {
            (activity as MainActivity).showBottomNavigationView()
        }
    }
}
