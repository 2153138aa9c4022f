/*
 * Turns one string into a NodeMatcher whose className is that string, passed as it stands.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object ClassNameMatcherFunction : (String) -> NodeMatcher {
    override fun invoke(it: String): NodeMatcher = NodeMatcher(className = it)
}
