/*
 * Finds the first node for a fixed matcher and returns its screen bounds to script as a
 * four-element array.
 */
package com.torsavik.service.script

import android.graphics.Rect
import com.torsavik.service.service.ControlService
import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

internal class SelectorBoundsFunction(
    private val matcher: NodeMatcher,
    private val cx: Context,
    private val scope: Scriptable
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // Only the first node that matches is used; if none is left, the function returns null
        // before it reads any bounds.
        val node = SelectorApi.matches(ControlService.getInstance()?.findNode(matcher)).firstOrNull() ?: return null
        val rect = Rect().apply { node.getBoundsInScreen(this) }
        // The order left, top, right, bottom is the same order in which BoundsSelectorFunction
        // reads its arguments.
        return cx.newArray(scope, arrayOf<Any?>(rect.left, rect.top, rect.right, rect.bottom))
    }
}
