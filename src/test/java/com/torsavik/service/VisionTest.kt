package com.torsavik.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import com.torsavik.service.vision.ImageVision
import com.torsavik.service.vision.ScreenCapture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisionTest {

    private fun bitmap(w: Int, h: Int, vararg blocks: Pair<Rect, Int>) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for ((r, c) in blocks) for (y in r.top until r.bottom) for (x in r.left until r.right) setPixel(x, y, c)
        }

    @Test
    fun scriptTakesAScreenshotAndFindsAColourAndATemplate() {
        // The template is blue with a green corner, so that it matches itself only.
        val screen = bitmap(320, 470, Rect(40, 60, 50, 70) to Color.RED,
            Rect(200, 300, 220, 320) to Color.BLUE, Rect(200, 300, 206, 306) to Color.GREEN)
        val tpl = File.createTempFile("tpl", ".png").apply { deleteOnExit() }
        tpl.outputStream().use { Bitmap.createBitmap(screen, 200, 300, 20, 20).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Host.run("""
            var shot = screenshot(), c = findColor({ color: '#FF0000' }), i = findImage({ image: '${tpl.path}' }),
                whole = findImage({ image: shot });
            [shot, c.x, c.y, i.x, i.y, whole.x, whole.y, findColor({ color: 'red' }), findImage({ image: '/nothing.png' })].join('|')
        """, frame = screen)
        val (shot, rest) = Host.result!!.split("|", limit = 2)
        assertEquals("40|60|200|300|0|0||", rest)
        assertTrue(BitmapFactory.decodeFile(shot).sameAs(screen))

        val fgs = Host.capture!!
        assertEquals(R.drawable.ic_launcher_foreground, shadowOf(fgs.get()).lastForegroundNotification.smallIcon.resId)
        assertTrue(ScreenCapture.isRunning())
        fgs.destroy()
        assertFalse(ScreenCapture.isRunning())
    }

    @Test
    fun consentStartsTheCaptureServiceFromAndroid10() {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            Host.run("'ok'")
            assertNotNull(Host.capture)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun findColorClampsTheRegionAndTakesTheTopmostLeftmostHitWithinTolerance() {
        val bmp = bitmap(100, 100, Rect(50, 10, 51, 11) to Color.RED, Rect(10, 20, 11, 21) to Color.RED,
            Rect(90, 90, 100, 100) to Color.rgb(240, 0, 0))
        assertEquals(ImageVision.Point(50, 10), ImageVision.findColor(bmp, Color.RED))
        assertEquals(ImageVision.Point(10, 20), ImageVision.findColor(bmp, Color.RED, Rect(-5, 15, 40, 40)))
        assertEquals(ImageVision.Point(90, 90), ImageVision.findColor(bmp, Color.RED, Rect(60, 60, 500, 500)))
        assertNull(ImageVision.findColor(bmp, Color.RED, Rect(60, 60, 500, 500), threshold = 5))
        assertNull(ImageVision.findColor(bmp, Color.RED, Rect(200, 200, 300, 300)))
        assertEquals(Color.RED, ImageVision.colorAt(bmp, 50, 10))
        assertEquals(0, ImageVision.colorAt(bmp, 100, 10))
        assertEquals(0, ImageVision.colorAt(bmp, 5, -1))
    }

    @Test
    fun findImageGivesTheBestMatchAndNoneWhenTheTemplateIsLarger() {
        val tpl = bitmap(10, 10, Rect(0, 0, 10, 10) to Color.BLUE, Rect(0, 0, 3, 3) to Color.GREEN)
        val near = Color.rgb(0, 0, 235)
        val screen = bitmap(100, 100, Rect(5, 5, 15, 15) to near, Rect(5, 5, 8, 8) to Color.GREEN,
            Rect(60, 70, 70, 80) to Color.BLUE, Rect(60, 70, 63, 73) to Color.GREEN)
        assertEquals(ImageVision.Point(60, 70), ImageVision.findImage(screen, tpl))
        assertEquals(ImageVision.Point(5, 5), ImageVision.findImage(screen, tpl, Rect(0, 0, 50, 50)))
        assertNull(ImageVision.findImage(screen, tpl, Rect(0, 0, 50, 50), threshold = 1))
        assertNull(ImageVision.findImage(screen, tpl, Rect(55, 65, 64, 100)))
    }
}
