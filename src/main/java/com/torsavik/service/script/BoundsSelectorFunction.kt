/*
 * Reads four script numbers as left, top, right and bottom, and returns a script selector from
 * SelectorApi.createSelector whose NodeMatcher is given only that rectangle.
 */
package com.torsavik.service.script

import android.graphics.Rect
import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

// Builds a selector from a bounds rectangle given as left, top, right, bottom.
internal class BoundsSelectorFunction(
    private val cx: Context,
    private val scope: ScriptableObject
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // A missing argument arrives as null, and a fraction is cut toward zero, so 10.9 gives 10;
        // a NaN becomes 0.
        val l = Context.toNumber(args.getOrNull(0)).toInt()
        val t = Context.toNumber(args.getOrNull(1)).toInt()
        val r = Context.toNumber(args.getOrNull(2)).toInt()
        val b = Context.toNumber(args.getOrNull(3)).toInt()
        return SelectorApi.createSelector(
            cx, scope,
            NodeMatcher(bounds = Rect(l, t, r, b))
        )
    }
}
