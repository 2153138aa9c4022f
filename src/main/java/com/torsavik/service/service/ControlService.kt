/*
 * Accessibility service that ignores events and serves the active window's node tree to the
 * selectors. The running instance sits in a volatile static field that is set in onCreate and
 * cleared in onDestroy. findNode and findNodes pass rootInActiveWindow to NodeMatcher's searches.
 */
package com.torsavik.service.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 无障碍服务：用户在系统设置里开启后由 Android 启动，脚本的选择器经它读取当前窗口的节点树。
 */
class ControlService : AccessibilityService() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Clears the field only if it still holds this instance, so a late onDestroy of an old
        // instance cannot clear a newer one.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Events are ignored; searches read the tree only when a script asks.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** 当前活动窗口中第一个匹配的节点，没有则 null。 */
    fun findNode(matcher: NodeMatcher): AccessibilityNodeInfo? =
        NodeMatcher.findFirst(rootInActiveWindow, matcher)

    /** 当前活动窗口中至多 [max] 个匹配的节点。 */
    fun findNodes(matcher: NodeMatcher, max: Int): List<AccessibilityNodeInfo> =
        NodeMatcher.findNodes(rootInActiveWindow, matcher, max)

    companion object {
        // Volatile because the script thread reads what the main thread's onCreate and onDestroy
        // write.
        @Volatile
        private var instance: ControlService? = null

        /** 正在运行的服务实例；Android 未启动或已停止时为 null。 */
        fun getInstance(): ControlService? = instance
    }
}
