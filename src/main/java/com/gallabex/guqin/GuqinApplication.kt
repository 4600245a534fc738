package com.gallabex.guqin

import android.app.Application
import com.kongzue.dialogx.DialogX
import com.yanzhenjie.andserver.annotation.AppInfo

/**
 * DialogX follows the activities from here. AppInfo names the package of the register that AndServer's
 * processor writes for AppConfig; assets/com.gallabex.guqin.andserver lets AndServer find it.
 */
@AppInfo("com.gallabex.guqin")
class GuqinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity is created, so DialogX is set up in time to see the first one
        // start.
        DialogX.init(this)
    }
}
