/*
 * Each call returns a new NodeMatcher built with enabled set to true.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object EnabledMatcherFactory : () -> NodeMatcher {
    override fun invoke(): NodeMatcher = NodeMatcher(enabled = true)
}
