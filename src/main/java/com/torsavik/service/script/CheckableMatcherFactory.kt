/*
 * Each call returns a new NodeMatcher built with checkable set to true.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object CheckableMatcherFactory : () -> NodeMatcher {
    override fun invoke(): NodeMatcher = NodeMatcher(checkable = true)
}
