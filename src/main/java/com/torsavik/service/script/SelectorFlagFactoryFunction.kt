/*
 * Wraps a matcher supplier such as ClickableMatcherFactory, so that calling it from script yields
 * a selector. The supplier's build function runs again on every call.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

// Ignores its arguments and builds a selector from a fixed matcher.
internal class SelectorFlagFactoryFunction(
    private val cx: Context,
    private val scope: Scriptable,
    private val build: () -> NodeMatcher
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? =
        SelectorApi.createSelector(cx, scope, build())
}
