/*
 * Wraps a Kotlin lambda as a Rhino function that scripts can call, and passes along only the
 * call's arguments.
 */
package com.torsavik.service.script

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

class ScriptFunction(private val function: (Array<Any?>) -> Any?) : BaseFunction() {
    override fun call(
        cx: Context,
        scope: Scriptable,
        thisObj: Scriptable,
        args: Array<out Any?>
    ): Any {
        // The Rhino context, scope and this object are dropped. The arguments are copied into a
        // plain Array<Any?>. Because call must return non-null, a null result reaches script as
        // undefined.
        return function.invoke(args.toList().toTypedArray()) ?: Undefined.instance
    }
}
