/*
 * Renders a window from a script with ui.render, then checks the real views, the button's round
 * trip through the click handler, and close.
 */
package com.torsavik.service

import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.torsavik.service.script.ScriptEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UiWindowTest {

    /**
     * Idles the main looper after each script so that UiWindow's posted work has run before the
     * checks.
     */
    private fun js(src: String) = ScriptEngine.run(Host.app(), src).also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun scriptRendersAWindowWhoseButtonRunsTheClickHandler() {
        val r = js("""
            var ok = ui.render({ children: [
                { tag: 'Text', props: { id: 'lbl', text: 'before', style: { color: '#FF0000', fontSize: 20 } } },
                { tag: 'Button', props: { id: 'go', text: 'Go' } } ] },
              { onClick: function (id) { ui.update('lbl', { text: 'clicked ' + id }) } });
            [ok, ui.status(), ui.render('x'), ui.update('lbl', 'x')].join('|')
        """)
        // render and update return false when given a non-object argument; status reads true after
        // render.
        assertEquals("true|true|false|false", r)
        val window = Host.windows().filterIsInstance<LinearLayout>().single()
        val label = window.getChildAt(0) as TextView
        assertEquals(Color.RED, label.currentTextColor)
        assertEquals(20f, label.textSize)
        (window.getChildAt(1) as Button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("clicked go", label.text.toString())
        assertEquals("false", js("ui.close(); ui.status()"))
        // After close and an idle, no LinearLayout window is left among the shown windows.
        assertTrue(Host.windows().none { it is LinearLayout })
    }
}
