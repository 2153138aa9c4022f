/*
 * Evaluates one script text with Rhino on the calling thread and reports the value as a string, or
 * null on an error. Both outcomes are logged, and Host and the tests read results from those log
 * lines. Each call builds a fresh scope with the standard objects, the selector, ui and vision
 * globals and require, so nothing carries over from one run to the next.
 */
package com.torsavik.service.script

import com.torsavik.service.util.Log
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

/**
 * 执行脚本文本：选择器、ui、视觉 API 与 Node 风格的 require 都装在同一个全局作用域里。
 */
object ScriptEngine {

    private const val TAG = "ScriptEngine"

    /** Runs [source] on the calling thread; gives the result as text, or null on a script error. */
    fun run(appContext: android.content.Context, source: String): String? {
        val cx = Context.enter()
        try {
            // Android cannot load generated classes, so scripts are interpreted.
            cx.optimizationLevel = -1
            val scope = cx.initStandardObjects()
            SelectorApi.install(cx, scope)
            UiApi.install(cx, scope, appContext)
            VisionApi.install(cx, scope, appContext)
            // require(name) passes its first argument, as a string, to NodePolyfill.build;
            // NodeModulesTest expects an unknown name to give null.
            scope.put("require", scope, object : BaseFunction() {
                override fun call(cx: Context, s: Scriptable, t: Scriptable, args: Array<out Any?>): Any? =
                    NodePolyfill.build(cx, scope, Context.toString(args.getOrNull(0)))
            })
            // Context.toString turns undefined into the text "undefined", which the tests compare
            // against.
            val result = Context.toString(cx.evaluateString(scope, source, "script", 1, null))
            Log.i(TAG, "script result: $result")
            return result
        } catch (t: Throwable) {
            Log.e(TAG, "script error: ${t.message ?: t}")
            return null
        } finally {
            // Runs on every path so each Context.enter on this thread is matched by an exit.
            Context.exit()
        }
    }
}
