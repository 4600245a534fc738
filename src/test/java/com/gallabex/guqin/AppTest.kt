package com.gallabex.guqin

import android.content.SharedPreferences
import android.os.Looper
import android.widget.TextView
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Starts MainActivity as the launcher would and lets its main looper run. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/**
 * Runs the tasks already posted to the main looper; under Robolectric, posted work waits until
 * this is called.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The id of the nav graph's current destination; throws while the graph has none.
 */
fun MainActivity.destination() = findNavController(R.id.main_fragment).currentDestination!!.id

/** The fragment that the nav host shows now. */
fun MainActivity.shown() = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments[0]

/** Stores "payed" as the pay check does, or clears what an earlier test stored (SharePayed keeps one instance). */
fun payed(paid: Boolean) {
    // This first read makes SharePayed set up its preferences, so the sps field is filled before
    // reflection reads it.
    SharePayed.getString("payed", RuntimeEnvironment.getApplication())
    val preferences = SharePayed::class.java.getDeclaredField("sps").apply { isAccessible = true }.get(SharePayed)
    (preferences as SharedPreferences).edit().apply { if (paid) putString("payed", "1") else remove("payed") }.commit()
}

/** Lets the main looper run until the condition holds, for work that other threads post to it. */
fun waitFor(condition: () -> Boolean) {
    // 200 tries 50 ms apart: about ten seconds before the test fails.
    repeat(200) {
        idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** Taps the bottom bar's tab with this title. */
fun MainActivity.tab(title: String) {
    val bar = findViewById<android.view.ViewGroup>(R.id.bottomBar)
    (0 until bar.childCount).map { bar.getChildAt(it) as TextView }.first { it.text == title }.performClick()
    idle()
}

/** GET on the built-in server, retried while it is still binding. */
fun get(path: String): Pair<Int, String> {
    // 50 tries 100 ms apart gives the server about five seconds to bind; any error other than a
    // refused connection fails at once.
    repeat(50) {
        try {
            val connection = URL("http://127.0.0.1:8070$path").openConnection() as HttpURLConnection
            val code = connection.responseCode
            // Codes of 400 and up carry their body on errorStream, which may be null; the body is
            // then empty.
            return code to ((if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: "")
        } catch (e: java.net.ConnectException) {
            Thread.sleep(100)
        }
    }
    throw AssertionError("server not listening")
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsOnTheGuqinPageAndTheBottomBarMovesBetweenTabs() {
        val activity = startMain()
        assertEquals(R.id.navigation_home, activity.destination())
        val bar = activity.findViewById<android.view.ViewGroup>(R.id.bottomBar)
        // The tab order follows the menu; tab() and the index checks below rely on it.
        assertEquals(listOf("古琴", "调音", "课程", "资料"), (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text })
        assertEquals(true, bar.getChildAt(0).isSelected)
        activity.tab("课程")
        assertEquals(R.id.navigation_notifications, activity.destination())
        assertEquals(true, bar.getChildAt(2).isSelected)
        activity.tab("资料")
        assertEquals(R.id.ziliaoFragment, activity.destination())
    }

    @Test
    fun builtInServerAnswersFromTheAssets() {
        val activity = startMain()
        val (code, body) = get("/guqin/index.html")
        assertEquals(200, code)
        // The body must match the asset's text exactly, so the server adds nothing to the file.
        assertEquals(activity.assets.open("json/guqin/index.html").bufferedReader().readText(), body)
        // A missing asset gives 404, not an empty 200.
        assertEquals(404, get("/guqin/none.html").first)
    }
}
