/*
 * Exposes a script-level ui object whose render, update, close and status functions are Rhino
 * functions backed by UiWindow calls. render and update turn script objects into org.json trees
 * through toJson and toJsonArray, which recurse into each other for nested objects and arrays.
 * render also sets or clears the window's click handler before showing the window. The click
 * handler enters its own Rhino Context on each click rather than reusing the one active during
 * render.
 */
package com.torsavik.service.script

import com.torsavik.service.ui.UiWindow
import com.torsavik.service.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * 注入 ui 对象：
 * ```
 * ui.render({ children: [
 *   { tag: 'Text', props: { text: '...', style: {...} } },
 *   { tag: 'Button', props: { id: 'ok', text: '完成' } },
 * ]}, { onClick: (id) => { if (id === 'ok') ui.update('lbl', {text:'已点'}) } })
 *
 * ui.update(id, props)
 * ui.close()
 * ui.status()   // 返回 bool
 * ```
 */
object UiApi {

    fun install(cx: Context, scope: ScriptableObject, appContext: android.content.Context) {
        UiWindow.init(appContext)
        val jsUi = cx.newObject(scope) as NativeObject

        jsUi.put("render", jsUi, fn { args ->
            val spec = args.getOrNull(0)
            // Returning here happens before any setOnClick call, so a rejected spec leaves the
            // previous click handler in place.
            if (spec !is Scriptable) {
                Log.e("UiApi", "render: spec 必须是对象 {children:[...]}")
                return@fn false
            }
            val events = args.getOrNull(1)
            if (events is Scriptable) {
                val cbFn = events.get("onClick", events) as? BaseFunction
                if (cbFn != null) {
                    // The script's onClick runs with events as this and the clicked id as its only
                    // argument; any throwable is logged and not passed back to UiWindow.
                    UiWindow.setOnClick { id ->
                        try {
                            val cx2 = Context.enter()
                            try { cbFn.call(cx2, events, events, arrayOf(id)) }
                            finally { Context.exit() }
                        } catch (t: Throwable) {
                            Log.e("UiApi", "onClick callback error: ${t.message}")
                        }
                    }
                } else {
                    // Clearing the handler keeps a callback from an earlier render from firing for
                    // the new window.
                    UiWindow.setOnClick(null)
                }
            } else {
                UiWindow.setOnClick(null)
            }
            try {
                // If show throws, the script gets false, but the click handler set above stays
                // registered.
                UiWindow.show(appContext, toJson(spec))
                true
            } catch (t: Throwable) {
                Log.e("UiApi", "render failed: ${t.message}")
                false
            }
        })

        jsUi.put("update", jsUi, fn { args ->
            val id = Context.toString(args.getOrNull(0))
            // A missing or non-object props argument returns false without touching the window.
            val props = args.getOrNull(1) as? Scriptable ?: return@fn false
            try { UiWindow.update(id, toJson(props)); true } catch (_: Throwable) { false }
        })

        jsUi.put("close", jsUi, fn { _ -> UiWindow.close(); true })
        jsUi.put("status", jsUi, fn { _ -> UiWindow.visible })

        scope.put("ui", scope, jsUi)
    }

    /** 把 JS 对象递归转成 org.json.JSONObject，跳过 null / undefined */
    private fun toJson(obj: Scriptable): JSONObject {
        val out = JSONObject()
        // A null id list yields an empty object; numeric ids become string keys, so index 0 maps
        // to "0".
        for (id in obj.getIds() ?: return out) {
            val key = Context.toString(id)
            val v = obj.get(key, obj)
            // Skipped values leave the key absent from the JSON rather than mapping it to JSON
            // null.
            if (v == null || v == Undefined.instance) continue
            when (v) {
                is Boolean -> out.put(key, v)
                is Number  -> out.put(key, v)
                is String  -> out.put(key, v)
                is NativeArray -> out.put(key, toJsonArray(v))
                is Scriptable -> out.put(key, toJson(v))
                else -> out.put(key, Context.toString(v))
            }
        }
        return out
    }

    private fun toJsonArray(a: NativeArray): JSONArray {
        val arr = JSONArray()
        for (i in 0 until a.size) {
            val v = a.get(i, a)
            when {
                // Arrays keep their positions instead, so [1, undefined, 3] becomes [1, null, 3].
                v == null || v == Undefined.instance -> arr.put(JSONObject.NULL)
                v is Boolean -> arr.put(v)
                v is Number  -> arr.put(v)
                v is String  -> arr.put(v)
                v is NativeArray -> arr.put(toJsonArray(v))
                v is Scriptable -> arr.put(toJson(v))
                else -> arr.put(Context.toString(v))
            }
        }
        return arr
    }

    /**
     * A null result from body is returned to the script as undefined.
     */
    private fun fn(body: (Array<Any?>) -> Any?): BaseFunction = object : BaseFunction() {
        override fun call(
            cx: Context, scope: Scriptable, thisObj: Scriptable, args: Array<Any?>
        ): Any = body(args) ?: Undefined.instance
    }
}
