/*
 * Checks selectors on a tree built by hand: a root with an "OK" button and an "agree" checkbox.
 * The script test makes that tree ControlService's active window and reads every selector global
 * into one joined string. The other tests call NodeMatcher directly to check its field rules, the
 * -1 bounds rule and the limits on search depth and count.
 */
package com.torsavik.service

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.torsavik.service.script.ScriptEngine
import com.torsavik.service.service.NodeMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectorTest {

    /**
     * Every node gets a class name and screen bounds; the lambda sets the rest.
     */
    private fun node(cls: String, bounds: Rect, setup: AccessibilityNodeInfo.() -> Unit) =
        AccessibilityNodeInfo.obtain().apply { className = cls; setBoundsInScreen(bounds); setup() }

    private val ok = node("android.widget.Button", Rect(10, 10, 110, 60)) {
        text = "OK"; viewIdResourceName = "app:id/ok"; isClickable = true; isEnabled = true
    }
    private val agree = node("android.widget.CheckBox", Rect(10, 100, 110, 150)) {
        contentDescription = "agree"; isCheckable = true
    }
    private val root = node("android.widget.FrameLayout", Rect(0, 0, 320, 470)) {}.also {
        shadowOf(it).addChild(ok)
        shadowOf(it).addChild(agree)
    }

    @Test
    fun scriptSelectsNodesByEachKindOfGlobal() {
        val control = Host.enableControl()
        shadowOf(control.get()).setRootInActiveWindow(root)
        val started = System.currentTimeMillis()
        val r = ScriptEngine.run(Host.app(), """
            [select('OK').text(), select('#ok').text(), select('.CheckBox').desc(),
             selector({ desc: 'agree', checkable: true }).bounds().join(','), selector({ text: 'OK', clickable: false }).text(),
             bounds(0, 0, 200, 70).text(), id('ok').text(), text('O').bounds().join(','), desc('agr').bounds()[1],
             className('Button').text(), clickable().text(), checkable().desc(), enabled().text(),
             select('OK').wait(5000).text(), select('absent').wait(300).text(), select('absent').bounds()].join('|')
        """)
        // selector({text: 'OK', clickable: false}) finds nothing because OK is clickable, which
        // leaves an empty field; desc('agr').bounds()[1] is the checkbox's top, 100; the last two
        // fields are empty because "absent" matches nothing.
        assertEquals("OK|OK|agree|10,100,110,150||OK|OK|10,10,110,60|100|OK|OK|agree|OK|OK||", r)
        // select('absent').wait(300) has to wait its full 300 ms, while wait(5000) ends early
        // because OK is already present, so the run stays under 4 s.
        assertTrue(System.currentTimeMillis() - started in 300..4000)
        control.destroy()
        // Once the service is destroyed, getInstance gives null and text() gives undefined instead
        // of an error.
        assertEquals("undefined", ScriptEngine.run(Host.app(), "select('OK').text()"))
    }

    @Test
    fun matcherAndsItsFieldsAndLeavesUnsetBoundsSidesOpen() {
        assertTrue(NodeMatcher(text = "O", id = "ok", clickable = true, enabled = true).matches(ok))
        assertFalse(NodeMatcher(text = "OK", checkable = true).matches(ok))
        assertFalse(NodeMatcher(desc = "agree", enabled = true).matches(agree))
        // An empty text does not match a node that has no text.
        assertFalse(NodeMatcher(text = "").matches(agree))
        // -1 leaves a side open, and the other sides are limits: right 110 contains OK's right
        // edge at 110, right 100 does not, and top 20 excludes OK, whose top is 10.
        assertTrue(NodeMatcher(bounds = Rect(-1, -1, 110, -1)).matches(ok))
        assertFalse(NodeMatcher(bounds = Rect(-1, -1, 100, -1)).matches(ok))
        assertFalse(NodeMatcher(bounds = Rect(-1, 20, -1, -1)).matches(ok))
    }

    @Test
    fun searchStopsAtDepth40AndAtMax() {
        // A chain of 46 nodes, all with the text "deep"; only depths 0 to 40 are searched, so 41
        // are found.
        val top = node("L", Rect()) { text = "deep" }
        var at = top
        repeat(45) { at = node("L", Rect()) { text = "deep" }.also { shadowOf(at).addChild(it) } }
        assertEquals(41, NodeMatcher.findNodes(top, NodeMatcher(text = "deep"), 100).size)
        assertEquals(3, NodeMatcher.findNodes(top, NodeMatcher(), 3).size)
        // max 0 gives an empty list; the last check uses the two-argument form with its default
        // max.
        assertEquals(0, NodeMatcher.findNodes(top, NodeMatcher(), 0).size)
        assertEquals(listOf(ok), NodeMatcher.findNodes(root, NodeMatcher(clickable = true)))
    }
}
