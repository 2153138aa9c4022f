/*
 * Turns one string into a NodeMatcher whose text is that string.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object TextMatcherFunction : (String) -> NodeMatcher {
    override fun invoke(it: String): NodeMatcher = NodeMatcher(text = it)
}
