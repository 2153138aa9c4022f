/*
 * Links the app's parts together under Robolectric. run starts MainActivity with a script extra
 * and answers its capture request with a projection binder whose methods do nothing. It then pumps
 * the main looper while the script thread works, and on each round it rebuilds ControlService's
 * active-window tree from the shown windows and redraws screen. A log listener sets result when
 * the script ends, and ShadowScreenReader reads screen whenever capture acquires an image. result
 * and screen are therefore the state shared between the script thread and the test thread.
 */
package com.torsavik.service

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityNodeInfo
import com.torsavik.service.service.ControlService
import com.torsavik.service.util.Log
import com.torsavik.service.vision.MediaProjectionFgs
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the Android system for the tests and the start command, never for the app: enables
 * ControlService over the app's windows, answers the capture consent and serves screen frames.
 */
object Host {
    /** The frame that the screen shows; ShadowScreenReader serves it to ScreenCapture. */
    @Volatile var screen: Bitmap? = null
    /** The capture service that the last consent started. */
    var capture: ServiceController<MediaProjectionFgs>? = null
    /** What the last script gave, as ScriptEngine logged it; null while it runs. */
    @Volatile var result: String? = null

    init {
        // Registered once, when Host is first used; a success stores the text after the prefix,
        // and an error stores "script error: …", so result becomes non-null either way and run's
        // loop can stop.
        Log.addListener { line ->
            if (line.startsWith("script result: ")) result = line.removePrefix("script result: ")
            if (line.startsWith("[ERR] script error: ")) result = line.removePrefix("[ERR] ")
        }
    }

    fun app(): android.app.Application = RuntimeEnvironment.getApplication()

    /** Starts ControlService as Android does when the user enables it. */
    fun enableControl(): ServiceController<ControlService> =
        Robolectric.buildService(ControlService::class.java).create()

    /** Gives [service] an active window made of the app's shown windows. */
    fun showTree(service: ControlService) {
        // Builds a fresh root on each call, so windows added or removed since the last call are
        // reflected.
        val root = AccessibilityNodeInfo.obtain()
        windows().forEach { shadowOf(root).addChild(node(it)) }
        shadowOf(service).setRootInActiveWindow(root)
    }

    /**
     * Children are linked depth first through the shadow's addChild, so the node tree has the same
     * shape as the view hierarchy.
     */
    private fun node(v: View): AccessibilityNodeInfo = v.createAccessibilityNodeInfo().also { n ->
        if (v is ViewGroup) for (i in 0 until v.childCount) shadowOf(n).addChild(node(v.getChildAt(i)))
    }

    /**
     * Hidden windows are left out of both the node tree and the drawn screen.
     */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** The app's windows drawn as the screen shows them. */
    fun drawScreen(): Bitmap {
        val dm = app().resources.displayMetrics
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (w in windows()) {
            // Each window is drawn at its place on the screen; save and restore keep one window's
            // shift from moving the next one.
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        return bmp
    }

    /** The user's answer to MainActivity's capture request, and the foreground service it starts. */
    fun answerCapture(activity: Activity, granted: Boolean) {
        // Takes the consent request that MainActivity started in onCreate, so the activity must
        // already be set up.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // A refusal delivers RESULT_CANCELED with no data and returns before capture, which keeps
        // its previous value.
        if (!granted) return shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        // The granted result carries a Projection binder under
        // MediaProjectionManager.EXTRA_MEDIA_PROJECTION.
        val extras = Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection()) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtras(extras))
        // If handling the result made the app start a service, that intent builds and creates
        // MediaProjectionFgs; otherwise capture becomes null.
        capture = shadowOf(app()).nextStartedService?.let { Robolectric.buildService(MediaProjectionFgs::class.java, it).create() }
    }

    /**
     * Starts MainActivity with [script], answers the consent and runs the main looper, refreshing the
     * window tree and, unless a fixed [frame] is given, the screen, until the script has ended.
     */
    fun run(
        script: String, frame: Bitmap? = null, granted: Boolean = true, timeout: Duration = Duration.ofSeconds(30)
    ): ActivityController<MainActivity> {
        // Cleared first so that a value left by an earlier run cannot end this loop at once.
        result = null
        // Reuses a ControlService that a test has already enabled; otherwise starts one.
        val control = ControlService.getInstance() ?: enableControl().get()
        val intent = Intent(app(), MainActivity::class.java).putExtra(MainActivity.EXTRA_SCRIPT, script)
        // setup() takes the activity through create, start and resume, and onCreate asks for
        // consent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Set before answerCapture hands over the result, so a frame is ready once the script
        // thread starts.
        screen = frame ?: drawScreen()
        answerCapture(controller.get(), granted)
        val end = System.nanoTime() + timeout.toNanos()
        while (true) {
            // Runs the main-looper work that falls due within 20 ms, such as UiWindow's posts and
            // the log's appends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            showTree(control)
            if (frame == null) screen = drawScreen()
            // Stops when a result is logged or when the timeout passes; after a timeout, result is
            // still null for the caller.
            if (result != null || System.nanoTime() > end) break
            // Real time for the script thread to work between looper rounds; the looper's own
            // clock moves only through idleFor.
            Thread.sleep(20)
        }
        // A last idle flushes what the script posted at the end, such as the log line that the
        // tests look for in the activity.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** What Android hands over as the consent: a projection with nothing behind it. */
    private class Projection : IMediaProjection.Stub() {
        /**
         * start and stop do nothing; video is reported as allowed and the projection as valid.
         */
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): android.app.ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}

/** The system's screen frames: an ImageReader whose latest image is Host.screen. */
@Implements(ImageReader::class)
class ShadowScreenReader {
    /**
     * No surface is handed out, so frames come only from acquireLatestImage.
     */
    @Implementation fun getSurface(): Surface? = null
    @Implementation fun close() {}
    /**
     * Each call wraps the current screen anew, so the script sees the latest redraw; when screen
     * is null, no image is given.
     */
    @Implementation fun acquireLatestImage(): Image? = Host.screen?.let { ScreenImage(it) }

    private class ScreenImage(private val bmp: Bitmap) : Image() {
        private val plane = object : Plane() {
            // Copied once and rewound to the first byte; ARGB_8888 copies out in R, G, B, A byte
            // order, which matches RGBA_8888 with 4 bytes per pixel, and a 320×470 frame gives a
            // 1280-byte row stride and a 601600-byte buffer.
            private val buffer = ByteBuffer.allocate(bmp.rowBytes * bmp.height).also { bmp.copyPixelsToBuffer(it); it.rewind() }
            override fun getRowStride() = bmp.rowBytes
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = buffer
        }
        override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
        override fun getWidth() = bmp.width
        override fun getHeight() = bmp.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {}
    }
}
