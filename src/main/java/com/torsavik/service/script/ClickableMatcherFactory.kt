/*
 * Each call returns a new NodeMatcher built with clickable set to true.
 */
package com.torsavik.service.script

import com.torsavik.service.service.NodeMatcher

internal object ClickableMatcherFactory : () -> NodeMatcher {
    override fun invoke(): NodeMatcher = NodeMatcher(clickable = true)
}
