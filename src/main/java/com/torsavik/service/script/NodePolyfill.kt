/*
 * Builds the exports object for a small set of Node.js-style built-in modules inside a Rhino
 * scripting context. `build` makes a fresh NativeObject on every call and hands it to one
 * per-module builder, which fills it with Kotlin lambdas wrapped by `fn`, so two requests for the
 * same module share no state. Buffers are plain NativeArrays of byte values held as doubles, and
 * every buffer function except `__decorate` returns a new array rather than changing its input.
 * Each EventEmitter keeps its listeners in a Kotlin map captured by its own closures, so that map
 * exists only inside one emitter.
 */
package com.torsavik.service.script

import android.os.Build
import com.torsavik.service.util.Log
import java.io.File
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.Undefined

/**
 * Node.js 风格内置模块：`build` 按模块名（buffer / events / process / path / util）
 * 构造对应的 exports 对象，未知模块返回 null。
 */
object NodePolyfill {

    /** JS value creation helper: wrap a Kotlin lambda as a JS callable; a null result becomes `undefined`. */
    private fun fn(f: (Array<Any?>) -> Any?): BaseFunction = object : BaseFunction() {
        // Only a Kotlin null is turned into undefined; false, 0 and empty strings come back
        // unchanged, which `emit` and the `is*` checks rely on.
        override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable, args: Array<out Any?>): Any? {
            return f(args.toList().toTypedArray()) ?: Undefined.instance
        }
    }

    /** 按模块名构造 exports 对象；未知模块返回 null。 */
    fun build(cx: Context, scope: Scriptable, name: String): Scriptable? {
        // The object is created before the name is checked, so an unknown name simply discards it.
        val m = cx.newObject(scope) as NativeObject
        when (name) {
            "buffer"  -> buildBuffer(cx, scope, m)
            "events"  -> buildEvents(cx, scope, m)
            "process" -> buildProcess(cx, m)
            "path"    -> buildPath(cx, m)
            "util"    -> buildUtil(cx, m)
            else -> return null
        }
        return m
    }

    // ============ path ============
    private fun normalizeSeparators(p: String): String = p.replace('/', File.separatorChar)

    private fun buildPath(cx: Context, m: NativeObject) {
        // Each part is trimmed and blank parts are dropped; passing the joined string through File
        // merges repeated separators, and backslashes then become slashes, so join('a/', ' ', 'b')
        // gives 'a/b'.
        m.put("join", m, fn { args ->
            val parts = args.map { Context.toString(it).trim() }.filter { it.isNotEmpty() }
            if (parts.isEmpty()) ""
            else {
                val joined = parts.joinToString(File.separator)
                File(joined).path.replace('\\', '/')
            }
        })
        m.put("resolve", m, fn { args ->
            val parts = args.map { Context.toString(it) }
            // The last absolute part starts the path again; the parts before it are dropped.
            val start = parts.indexOfLast { File(it).isAbsolute }.coerceAtLeast(0)
            // When no part is absolute, indexOfLast gives -1, which is raised to 0 so every part
            // is kept; resolve('/a', 'b', '/c', 'd') starts at index 2 and joins '/c/d'.
            val joined = parts.drop(start).joinToString(File.separator)
            // Relative input is resolved against the process working directory, and "." and ".."
            // segments are folded away.
            File(joined).absoluteFile.toPath().normalize().toString().replace('\\', '/')
        })
        // The suffix is cut only when the last segment ends with it: basename('/x/a.txt', '.txt')
        // gives 'a'.
        m.put("basename", m, fn { args ->
            val p = Context.toString(args.getOrNull(0)).replace('\\', '/')
            val ext = if (args.size > 1) Context.toString(args[1]) else ""
            val base = p.substringAfterLast('/')
            if (ext.isNotEmpty() && base.endsWith(ext)) base.dropLast(ext.length) else base
        })
        // Backslashes become slashes first, so `a\b\c` splits like 'a/b/c' and gives 'a/b'.
        m.put("dirname", m, fn { args ->
            val p = Context.toString(args.getOrNull(0)).replace('\\', '/')
            // A path with no slash gives ".", and one whose only slash leads gives "/".
            p.substringBeforeLast('/', ".").ifEmpty { "/" }
        })
        m.put("extname", m, fn { args ->
            val p = Context.toString(args.getOrNull(0)).replace('\\', '/')
            val base = p.substringAfterLast('/')
            val idx = base.lastIndexOf('.')
            // idx <= 0 means a leading dot does not count, so '.bashrc' gives '', 'a.tar.gz' gives
            // '.gz' and a name without a dot gives ''.
            if (idx <= 0) "" else base.substring(idx)
        })
        m.put("normalize", m, fn { args ->
            val p = Context.toString(args.getOrNull(0))
            // Path.normalize removes '.' segments and folds 'x/..' pairs but, unlike resolve, does
            // not make the path absolute: 'a/./b/../c' gives 'a/c'.
            File(p).toPath().normalize().toString().replace('\\', '/')
        })
        // sep is fixed at '/' to match the slash conversion the other functions apply to their
        // results.
        m.put("sep", m, "/")
    }

    // ============ util ============
    private fun buildUtil(cx: Context, m: NativeObject) {
        // A missing first argument gives ''; `j` walks the format left to right while `i` points
        // at the next unused argument.
        m.put("format", m, fn { args ->
            val fmt = args.getOrNull(0)?.let { Context.toString(it) } ?: return@fn ""
            val rest = args.drop(1)
            // 极简 printf 子集：%s / %d / %i / %j / %% ，其它原样
            var i = 0
            val out = StringBuilder()
            var j = 0
            // The loop ends as soon as the arguments run out. The rest of the format is then
            // copied at the append below, with `%%` still turned into `%`.
            while (j < fmt.length && i < rest.size) {
                val c = fmt[j]
                // A '%' as the very last character has no specifier after it and is copied as a
                // plain character.
                if (c == '%' && j + 1 < fmt.length) {
                    when (fmt[j + 1]) {
                        's' -> { out.append(Context.toString(rest[i])); i++ }
                        'd', 'i' -> { out.append(Context.toNumber(rest[i]).toInt()); i++ }
                        // JSON.stringify 需要 JS scope 才能调——%j 简化为 toString
                        'j' -> { out.append(Context.toString(rest[i])); i++ }
                        '%' -> out.append('%')
                        else -> out.append(c).append(fmt[j + 1])
                    }
                    j += 2
                } else {
                    out.append(c)
                    j++
                }
            }
            // With format('%s %s', 'a') the loop stops after the first %s, and ' %s' is copied
            // here unchanged.
            if (j < fmt.length) out.append(fmt.substring(j).replace("%%", "%"))
            // 多余参数追加为空格分隔的字符串（Node 行为）
            if (i < rest.size) {
                // format('%s', 'a', 'b', 3) gives 'a b 3'.
                out.append(' ').append(rest.drop(i).joinToString(" ") { Context.toString(it) })
            }
            out.toString()
        })
        // Every id reported by `src.ids` is written onto target, overwriting keys it already has;
        // if either argument is not an object, the first argument is returned unchanged.
        m.put("extends", m, fn { args ->
            // 把 src 的自有属性逐个拷到 target 上
            val target = args.getOrNull(0)
            val src = args.getOrNull(1)
            if (target is Scriptable && src is Scriptable) {
                val ids = src.ids ?: return@fn target
                for (k in ids) {
                    val key = Context.toString(k)
                    target.put(key, target, src.get(key, src))
                }
            }
            target
        })
        m.put("isString", m, fn { a -> a.getOrNull(0) is String })
        m.put("isNumber", m, fn { a -> a.getOrNull(0) is Number })
        m.put("isFunction", m, fn { a -> a.getOrNull(0) is BaseFunction })
        // Each test is a Kotlin type check on the raw value, so isArray accepts only NativeArray
        // instances, which makes it true for every buffer made by this module.
        m.put("isArray", m, fn { a -> a.getOrNull(0) is NativeArray })
    }

    // ============ events (EventEmitter) ============
    private fun buildEvents(cx: Context, scope: Scriptable, m: NativeObject) {
        // NativeObject 实例作 data container + 内联方法实现（简单起见用 Kotlin 列表存 listeners）。
        val ctor = object : BaseFunction() {
            override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable, args: Array<out Any?>): Any? = createEmitter(cx, scope)
            // Calling EventEmitter with or without `new` gives the same kind of fresh emitter;
            // thisObj and the arguments are ignored.
            override fun construct(cx: Context, scope: Scriptable, args: Array<out Any?>): Scriptable? = createEmitter(cx, scope)
        }
        m.put("EventEmitter", m, ctor)
    }

    /** 创建一个独立的 EventEmitter 实例。 */
    fun createEmitter(cx: Context, scope: Scriptable): Scriptable {
        val em = cx.newObject(scope) as NativeObject
        // Listener lists keyed by event name; the map is captured by every closure below and is
        // this emitter's only state.
        val listeners = mutableMapOf<String, MutableList<BaseFunction>>()

        em.put("on", em, fn { args ->
            val ev = Context.toString(args.getOrNull(0))
            // A callback that is not a function is ignored, and the emitter is still returned for
            // chaining.
            val cb = args.getOrNull(1) as? BaseFunction ?: return@fn em
            // Duplicates are allowed: registering the same function twice makes it run twice per
            // emit.
            listeners.getOrPut(ev) { mutableListOf() }.add(cb)
            em
        })
        // addListener is the same function object as on, not a copy.
        em.put("addListener", em, em.get("on", em))
        em.put("once", em, fn { args ->
            val ev = Context.toString(args.getOrNull(0))
            val cb = args.getOrNull(1) as? BaseFunction ?: return@fn em
            val once = object : BaseFunction() {
                override fun call(cx2: Context, s: Scriptable, t: Scriptable, a: Array<out Any?>): Any? {
                    // The wrapper removes itself before calling the callback, so an emit of the
                    // same event from inside cb does not run it again.
                    listeners[ev]?.remove(this)
                    return cb.call(cx2, s, t, a)
                }
            }
            listeners.getOrPut(ev) { mutableListOf() }.add(once)
            em
        })
        em.put("emit", em, fn { args ->
            val ev = Context.toString(args.getOrNull(0))
            val rest = args.drop(1).toTypedArray()
            // Returns false when the event has no listeners, whether never registered or all
            // removed.
            val list = listeners[ev]?.takeIf { it.isNotEmpty() } ?: return@fn false
            // Iterating a copy lets once-wrappers remove themselves mid-loop; listeners added
            // during an emit run only from the next emit on.
            val cbs = list.toList() // snapshot
            // The callbacks run in a newly entered Context that is always exited; each gets the
            // emitter as both scope and this, and an exception from one stops the rest and
            // propagates.
            val c2 = Context.enter()
            try {
                cbs.forEach { it.call(c2, em, em, rest) }
            } finally { Context.exit() }
            true
        })
        em.put("removeListener", em, fn { args ->
            val ev = Context.toString(args.getOrNull(0))
            val cb = args.getOrNull(1) as? BaseFunction
            // MutableList.remove drops only the first equal entry, so one of two duplicate
            // registrations stays; without a function argument nothing changes.
            listeners[ev]?.let { if (cb != null) it.remove(cb) }
            em
        })
        em.put("off", em, em.get("removeListener", em))
        em.put("removeAllListeners", em, fn { args ->
            val ev = args.getOrNull(0)?.let { Context.toString(it) }
            // With no event name, or an empty one, every event's list is dropped.
            if (ev.isNullOrEmpty()) listeners.clear() else listeners.remove(ev)
            em
        })
        em.put("listeners", em, fn { args ->
            val ev = Context.toString(args.getOrNull(0))
            // A new array is built from the current list, so changing it in JS does not alter the
            // registrations.
            cx.newArray(em, listeners[ev]?.toTypedArray<Any?>() ?: emptyArray<Any?>())
        })

        return em
    }

    // ============ process ============
    private fun buildProcess(cx: Context, m: NativeObject) {
        // env：暴露系统环境变量
        val env = cx.newObject(m)
        // Each environment variable becomes a string property of a plain object; writes from JS
        // stay in that object.
        System.getenv().forEach { (k, v) -> env.put(k, env, v) }
        m.put("env", m, env)

        m.put("pid", m, android.os.Process.myPid().toDouble())
        m.put("platform", m, "android")
        // Only the first supported ABI is checked: a name containing '64' maps to 'arm64',
        // anything else, or an empty list, to 'arm'.
        m.put("arch", m, Build.SUPPORTED_ABIS.firstOrNull()?.let {
            if (it.contains("64")) "arm64" else "arm"
        } ?: "arm")
        m.put("version", m, "v18.0.0")
        val versions = cx.newObject(m)
        versions.put("node", versions, "18.0.0")
        m.put("versions", m, versions)

        m.put("nextTick", m, fn { args ->
            val cb = args.getOrNull(0) as? BaseFunction ?: return@fn null
            try {
                // The callback runs at once, before nextTick returns, with process as both scope
                // and this; any Throwable is logged and not rethrown.
                val c2 = Context.enter()
                try { cb.call(c2, m, m, emptyArray()) } finally { Context.exit() }
            } catch (t: Throwable) {
                Log.e("Node.process", "nextTick error: ${t.message}")
            }
            null
        })
        // 不暴露 exit / kill / cwd 等会干扰沙箱的 API。
        m.put("hrtime", m, fn { _ ->
            val t = System.nanoTime()
            // Gives whole seconds plus the remainder in nanoseconds: t = 5_123_456_789 gives [5,
            // 123456789].
            cx.newArray(m, arrayOf<Any?>(
                (t / 1_000_000_000).toDouble(),
                (t % 1_000_000_000).toDouble(),
            ))
        })
    }

    // ============ buffer ============
    //
    // Buffer 用 NativeArray 表示，元素是 0..255 的字节值（double）；`Buffer.from` 支持 string 和 Array。

    private fun utf8Bytes(s: String): IntArray {
        // 按 UTF-8 编码，字节转成 0..255 的无符号值
        return s.toByteArray(Charsets.UTF_8).map { it.toInt() and 0xFF }.toIntArray()
    }

    private fun buildBuffer(cx: Context, scope: Scriptable, m: NativeObject) {
        // A string is encoded to UTF-8, so 'é' gives [195, 169]; array elements are masked to one
        // byte, so 256 gives 0 and -1 gives 255; any other type gives an empty array.
        m.put("from", m, fn { args ->
            val v = args.getOrNull(0) ?: return@fn cx.newArray(m, emptyArray<Any?>())
            when (v) {
                is String -> cx.newArray(m, utf8Bytes(v).map { it.toDouble() }.toTypedArray<Any?>())
                is NativeArray -> {
                    val bytes = IntArray(v.size) { Context.toNumber(v.get(it, v)).toInt() and 0xFF }
                    cx.newArray(m, bytes.map { it.toDouble() }.toTypedArray<Any?>())
                }
                else -> cx.newArray(m, emptyArray<Any?>())
            }
        })
        m.put("alloc", m, fn { args ->
            val n = Context.toNumber(args.getOrNull(0)).toInt().coerceAtLeast(0)
            val fill = if (args.size > 1) Context.toNumber(args[1]).toInt() and 0xFF else 0
            cx.newArray(m, List(n) { fill.toDouble() }.toTypedArray<Any?>())
        })
        m.put("allocUnsafe", m, m.get("alloc", m))  // 等价别名
        m.put("concat", m, fn { args ->
            val list = args.getOrNull(0) as? NativeArray ?: return@fn cx.newArray(m, emptyArray<Any?>())
            val all = mutableListOf<Int>()
            for (i in 0 until list.size) {
                val item = list.get(i, list)
                // Only elements that are NativeArrays are flattened; other entries are skipped,
                // and every byte is masked again.
                if (item is NativeArray) for (j in 0 until item.size) all.add(Context.toNumber(item.get(j, item)).toInt() and 0xFF)
            }
            cx.newArray(m, all.map { it.toDouble() }.toTypedArray<Any?>())
        })
        // Any NativeArray counts, including plain JS arrays not made by this module.
        m.put("isBuffer", m, fn { a -> a.getOrNull(0) is NativeArray })

        // `Buffer(...)` / `new Buffer(...)`：字符串按 UTF-8 转字节，其它值当作长度分配全零数组。
        m.put("Buffer", m, object : BaseFunction() {
            override fun call(cx2: Context, s: Scriptable, t: Scriptable, a: Array<out Any?>): Any? {
                val v = a.getOrNull(0) ?: return cx2.newArray(m, emptyArray<Any?>())
                val bytes = if (v is String) utf8Bytes(v) else IntArray(Context.toNumber(v).toInt())
                return cx2.newArray(m, bytes.map { it.toDouble() }.toTypedArray<Any?>())
            }
            override fun construct(cx2: Context, scope: Scriptable, args: Array<out Any?>): Scriptable? {
                // The cast holds because call always returns an array made by newArray; scope is
                // also passed as this.
                return call(cx2, scope, scope, args) as Scriptable
            }
        })
        m.put("__decorate", m, fn { args ->
            // 给 NativeArray 附加 toString（字节按 UTF-8 解码成字符串）和 toJSON（复制成普通数组）
            val arr = args.getOrNull(0)
            if (arr is NativeArray) {
                arr.put("toString", arr, fn { _ ->
                    val bytes = ByteArray(arr.size) { Context.toNumber(arr.get(it, arr)).toInt().toByte() }
                    String(bytes, Charsets.UTF_8)
                })
                arr.put("toJSON", arr, fn { _ ->
                    cx.newArray(m, (0 until arr.size).map { Context.toNumber(arr.get(it, arr)).toInt().toDouble() }.toTypedArray<Any?>())
                })
            }
            // The argument is returned as given, so a non-array passes through unchanged.
            arr
        })
    }
}
