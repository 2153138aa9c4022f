/*
 * Turns one string into a NodeMatcher whose desc is that string, passed as it stands.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object DescriptionMatcherFunction : (String) -> NodeMatcher {
    override fun invoke(it: String): NodeMatcher = NodeMatcher(desc = it)
}
