/*
 * Exposes screen capture, colour search, template image search and text recognition as functions
 * in a Rhino JavaScript scope. install registers four functions, each wrapped by fn so that a
 * Kotlin null reaches scripts as undefined. screenshot stores each captured bitmap in
 * latestBitmap. findColor, findImage and ocr reuse that stored bitmap and capture a new one only
 * when none exists yet, so a script must call screenshot again to search a fresh frame. ocr sends
 * a PNG of the chosen bitmap to the platform /ocr endpoint with the stored access token.
 */
package com.torsavik.service.script

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Base64
import com.torsavik.service.network.ApiClient
import com.torsavik.service.util.Log
import com.torsavik.service.util.Prefs
import com.torsavik.service.vision.ImageVision
import com.torsavik.service.vision.ScreenCapture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * 视觉 API，注入到脚本环境：
 *
 *   screenshot()                              → 截屏保存为 PNG，返回文件路径；截屏失败 null
 *   findColor({color, region?, threshold?})   → { x, y }，未找到 null
 *   findImage({image, region?, threshold?})   → { x, y }，未找到 null
 *   ocr({image?})                             → 识别文本，失败 null
 */
object VisionApi {

    private const val TAG = "VisionApi"
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client for all OCR calls; the long read timeout leaves room for the server to
     * recognise the image.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /** 最近一次截屏拿到的 bitmap，供后续调用复用 */
    @Volatile
    private var latestBitmap: Bitmap? = null

    /** 注入 JS 环境 */
    fun install(cx: Context, scope: ScriptableObject, appContext: android.content.Context) {
        // Runs before any registered function can call ScreenCapture.capture.
        ScreenCapture.init(appContext)

        scope.put("screenshot", scope, fn { _ ->
            val bmp = ScreenCapture.capture()
            if (bmp == null) {
                Log.e(TAG, "screenshot failed: 截屏未授权或服务未就绪")
                null
            } else {
                latestBitmap = bmp
                // If only saving fails, saveShot returns an empty string rather than null, and
                // latestBitmap still holds the frame for later searches.
                saveShot(appContext, bmp)
            }
        })

        scope.put("findColor", scope, fn { args ->
            val bmp = latestBitmap ?: ScreenCapture.capture()?.also { latestBitmap = it }
                ?: return@fn null
            // A missing or non-object first argument makes the call return undefined.
            val cond = args.getOrNull(0) as? Scriptable
                ?: return@fn null
            // An absent color converts to the string "undefined", which parseColor rejects because
            // it is neither 6 nor 8 characters long.
            val colorStr = Context.toString(cond["color", cond])
            val color = parseColor(colorStr)
            if (color == null) {
                Log.e(TAG, "findColor: 非法 color，应为 #RRGGBB 或 #AARRGGBB")
                return@fn null
            }
            val region = parseRegion(cond["region", cond])
            // A missing or non-numeric threshold becomes NaN, and NaN.toInt() is 0, so it falls
            // back to the default of 20; 300 is clamped to 255.
            val tol = Context.toNumber(cond["threshold", cond]).toInt().coerceIn(0, 255)
            val tolerance = if (tol == 0) 20 else tol
            val pt = ImageVision.findColor(bmp, color, region, tolerance)
            if (pt != null) {
                val obj = cx.newObject(scope)
                obj.put("x", obj, pt.x.toDouble())
                obj.put("y", obj, pt.y.toDouble())
                obj
            } else null
        })

        scope.put("findImage", scope, fn { args ->
            val bmp = latestBitmap ?: ScreenCapture.capture()?.also { latestBitmap = it }
                ?: return@fn null
            val cond = args.getOrNull(0) as? Scriptable
                ?: return@fn null
            // An absent image key gives the path "undefined", which fails to decode, so the call
            // returns undefined.
            val path = Context.toString(cond["image", cond]).trim()   // 模板：本地图片路径
            val tpl = BitmapFactory.decodeFile(path)
                ?: return@fn null
            val region = parseRegion(cond["region", cond])
            val tol = Context.toNumber(cond["threshold", cond]).toInt().coerceIn(0, 255)
            // Same threshold handling as findColor, but with a default of 32.
            val tolerance = if (tol == 0) 32 else tol
            val pt = ImageVision.findImage(bmp, tpl, region, tolerance)
            if (pt != null) {
                val obj = cx.newObject(scope)
                obj.put("x", obj, pt.x.toDouble())
                obj.put("y", obj, pt.y.toDouble())
                obj
            } else null
        })

        scope.put("ocr", scope, fn { args ->
            val bmp = latestBitmap ?: ScreenCapture.capture()?.also { latestBitmap = it }
                ?: return@fn null
            val cond = args.getOrNull(0)
            val path = if (cond is Scriptable) {
                Context.toString(cond["image", cond]).trim()
            } else ""
            // image 指定本地路径 → 读进来；未指定或解码失败则用最近一次截屏
            val img = if (path.isBlank()) bmp else BitmapFactory.decodeFile(path) ?: bmp
            // The network request runs synchronously on the thread that runs the script.
            val text = ocrBitmap(appContext, img)
            if (text == null) {
                Log.e(TAG, "ocr failed: 平台 OCR 服务不可用")
                null
            } else text
        })
    }

    /** 截屏落盘为 PNG，返回绝对路径；失败返回空串 */
    private fun saveShot(context: android.content.Context, bmp: Bitmap): String {
        val dir = File(context.cacheDir, "shots").apply { mkdirs() }
        // Names use millisecond timestamps, so two shots taken in the same millisecond write the
        // same file.
        val file = File(dir, "shot_${System.currentTimeMillis()}.png")
        return try {
            // PNG is lossless, so Android ignores the quality value of 90.
            FileOutputStream(file).use { fos -> bmp.compress(Bitmap.CompressFormat.PNG, 90, fos) }
            Log.i(TAG, "screenshot saved ${file.absolutePath} ${bmp.width}x${bmp.height}")
            file.absolutePath
        } catch (t: Throwable) {
            Log.e(TAG, "save shot failed: ${t.message}")
            ""
        }
    }

    /** "#RRGGBB" / "#AARRGGBB" / "RRGGBB" / "AARRGGBB" → ARGB Int；非法 null */
    private fun parseColor(s: String): Int? {
        val t = s.removePrefix("#")
        return try {
            when (t.length) {
                // Six digits get an opaque alpha channel, e.g. "FF0000" becomes 0xFFFF0000.
                6 -> (0xFF000000L or t.toLong(16)).toInt()
                // Parsing as Long keeps values above 0x7FFFFFFF from overflowing; toInt then keeps
                // the bits, so "80FF0000" becomes a negative Int. Non-hex text throws and yields
                // null.
                8 -> (t.toLong(16) and 0xFFFFFFFFL).toInt()
                else -> null
            }
        } catch (_: Throwable) { null }
    }

    /** region [l,t,r,b] → Rect；非数组对象返回 null */
    private fun parseRegion(v: Any?): Rect? {
        if (v !is Scriptable) return null
        // The values are left, top, right and bottom, not a width and height; [0, 100, 720, 400]
        // is a 720x300 area.
        val l = Context.toNumber(v[0, v]).toInt()
        val t = Context.toNumber(v[1, v]).toInt()
        val r = Context.toNumber(v[2, v]).toInt()
        val b = Context.toNumber(v[3, v]).toInt()
        return Rect(l, t, r, b)
    }

    /** 调平台 /ocr，返回识别文本；未登录或请求失败返回 null */
    fun ocrBitmap(context: android.content.Context, bmp: Bitmap): String? {
        val token = Prefs.accessToken(context)
        // Without a token no request is sent.
        if (token.isBlank()) return null
        val png = ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.toByteArray()
        }
        // NO_WRAP keeps the Base64 text on a single line without line breaks.
        val b64 = Base64.encodeToString(png, Base64.NO_WRAP)
        val payload = JSONObject()
            .put("image_base64", b64)
            .put("lang", "chi_sim")   // 固定中文
            .toString()
        val req = Request.Builder()
            .url(ApiClient.restBase() + "/ocr")
            .post(payload.toRequestBody(json))
            .header("Authorization", "Bearer $token")
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: "{}"
                val r = JSONObject(body)
                // Success is judged only by the JSON code field being 0; the HTTP status is just
                // logged.
                if (r.optInt("code") != 0) {
                    Log.e(TAG, "ocr http=${resp.code} code=${r.optInt("code")} msg=${r.optString("message")}")
                    return null
                }
                // A missing data object or text field yields an empty string, which callers can
                // tell apart from the null returned on failure.
                r.optJSONObject("data")?.optString("text", "") ?: ""
            }
        } catch (t: Throwable) {
            Log.e(TAG, "ocr request failed: ${t.message}")
            null
        }
    }

    /**
     * Adapts a Kotlin lambda to a Rhino function. Only the argument array is passed on; cx, scope
     * and thisObj are ignored.
     */
    private fun fn(f: (Array<Any?>) -> Any?): BaseFunction =
        object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable, args: Array<Any?>): Any? =
                f(args) ?: Undefined.instance
        }
}
