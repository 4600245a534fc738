// Stand-in for StatusBarCompat (com.githang.statusbar), which no registry here serves: sets the status bar colour.
package com.githang.statusbar

import android.app.Activity

object StatusBarCompat {
    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }
}
