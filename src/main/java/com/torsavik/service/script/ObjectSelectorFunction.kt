/*
 * Takes the object passed first from script, asks SelectorApi.matcherFromObject to turn it into a
 * NodeMatcher, and wraps that matcher in a script selector.
 */
package com.torsavik.service.script

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

// Builds a selector from a matcher made from the object passed first.
internal class ObjectSelectorFunction(
    private val cx: Context,
    private val scope: ScriptableObject
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // Any extra arguments are ignored, and a missing first argument is passed on as null.
        val matcher = SelectorApi.matcherFromObject(cx, args.getOrNull(0))
        return SelectorApi.createSelector(cx, scope, matcher)
    }
}
