/*
 * Parses a short query string into a NodeMatcher and returns a selector for it, as the class
 * comment above explains.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

// A leading '#' selects by id, a leading '.' by class name, anything else by text.
internal class StringSelectorFunction(
    private val cx: Context,
    private val scope: ScriptableObject
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // Leading and trailing whitespace is trimmed first, so "  #ok " selects the id "ok".
        val q = Context.toString(args.getOrNull(0)).trim()
        val matcher = when {
            // The '#' test runs first, so "#.x" selects the id ".x", and a lone "#" gives an empty
            // id.
            q.startsWith("#") -> NodeMatcher(id = q.substring(1))
            q.startsWith(".") -> NodeMatcher(className = q.substring(1))
            else -> NodeMatcher(text = q)
        }
        return SelectorApi.createSelector(cx, scope, matcher)
    }
}
