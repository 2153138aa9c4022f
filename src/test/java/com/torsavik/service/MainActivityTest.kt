/*
 * Runs scripts through Host.run and checks the result, the capture state and the activity's log
 * view. It also checks that Log keeps a bounded history and still tells its listeners about every
 * line.
 */
package com.torsavik.service

import android.app.Activity
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.torsavik.service.util.Log
import com.torsavik.service.vision.ScreenCapture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * Reaches the log the way MainActivity lays it out: the content view's first child is the
     * ScrollView, and the TextView is its only child.
     */
    private fun logText(a: Activity) = ((a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView)
        .getChildAt(0) as TextView).text.toString()

    @Test
    fun runsTheScriptOnceConsentIsGivenAndShowsItsResult() {
        val activity = Host.run("'ran ' + (1 + 1)").get()
        assertEquals("ran 2", Host.result)
        assertTrue(ScreenCapture.isRunning())
        assertTrue(logText(activity).contains("script result: ran 2"))
    }

    @Test
    fun runsTheScriptWhenConsentIsDenied() {
        // Released first so that capture left running by another test cannot make isRunning true
        // here.
        ScreenCapture.release()
        val activity = Host.run("String(screenshot())", granted = false).get()
        // Without consent, screenshot() gives undefined, so the script ends normally instead of
        // with an error.
        assertEquals("undefined", Host.result)
        assertFalse(ScreenCapture.isRunning())
        assertTrue(logText(activity).contains("capture permission denied"))
    }

    @Test
    fun logKeepsTheLatest500LinesAndTellsItsListeners() {
        val heard = mutableListOf<String>()
        Log.addListener { heard += it }
        repeat(501) { Log.i("t", "line $it") }
        Log.e("t", "bad")
        assertEquals(500, Log.snapshot().size)
        assertEquals("line 2", Log.snapshot().first())
        assertEquals("[ERR] bad", Log.snapshot().last())
        assertEquals(502, heard.size)
        assertEquals("[ERR] bad", heard.last())
    }
}
