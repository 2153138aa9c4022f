/*
 * Blocks the caller and polls for a node matching the matcher until a timeout in milliseconds runs
 * out, then hands back the same selector object so that scripts can chain calls.
 */
package com.torsavik.service.script

import com.torsavik.service.service.ControlService
import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeObject

internal class SelectorWaitFunction(
    private val matcher: NodeMatcher,
    private val sel: NativeObject
) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // A negative value is raised to 0, and NaN turns into 0.
        val timeout = Context.toNumber(args.getOrNull(0))
            .toLong().coerceAtLeast(0L)
        val deadline = System.currentTimeMillis() + timeout
        // With a timeout of 0 the loop never runs and no lookup is made. With 250, lookups run
        // near 0, 100 and 200 ms, and the loop then stops at about 300 ms.
        while (System.currentTimeMillis() < deadline) {
            if (SelectorApi.matches(ControlService.getInstance()?.findNodes(matcher, 1)).isNotEmpty()) {
                return sel
            }
            Thread.sleep(100)
        }
        // The result on timeout is the same sel that a found match returns.
        return sel
    }
}
