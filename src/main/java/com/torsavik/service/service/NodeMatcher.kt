package com.torsavik.service.service

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 节点匹配器
 *
 * 设计为可组合的过滤条件，所有非 null 字段参与匹配（AND 逻辑）。
 */
data class NodeMatcher(
    var text: String? = null,
    var desc: String? = null,
    var id: String? = null,
    var className: String? = null,
    var clickable: Boolean? = null,
    var editable: Boolean? = null,
    var scrollable: Boolean? = null,
    var bounds: Rect? = null,
    var checkable: Boolean? = null,
    var enabled: Boolean? = null
) {
    /** 是否什么都没设置（相当于全量遍历） */
    fun isEmpty(): Boolean = text == null && desc == null && id == null
            && className == null && clickable == null && editable == null
            && scrollable == null && bounds == null
            && checkable == null && enabled == null

    fun matches(node: AccessibilityNodeInfo): Boolean {
        if (text != null) {
            val t = node.text?.toString()
            // A node with null or empty text never matches, even when text is the empty string.
            if (t.isNullOrEmpty()) return false
            if (!t.contains(text!!)) return false
        }
        if (desc != null) {
            val d = node.contentDescription?.toString()
            if (d.isNullOrEmpty()) return false
            if (!d.contains(desc!!)) return false
        }
        if (id != null) {
            val i = node.viewIdResourceName
            if (i.isNullOrEmpty()) return false
            if (!i.contains(id!!)) return false
        }
        if (className != null) {
            // Null class names become "", so an empty className query still matches them.
            val c = node.className?.toString() ?: ""
            if (!c.contains(className!!)) return false
        }
        if (clickable != null && clickable != node.isClickable) return false
        if (editable != null && editable != node.isEditable) return false
        if (scrollable != null && scrollable != node.isScrollable) return false
        if (checkable != null && checkable != node.isCheckable) return false
        if (enabled != null && enabled != node.isEnabled) return false
        if (bounds != null) {
            val nb = Rect()
            node.getBoundsInScreen(nb)
            if (!boundsRectContains(nb)) return false
        }
        return true
    }

    /** 匹配器中边界的“包含”语义：参数未设置（-1）代表不限制；其余位置要求完全落在 [bounds] 内。 */
    private fun boundsRectContains(nodeRect: Rect): Boolean {
        val q = bounds ?: return true
        // A side set to -1 is unbounded. Otherwise both node edges must lie inside it: with bounds
        // (0, -1, 500, -1), a node spanning left 10 to right 600 fails on the right check.
        if (q.left != -1 && (nodeRect.left < q.left || nodeRect.right < q.left)) return false
        if (q.top != -1 && (nodeRect.top < q.top || nodeRect.bottom < q.top)) return false
        if (q.right != -1 && (nodeRect.left > q.right || nodeRect.right > q.right)) return false
        if (q.bottom != -1 && (nodeRect.top > q.bottom || nodeRect.bottom > q.bottom)) return false
        return true
    }

    companion object {
        private const val TAG = "NodeMatcher"

        /**
         * 在 [root] 树中按 [matcher] 搜索节点。
         *
         * @param root 起始节点
         * @param matcher 匹配条件
         * @param max 最多返回数量
         * @return 找到的节点列表。
         */
        fun findNodes(
            root: AccessibilityNodeInfo?,
            matcher: NodeMatcher,
            max: Int = 20
        ): List<AccessibilityNodeInfo> {
            if (root == null) return emptyList()
            val result = mutableListOf<AccessibilityNodeInfo>()
            walk(root, matcher, max, result, depth = 0)
            return result
        }

        fun findFirst(root: AccessibilityNodeInfo?, matcher: NodeMatcher): AccessibilityNodeInfo? {
            // Pre-order walk, so a matching parent is returned before any matching child.
            return findNodes(root, matcher, max = 1).firstOrNull()
        }

        private fun walk(
            node: AccessibilityNodeInfo,
            m: NodeMatcher,
            max: Int,
            out: MutableList<AccessibilityNodeInfo>,
            depth: Int
        ) {
            // Nodes deeper than 40 levels below root are never visited or returned.
            if (depth > 40) return   // 防止极深树
            // With max of zero or less, this returns before anything is added, so the result is
            // empty.
            if (out.size >= max) return

            // An empty matcher accepts every node, so the result is the first max nodes in
            // pre-order.
            if (m.isEmpty() || m.matches(node)) {
                out.add(node)
                if (out.size >= max) return
            }

            val n = node.childCount
            for (i in 0 until n) {
                if (out.size >= max) return
                val child = node.getChild(i) ?: continue
                walk(child, m, max, out, depth + 1)
            }
        }
    }

}
