/*
 * Sends each info or error message to logcat under a prefixed tag and into an in-memory buffer,
 * then to every registered listener and the optional UI sink; on the main thread, with a context
 * set, it also shows a toast.
 */
package com.torsavik.service.util

import android.content.Context
import android.widget.Toast

import java.util.concurrent.CopyOnWriteArrayList

object Log {
    private val buffer = CopyOnWriteArrayList<String>()
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    @Volatile var uiSink: ((String) -> Unit)? = null
    var ctx: Context? = null

    fun addListener(l: (String) -> Unit) { listeners += l }

    fun i(tag: String, msg: String) {
        android.util.Log.i("cxz/$tag", msg)
        push(msg)
    }

    fun e(tag: String, msg: String) {
        android.util.Log.e("cxz/$tag", msg)
        push("[ERR] $msg")
    }

    private fun push(line: String) {
        buffer += line
        // Keeps at most 500 lines by dropping the oldest after each add.
        if (buffer.size > 500) buffer.removeAt(0)
        listeners.forEach { it(line) }
        // Toast 只在主线程弹出
        val main = android.os.Looper.getMainLooper() == android.os.Looper.myLooper()
        if (main) {
            uiSink?.invoke(line)
            ctx?.let { Toast.makeText(it, line, Toast.LENGTH_SHORT).show() }
        } else {
            uiSink?.invoke(line)
        }
    }

    fun snapshot(): List<String> = buffer.toList()
}
