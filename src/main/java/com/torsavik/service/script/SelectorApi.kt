/*
 * Puts the selector globals into a script scope and builds the selector objects that they return.
 * Every global is wrapped in ScriptFunction. The string, object and bounds forms and the id, text,
 * desc, className, clickable, checkable and enabled shortcuts all end in a NodeMatcher.
 * createSelector then attaches text, desc, bounds and wait methods that work only through that
 * matcher. matcherFromObject maps a script object onto NodeMatcher, and the matches overloads turn
 * what ControlService gives into a list.
 */
package com.torsavik.service.script

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.torsavik.service.service.NodeMatcher
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * 选择器 API，注入到脚本环境：
 *
 *   select('#id' | '.Class' | 'text'), selector({text, desc, id, className, clickable, ..., bounds}),
 *   bounds(l, t, r, b), id(s), text(s), desc(s), className(s), clickable(), checkable(), enabled()
 *     → 选择器 { text(), desc(), bounds() → [l, t, r, b] | null, wait(ms) → 选择器本身 }
 */
object SelectorApi {

    fun install(cx: Context, scope: ScriptableObject) {
        // Each function gets this call's cx and scope, so install has to run for every new scope,
        // as ScriptEngine does on each run.
        scope.put("select", scope, ScriptFunction(StringSelectorFunction(cx, scope)))
        scope.put("selector", scope, ScriptFunction(ObjectSelectorFunction(cx, scope)))
        scope.put("bounds", scope, ScriptFunction(BoundsSelectorFunction(cx, scope)))
        // The four string shortcuts share SelectorFactoryFunction and differ only in the builder;
        // SelectorTest expects id('ok') to find "app:id/ok" and text('O') to find "OK".
        mapOf(
            "id" to IdMatcherFunction,
            "text" to TextMatcherFunction,
            "desc" to DescriptionMatcherFunction,
            "className" to ClassNameMatcherFunction
        ).forEach { (name, build) ->
            scope.put(name, scope, ScriptFunction(SelectorFactoryFunction(cx, scope, build)))
        }
        // These shortcuts take no argument and are built the same way from the flag factories.
        mapOf(
            "clickable" to ClickableMatcherFactory,
            "checkable" to CheckableMatcherFactory,
            "enabled" to EnabledMatcherFactory
        ).forEach { (name, build) ->
            scope.put(name, scope, ScriptFunction(SelectorFlagFactoryFunction(cx, scope, build)))
        }
    }

    /**
     * The selector holds only the matcher and no found node, so each method call works from the
     * matcher.
     */
    fun createSelector(cx: Context, scope: Scriptable, matcher: NodeMatcher): NativeObject {
        val sel = cx.newObject(scope) as NativeObject
        sel.put("text", sel, ScriptFunction(SelectorTextFunction(matcher)))
        sel.put("desc", sel, ScriptFunction(SelectorDescriptionFunction(matcher)))
        sel.put("bounds", sel, ScriptFunction(SelectorBoundsFunction(matcher, cx, scope)))
        // wait is given sel itself, so a script can chain calls such as
        // select('OK').wait(5000).text().
        sel.put("wait", sel, ScriptFunction(SelectorWaitFunction(matcher, sel)))
        return sel
    }

    /** A matcher from the object's fields named as NodeMatcher's; absent fields stay null. */
    fun matcherFromObject(cx: Context, obj: Any?): NodeMatcher {
        // An argument that is not a script object, such as undefined, gives NodeMatcher() with its
        // defaults.
        val o = obj as? Scriptable ?: return NodeMatcher()
        // NOT_FOUND, null and undefined all count as absent, so {text: undefined} is the same as
        // leaving text out.
        fun field(name: String): Any? = o.get(name, o).takeUnless {
            it == Scriptable.NOT_FOUND || it == null || it == Undefined.instance
        }
        // Rhino's conversions apply here, so {clickable: 0} gives false and {text: 5} gives "5".
        fun string(name: String) = field(name)?.let { Context.toString(it) }
        fun flag(name: String) = field(name)?.let { Context.toBoolean(it) }
        // Elements 0 to 3 become left, top, right, bottom, each truncated to Int; for example,
        // [10.7, 20, 110, 60] gives Rect(10, 20, 110, 60), and SelectorTest uses -1 for a side
        // left open.
        val b = field("bounds") as? Scriptable
        return NodeMatcher(
            text = string("text"),
            desc = string("desc"),
            id = string("id"),
            className = string("className"),
            clickable = flag("clickable"),
            editable = flag("editable"),
            scrollable = flag("scrollable"),
            bounds = b?.let { a -> IntArray(4) { Context.toNumber(a.get(it, a)).toInt() } }
                ?.let { Rect(it[0], it[1], it[2], it[3]) },
            checkable = flag("checkable"),
            enabled = flag("enabled")
        )
    }

    /** What findNode returned, as a list; empty when nothing matched or the service is not running. */
    fun matches(found: AccessibilityNodeInfo?): List<AccessibilityNodeInfo> = listOfNotNull(found)

    /** What findNodes returned; empty when the service is not running. */
    fun matches(found: List<AccessibilityNodeInfo>?): List<AccessibilityNodeInfo> = found.orEmpty()
}
