/*
 * Builds one overlay window from a JSON spec and passes each button click to a single handler,
 * with the button's id. show, update and close set visible at once and post the view work to the
 * main looper. The work therefore runs in call order, and only the main thread touches root. There
 * is at most one window, because show removes the previous one first.
 */
package com.torsavik.service.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 脚本的悬浮窗：spec.children 竖向排列，Text → TextView，Button → Button。
 * 可从任意线程调用；窗口操作按调用顺序在主线程执行。
 */
object UiWindow {

    /**
     * All view work goes through this handler, so it runs on the main thread in posting order.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by init; while it is null, removeWindow uses the layout's own context.
     */
    private var appContext: Context? = null
    private var root: LinearLayout? = null
    /**
     * Read at click time, so a handler set after show still receives later clicks.
     */
    @Volatile private var onClick: ((String) -> Unit)? = null

    /** Whether the window is shown, from the call of show until the call of close. */
    @Volatile var visible = false
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun setOnClick(handler: ((String) -> Unit)?) {
        onClick = handler
    }

    fun show(context: Context, spec: JSONObject) {
        // Set before the post, so visible already reads true while the window is still waiting to
        // be added.
        visible = true
        main.post {
            // Replaces any earlier window instead of adding a second one.
            removeWindow()
            val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val children = spec.optJSONArray("children") ?: JSONArray()
            for (i in 0 until children.length()) {
                // Entries that are not objects, and tags other than Text and Button, are skipped;
                // a missing or empty children list gives an empty window.
                val child = children.optJSONObject(i) ?: continue
                val props = child.optJSONObject("props") ?: JSONObject()
                val view = when (child.optString("tag")) {
                    "Text" -> TextView(context)
                    "Button" -> Button(context).apply {
                        // Each listener captures its own props, so a click passes that button's
                        // id, or "" when the button has none.
                        setOnClickListener { onClick?.invoke(props.optString("id")) }
                    }
                    else -> continue
                }
                applyProps(view, props)
                layout.addView(view)
            }
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
            )
            // On a device, a TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps
            // permission.
            windowManager(context).addView(layout, params)
            root = layout
        }
    }

    /** Applies [props] to the child whose id is [id]. */
    fun update(id: String, props: JSONObject) {
        // Finds the view by the tag applyProps set from its id; if there is no window or no such
        // id, nothing changes.
        main.post { root?.findViewWithTag<TextView>(id)?.let { applyProps(it, props) } }
    }

    fun close() {
        // Cleared before the removal runs, in the same way show sets it before adding.
        visible = false
        main.post { removeWindow() }
    }

    private fun removeWindow() {
        // root is cleared before removal, so a second close finds nothing to remove.
        val r = root ?: return
        root = null
        windowManager(appContext ?: r.context).removeView(r)
    }

    private fun windowManager(c: Context) = c.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private fun applyProps(view: TextView, props: JSONObject) {
        // The id becomes the view tag, which is how update finds this view later.
        if (props.has("id")) view.tag = props.optString("id")
        if (props.has("text")) view.text = props.optString("text")
        val style = props.optJSONObject("style") ?: return
        // parseColor takes "#RRGGBB", "#AARRGGBB" or a named colour; for example, "#FF0000" gives
        // Color.RED, as UiWindowTest checks.
        if (style.has("color")) view.setTextColor(Color.parseColor(style.optString("color")))
        if (style.has("fontSize")) {
            // The size is in sp; UiWindowTest expects fontSize 20 to read back as a textSize of 20
            // under Robolectric's default display.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.optDouble("fontSize").toFloat())
        }
    }
}
