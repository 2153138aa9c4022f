package com.torsavik.service.vision

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

import com.torsavik.service.util.Log

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 纯 Kotlin 图像识别（无原生依赖）：找色、取色、模板匹配。
 */
object ImageVision {

    private const val TAG = "ImageVision"

    data class Point(val x: Int, val y: Int)

    private fun rgbDist(c1: Int, c2: Int): Double {
        val r1 = Color.red(c1); val g1 = Color.green(c1); val b1 = Color.blue(c1)
        val r2 = Color.red(c2); val g2 = Color.green(c2); val b2 = Color.blue(c2)
        return sqrt(((r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2)).toDouble())
    }

    /** 将任意 region（null=整屏）规范为合法裁剪矩形。 */
    fun region(bmp: Bitmap, region: Rect?): Rect = if (region == null) {
        Rect(0, 0, bmp.width, bmp.height)
    } else {
        // Each edge is clamped separately, so a rect partly off-screen shrinks, and one fully
        // off-screen ends up with zero or negative size, which callers reject.
        Rect(
            region.left.coerceIn(0, bmp.width),
            region.top.coerceIn(0, bmp.height),
            region.right.coerceIn(0, bmp.width),
            region.bottom.coerceIn(0, bmp.height)
        )
    }

    /** 在区域内找第一个落在 threshold 容差内的像素。返回 Point（全局坐标）或 null。 */
    fun findColor(bmp: Bitmap, targetColor: Int, region: Rect? = null, threshold: Int = 20): Point? {
        val r = region(bmp, region)
        if (r.width() <= 0 || r.height() <= 0) return null
        // threshold 乘 1.5 作为允许的 RGB 距离
        val maxDist = threshold * 1.5
        // 同 findImage：once [Bitmap.getPixels] bulk-read instead of per-pixel getPixel (JNI)
        val pixels = IntArray(r.width() * r.height())
        bmp.getPixels(pixels, 0, r.width(), r.left, r.top, r.width(), r.height())
        var k = 0
        // k walks the buffer in the same row-major order getPixels filled it, so the first hit is
        // the topmost, then leftmost.
        for (y in r.top until r.bottom) for (x in r.left until r.right) {
            if (rgbDist(pixels[k++], targetColor) <= maxDist) return Point(x, y)
        }
        return null
    }

    /** 读取指定坐标的颜色；越界返回 0（透明黑）。 */
    fun colorAt(bmp: Bitmap, x: Int, y: Int): Int {
        if (x !in 0 until bmp.width || y !in 0 until bmp.height) return 0
        return bmp.getPixel(x, y)
    }

    /**
     * 模板图像匹配。返回区域内全局坐标；失败返回 null。
     */
    fun findImage(screen: Bitmap, template: Bitmap, region: Rect? = null, threshold: Int = 32): Point? {
        val r = region(screen, region)
        val (tw, th) = scaledSize(template.width, template.height)
        // The searched window is shrunk by the template's factor too, so both are compared at one
        // scale; a hit is mapped back to screen coordinates.
        val k = max(tw, th).toDouble() / max(template.width, template.height)
        val sw = (r.width() * k).toInt(); val sh = (r.height() * k).toInt()
        // No match if the scaled template is larger than the scaled region.
        if (tw <= 0 || th <= 0 || sw < tw || sh < th) return null
        val scaled = if (tw != template.width || th != template.height) {
            Bitmap.createScaledBitmap(template, tw, th, true)
        } else {
            template
        }
        val tpl = IntArray(tw * th)
        scaled.getPixels(tpl, 0, tw, 0, 0, tw, th)
        // threshold × 1.5 → average per-pixel RGB distance budget
        val maxAvgDist = threshold * 1.5
        // 大模板走降采样搜索（每 2px）
        val step = if (tw * th > 200 * 200) 2 else 1
        // Cache the searched window once (one getPixels FFI call) instead of touching the Bitmap
        // per pixel inside the O(W*H*tw*th) loops below — each getPixel is a JNI round-trip.
        val scan = IntArray(sw * sh)
        if (k == 1.0) screen.getPixels(scan, 0, sw, r.left, r.top, sw, sh)
        else Bitmap.createScaledBitmap(Bitmap.createBitmap(screen, r.left, r.top, r.width(), r.height()), sw, sh, true)
            .getPixels(scan, 0, sw, 0, 0, sw, sh)
        // Return the best match within the budget instead of the first one found.
        var bestX = -1; var bestY = -1; var bestDist = Double.MAX_VALUE
        for (y in 0..sh - th step step) {
            for (x in 0..sw - tw step step) {
                var diff = 0.0
                var mismatch = false
                for (ty in 0 until th) {
                    val row = (y + ty) * sw + x
                    for (tx in 0 until tw) {
                        diff += rgbDist(scan[row + tx], tpl[ty * tw + tx])
                        // diff only grows, so once the partial sum over the full template area
                        // exceeds the budget, the final average must too; stop early.
                        if (diff / (tw * th) > maxAvgDist) { mismatch = true; break }
                    }
                    if (mismatch) break
                }
                if (!mismatch) {
                    val avg = diff / (tw * th)
                    if (avg <= maxAvgDist && avg < bestDist) {
                        bestDist = avg; bestX = r.left + (x / k).roundToInt(); bestY = r.top + (y / k).roundToInt()
                    }
                }
            }
        }
        if (bestX >= 0) {
            // Dividing by 1.5 reports the distance in threshold units.
            Log.i(TAG, "findImage hit at $bestX,$bestY dist=${(bestDist / 1.5).toInt()}")
            return Point(bestX, bestY)
        }

        return null
    }

    /**
     * Shrinks so the longer side is at most 160, keeping the aspect ratio; for example, 320x200
     * becomes 160x100.
     */
    private fun scaledSize(w: Int, h: Int): Pair<Int, Int> {
        val maxSide = 160
        if (w <= maxSide && h <= maxSide) return w to h
        val scale = maxSide.toDouble() / max(w, h)
        return max(1, (w * scale).toInt()) to max(1, (h * scale).toInt())
    }

}
