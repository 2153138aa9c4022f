/*
 * Reads the script file named by the script property, saves a pairing when a token is given, runs
 * the script through Host.run and prints the whole log to standard output.
 */
package com.torsavik.service

import com.torsavik.service.util.Log
import com.torsavik.service.util.Prefs
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: runs the app under Robolectric with the script file in -Dscript, as the
 * README shows. -Ddevice and -Dtoken pair the app; -Dtorsavik.api names the platform server.
 * Surefire runs it only when asked with -Dtest=RunScript.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunScript {
    @Test
    fun run() {
        // Fails at once with this message when -Dscript is not given.
        val script = File(requireNotNull(System.getProperty("script")) { "give the script file with -Dscript=FILE" })
        val token = System.getProperty("token").orEmpty()
        // Without a token nothing is saved; with one, the refresh token is saved as "" and the
        // device id defaults to "device-1".
        if (token.isNotEmpty()) Prefs.savePair(Host.app(), System.getProperty("device", "device-1"), token, "")
        Host.run(script.readText())
        // Printed after the run, so the output holds at most the latest 500 lines that Log keeps.
        Log.snapshot().forEach { println(it) }
    }
}
