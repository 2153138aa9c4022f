/*
 * Joins a string-to-matcher builder, such as IdMatcherFunction, with SelectorApi.createSelector,
 * so a script call with one value gives back a selector.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

// Builds a selector from a matcher made of the first argument as a string.
internal class SelectorFactoryFunction(
    private val cx: Context,
    private val scope: Scriptable,
    private val build: (String) -> NodeMatcher
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // With no arguments the value is empty; otherwise Rhino's string conversion applies, so
        // the number 42 becomes "42". Further arguments are ignored.
        val v = if (args.isEmpty()) "" else Context.toString(args[0])
        return SelectorApi.createSelector(cx, scope, build(v))
    }
}
