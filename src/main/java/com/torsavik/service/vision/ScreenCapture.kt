/*
 * Holds one screen-capture session as process-wide state: requestPermission opens the system
 * consent screen, onActivityResult turns a grant into a projection, and startProjection mirrors
 * the screen into an ImageReader, from which capture copies the newest frame into a Bitmap. The
 * ready flag gates capture and is cleared by release or when the system stops the projection;
 * every new projection releases the previous one first.
 */
package com.torsavik.service.vision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build

import com.torsavik.service.util.Log

/**
 * 基于 MediaProjection + ImageReader 的真实截屏。
 *
 * 一次授权（[requestPermission]）将调起系统"录屏"授权框，
 * 用户点允许后在此持有 [MediaProjection]，再建 VirtualDisplay + ImageReader，
 * 之后随时 [capture] 取图与 ImageVision 做模板匹配。重启后需重新授权一次。
 *
 * 整个过程不需要 root。
 */
object ScreenCapture {

    const val REQUEST_CODE = 2001
    const val TAG = "ScreenCapture"

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    // @Volatile: [ready] is written and read from different threads.
    @Volatile var ready: Boolean = false
        private set
    private var appContext: Context? = null
    private var width = 0
    private var height = 0
    private var dpi = 0

    fun init(context: Context) {
        // Only the first context is kept, as its application context, so later calls never replace
        // it.
        if (appContext == null) appContext = context.applicationContext
    }

    /** 调起系统截屏授权框（用户只需点一次"允许"）。 */
    fun requestPermission(activity: Activity) {
        init(activity)
        val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        try {
            // The result comes back to the activity under REQUEST_CODE and must be forwarded to
            // onActivityResult.
            activity.startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_CODE)
        } catch (t: Throwable) {
            Log.e(TAG, "request permission failed: ${t.message}")
        }
    }

    /** 处理转发自 Activity.onActivityResult 的授权结果。 */
    fun onActivityResult(activity: Activity, resultCode: Int, data: Intent?) {
        init(activity)
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.i(TAG, "capture permission denied")
            return
        }
        val mpm = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mp = mpm.getMediaProjection(resultCode, data)
        startProjection(activity.applicationContext, mp)
    }

    /** 是否已持有可用的截屏能力（授权成功且未被系统回收）。 */
    fun isRunning(): Boolean = ready && virtualDisplay != null

    private fun startProjection(context: Context, mp: MediaProjection) {
        // Tears down any previous display, reader and projection before building the new ones.
        release()

        // Android 10+ 先起 mediaProjection 类型的前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val svc = Intent(context, MediaProjectionFgs::class.java)
                context.startForegroundService(svc)
            } catch (t: Throwable) {
                Log.e(TAG, "start fgs failed: ${t.message}")
            }
        }

        // The capture size follows the current display metrics, so width and height stay fixed
        // until the next projection starts.
        val dm = context.resources.displayMetrics
        width = dm.widthPixels
        height = dm.heightPixels
        dpi = dm.densityDpi
        Log.i(TAG, "projection ${width}x$height dpi=$dpi")

        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // 投影被系统停止时回收状态，避免后续调用崩溃
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                Log.i(TAG, "projection stopped by system")
                // Only ready is cleared here; the reader and display stay allocated until release
                // runs.
                ready = false
            }
        }, null)
        virtualDisplay = mp.createVirtualDisplay(
            "torsavik-capture", width, height, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface, null, null
        )
        mediaProjection = mp
        ready = true
        Log.i(TAG, "screen capture ready")
    }

    /** 抓取当前屏幕（失败返回 null）。加锁串行化调用。 */
    @Synchronized
    fun capture(): Bitmap? {
        if (!ready) return null
        val ir = imageReader ?: return null
        // No frame yet, or a failure while acquiring one, gives null rather than an exception.
        val image = runCatching { ir.acquireLatestImage() }.getOrNull() ?: return null
        return try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val pixelStride = plane.pixelStride
            val rowStride = plane.rowStride
            // Bytes left over at the end of each row; for example a row stride of 4352 with pixel
            // stride 4 and width 1080 leaves 32 bytes, i.e. 8 extra pixels.
            val rowPadding = rowStride - pixelStride * width
            val bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888)
            bmp.copyPixelsFromBuffer(buffer)
            // When rows carried padding, the wider bitmap is cropped back to the real width.
            if (rowPadding == 0) bmp else Bitmap.createBitmap(bmp, 0, 0, width, height)
        } catch (t: Throwable) {
            Log.e(TAG, "capture failed: ${t.message}")
            null
        } finally {
            // Closing the image returns its buffer to the reader so later frames can be acquired.
            image.close()
        }
    }

    /** 当前截屏分辨率（用于坐标/区域换算）。 */
    fun screenWidth(): Int = width
    fun screenHeight(): Int = height

    fun release() {
        // Each step is wrapped separately so one failing release does not skip the others.
        runCatching { virtualDisplay?.release() }
        runCatching { imageReader?.close() }
        runCatching { mediaProjection?.stop() }
        virtualDisplay = null
        imageReader = null
        mediaProjection = null
        ready = false
        Log.i(TAG, "screen capture released")
    }
}
