/*
 * Returns, as a String, the text of the first node found for a fixed matcher, or null when nothing
 * matches or the node has no text.
 */
package com.torsavik.service.script

import com.torsavik.service.service.ControlService
import com.torsavik.service.service.NodeMatcher

internal class SelectorTextFunction(private val matcher: NodeMatcher) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        return SelectorApi.matches(ControlService.getInstance()?.findNode(matcher))
            .firstOrNull()?.text?.toString()
    }
}
