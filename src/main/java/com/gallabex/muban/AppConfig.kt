/*
 * Adds an AndServer static website, built from the app's assets with the path "/json", so files
 * there can be served by the embedded server.
 */
package com.gallabex.muban

import android.content.Context
import android.util.Log

import com.yanzhenjie.andserver.annotation.Config
import com.yanzhenjie.andserver.framework.config.WebConfig
import com.yanzhenjie.andserver.framework.website.AssetsWebsite

@Config
class AppConfig : WebConfig {
    override fun onConfig(context: Context, delegate: WebConfig.Delegate) {
        // 添加 Assets 目录作为静态资源目录
        delegate.addWebsite(AssetsWebsite(context, "/json"))
        Log.d("aaa","mmmmmm")
    }
}
