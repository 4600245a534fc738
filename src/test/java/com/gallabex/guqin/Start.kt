package com.gallabex.guqin

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: Robolectric hosts MainActivity (create, start, resume), and a picture of
 * its window goes to target/start.png. Not named *Test, so the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // visible() attaches the window, which gives the decor view a size to draw.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        idle()
        val window = activity.window.decorView
        // Both sizes must be above zero, or createBitmap throws.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/start.png")
        // PNG is lossless, so the quality of 100 has no effect.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen: ${file.absolutePath}")
    }
}
