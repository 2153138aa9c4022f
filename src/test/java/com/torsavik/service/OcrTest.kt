/*
 * Checks the OCR path from a script to the network, with a MockWebServer in the platform's place,
 * and checks how Prefs stores tokens. Each test instance points ApiClient's property at its own
 * server, and the property is cleared after each test.
 */
package com.torsavik.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.torsavik.service.network.ApiClient
import com.torsavik.service.script.VisionApi
import com.torsavik.service.util.Prefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrTest {
    private val server = MockWebServer().also {
        // The URL ends in "/api/"; restBase trims the slash, so the OCR call arrives as /api/ocr.
        System.setProperty(ApiClient.BASE_PROPERTY, it.url("/api/").toString())
    }
    /**
     * A plain cyan frame, passed as Host.run's fixed frame, so the captured image equals it pixel
     * for pixel.
     */
    private val screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }

    @After
    fun stop() {
        server.shutdown()
        System.clearProperty(ApiClient.BASE_PROPERTY)
    }

    @Test
    fun scriptReadsTheScreenThroughThePlatform() {
        // A saved access token is needed; it goes out as the Bearer header.
        Prefs.savePair(Host.app(), "dev-1", "tok-1", "ref-1")
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"text":"你好 OCR"}}"""))
        Host.run("screenshot(); ocr()", frame = screen)
        assertEquals("你好 OCR", Host.result)
        val req = server.takeRequest()
        assertEquals("/api/ocr", req.path)
        assertEquals("Bearer tok-1", req.getHeader("Authorization"))
        // The body carries the language and the screenshot in Base64, which decodes back to the
        // same pixels.
        val body = JSONObject(req.body.readUtf8())
        assertEquals("chi_sim", body.getString("lang"))
        val png = Base64.decode(body.getString("image_base64"), Base64.DEFAULT)
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.size).sameAs(screen))
    }

    @Test
    fun ocrGivesNullOnAnErrorCodeAndSendsNothingWithoutAToken() {
        Prefs.savePair(Host.app(), "dev-1", "tok-1", "ref-1")
        server.enqueue(MockResponse().setBody("""{"code":401,"message":"unauthorized"}"""))
        // A reply with a non-zero code gives null.
        assertNull(VisionApi.ocrBitmap(Host.app(), screen))
        // With an empty access token, ocrBitmap returns null without sending anything, so the
        // server receives only the first request.
        Prefs.savePair(Host.app(), "dev-1", "", "")
        assertNull(VisionApi.ocrBitmap(Host.app(), screen))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun saveAccessKeepsTheRefreshTokenAndPairingFollowsTheDeviceId() {
        val app = Host.app()
        Prefs.savePair(app, "dev-1", "a1", "r1")
        Prefs.saveAccess(app, "a2")
        assertEquals("a2", Prefs.accessToken(app))
        assertEquals("r1", Prefs.refreshToken(app))
        assertTrue(Prefs.paired(app))
        Prefs.savePair(app, "", "a3", "r3")
        // An empty device id makes paired false, even though tokens are saved.
        assertFalse(Prefs.paired(app))
    }
}
