/*
 * Shows the shared log in a scrolling text view and asks for screen-capture consent when created.
 * When the consent answer comes back, it runs the intent's script on a new thread. Lines logged
 * earlier are copied in once; later lines arrive through Log.uiSink until onDestroy clears it.
 */
package com.torsavik.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import com.torsavik.service.script.ScriptEngine
import com.torsavik.service.util.Log
import com.torsavik.service.vision.ScreenCapture

/**
 * 启动页：显示日志，申请截屏授权，授权结果返回后在工作线程执行 intent 里的 "script"。
 */
class MainActivity : Activity() {

    private lateinit var logView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.ctx = applicationContext
        logView = TextView(this)
        setContentView(ScrollView(this).apply { addView(logView) })
        // Replays the lines logged before the view existed; new lines then come through uiSink,
        // which posts each append to the UI thread because scripts log from their own thread.
        Log.snapshot().forEach { logView.append(it + "\n") }
        Log.uiSink = { line -> runOnUiThread { logView.append(line + "\n") } }
        ScreenCapture.requestPermission(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != ScreenCapture.REQUEST_CODE) return
        ScreenCapture.onActivityResult(this, resultCode, data)
        // The script runs whether consent was granted or refused; only a missing extra stops it,
        // which the denied-consent test in MainActivityTest depends on.
        val script = intent.getStringExtra(EXTRA_SCRIPT) ?: return
        // ScriptEngine.run blocks until the script ends, so running it here keeps the UI thread
        // free to show the log and the script's windows.
        Thread({ ScriptEngine.run(applicationContext, script) }, "script").start()
    }

    override fun onDestroy() {
        // Dropped so later log lines no longer reach this activity's view.
        Log.uiSink = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SCRIPT = "script"
    }
}
