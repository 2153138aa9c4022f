/*
 * Turns one string into a NodeMatcher whose id is that string.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object IdMatcherFunction : (String) -> NodeMatcher {
    override fun invoke(it: String): NodeMatcher = NodeMatcher(id = it)
}
