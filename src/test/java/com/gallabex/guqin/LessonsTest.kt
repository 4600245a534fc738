/*
 * Robolectric tests of the lessons tab. Each test gets an activity already switched to "课程" and
 * reads what the RecyclerView lays out. From that they check the title search, the opening of a
 * lesson page and the pay check. The pay-check test runs PayCheckServer and the shared "payed"
 * preference, so it clears both before it ends, even when an assert fails.
 */
package com.gallabex.guqin

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.guqin.page3.NotificationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import paycheck.PayCheckServer

@RunWith(RobolectricTestRunner::class)
class LessonsTest {
    /**
     * JUnit makes a new instance of the class for each test, so every test starts its own
     * MainActivity on the lessons tab.
     */
    private val activity = startMain().apply { tab("课程") }
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * A RecyclerView creates row views only when it is laid out, so the list is measured and laid
     * out at 1000x3000 first; only the rows attached after that layout are read.
     */
    private fun rows(): List<Pair<String, String>> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.titleTextView).text.toString() to it.findViewById<TextView>(R.id.contentTextView).text.toString()
        }
    }

    /**
     * Setting the text alone changes the rows, so the search filters as the text changes, with no
     * submit step.
     */
    private fun search(text: String) = activity.findViewById<EditText>(R.id.searchEditText).setText(text)

    @Test
    fun listsEveryLessonAndSearchesTitlesIgnoringCase() {
        assertEquals(listOf("第一课 认识古琴" to "古琴的形制、琴弦与徽位", "第二课 坐姿与手型" to "正确的坐姿和左右手的基本手型",
            "第三课 Guqin 减字谱" to "读懂减字谱的基本符号"), rows())
        // "gUQIN" finds only the title with "Guqin", so case is ignored. "琵琶" finds nothing, and
        // empty text brings back all three lessons.
        search("gUQIN")
        assertEquals(listOf("第三课 Guqin 减字谱"), rows().map { it.first })
        search("琵琶")
        assertEquals(0, rows().size)
        search("")
        assertEquals(3, rows().size)
    }

    @Test
    fun aTapOpensTheLessonWithOneImagePerImgTag() {
        // The list has no child views to click until rows() has laid it out.
        rows()
        list.getChildAt(0).performClick()
        idle()
        assertEquals(R.id.yourNewFragment, activity.destination())
        // The lesson page gets its asset path in the "ziduan" argument, and the two images match
        // the img tags in that lesson.
        assertEquals("kecheng/1.html", activity.shown().arguments!!.getString("ziduan"))
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.imagesLinearLayout).childCount)
        assertFalse(activity.isShowing)
    }

    @Test
    fun thePayCheckStoresPayedOnlyWhenTheServerSaysSo() {
        // These are lambdas so that each call reads the fragment and the stored value at that
        // moment, after the tab switches below.
        val fragment = { activity.shown() as NotificationsFragment }
        val stored = { SharePayed.getString("payed", RuntimeEnvironment.getApplication()) }
        payed(false)
        // start() returns early when the server already runs, so tests share one server on port
        // 80.
        PayCheckServer.start()
        // Leaving the tab and coming back makes the lessons page run its check again.
        activity.tab("资料")
        activity.tab("课程")
        // The answer comes from another thread; the fixed wait gives an unpaid answer time to
        // arrive, so the null below shows that nothing was stored.
        Thread.sleep(1000)
        assertEquals(null, stored())
        assertFalse(fragment().payed)
        try {
            PayCheckServer.payed = true
            activity.tab("资料")
            activity.tab("课程")
            // waitFor keeps the main looper running until the posted result sets the fragment's
            // payed.
            waitFor { fragment().payed }
            assertEquals("1", stored())
        } finally {
            PayCheckServer.payed = false
            payed(false)
        }
    }
}
