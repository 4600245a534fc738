/*
 * Robolectric tests of three parts of the app: the guqin page in its WebView, the settings pages
 * reached from the lessons tab, and the materials tab with its pay screen and link dialog. Tests
 * that depend on payment call payed() before starting the activity. They call payed(false) at the
 * end so later tests start unpaid.
 */
package com.gallabex.guqin

import android.content.ClipboardManager
import android.graphics.RectF
import android.view.View
import android.webkit.WebView
import com.gallabex.guqin.page1.HomeFragment
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.BaseDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * The looper is run after each click so that navigation and posted work finish before the
     * asserts.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun MainActivity.home() = shown() as HomeFragment

    @Test
    fun guqinPageTurnsTheServedPageToLandscapeAndHintsOnlyOnce() {
        payed(false)
        val activity = startMain()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val screen = activity.resources.displayMetrics
        // The view is turned 90 degrees and gets the screen's sizes swapped. On a 1080x1920 screen
        // it is 1920x1080, and its matrix must map that page onto exactly (0, 0, 1080, 1920), the
        // whole screen.
        assertEquals(90f, webView.rotation)
        assertEquals(screen.heightPixels to screen.widthPixels, webView.layoutParams.width to webView.layoutParams.height)
        val page = RectF(0f, 0f, webView.layoutParams.width.toFloat(), webView.layoutParams.height.toFloat())
        webView.matrix.mapRect(page)
        assertEquals(RectF(0f, 0f, screen.widthPixels.toFloat(), screen.heightPixels.toFloat()), page)
        // The page comes from the app's own web server on port 8070, not from the assets folder.
        assertEquals("http://127.0.0.1:8070/guqin/index.html", shadowOf(webView).lastLoadedUrl)
        // The hint toast appears when the page first shows. After a paid round trip through
        // another tab, the count is still one, so the hint is not repeated. The page has also read
        // the new payed value.
        assertEquals("支持拨弦、点按泛音和滑弦三种音色效果", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.home().payed)
        payed(true)
        activity.tab("调音")
        activity.tab("古琴")
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(activity.home().payed)
        payed(false)
    }

    @Test
    fun settingsCardsOpenTheirPagesAndCloseGoesBack() {
        val activity = startMain()
        activity.tab("课程")
        activity.click(R.id.button_setting)
        // Each card opens the same destination, whose WebView loads the matching asset. Opening
        // and closing the asset makes the test fail if that file is missing.
        for ((card, page) in listOf(R.id.yinsi_card to "yinsi", R.id.xieyi_card to "xieyi", R.id.fankui_card to "fankui")) {
            activity.click(card)
            assertEquals(R.id.yinsiFragment, activity.destination())
            assertEquals("file:///android_asset/json/$page.html", shadowOf(activity.findViewById<WebView>(R.id.third_webview)).lastLoadedUrl)
            activity.assets.open("json/$page.html").close()
            activity.click(R.id.third_close_button)
            assertEquals(R.id.settingFragment, activity.destination())
        }
        // The second close button leaves the settings page for the lessons tab.
        activity.click(R.id.third_close_button2)
        assertEquals(R.id.navigation_notifications, activity.destination())
    }

    @Test
    fun materialsSendTheUnpaidToThePayScreenAndGiveThePaidTheLinksToCopy() {
        payed(false)
        val activity = startMain()
        activity.tab("资料")
        activity.click(R.id.button_download)
        assertEquals(R.id.payFragment, activity.destination())
        // payButton is a top-level value. The test expects it attached while the pay screen shows
        // and null once back leaves that screen.
        assertNotNull(payButton!!.parent)
        activity.onBackPressed()
        idle()
        assertNull(payButton)
        payed(true)
        // Leaving the materials tab and coming back makes it read the paid state again.
        activity.tab("古琴")
        activity.tab("资料")
        activity.click(R.id.button_download)
        // single() also checks that exactly one dialog is running.
        val dialog = BaseDialog.getRunningDialogList().single() as MessageDialog
        assertEquals("下载地址", dialog.title)
        // The dialog's positive button is found in the activity's own window.
        activity.window.decorView.findViewById<View>(com.kongzue.dialogx.R.id.btn_selectPositive).performClick()
        // The dialog is dismissed through the main looper, so the test waits for the running list
        // to empty before it reads the clipboard.
        waitFor { BaseDialog.getRunningDialogList().isEmpty() }
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(dialog.message, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast())
        payed(false)
    }
}
