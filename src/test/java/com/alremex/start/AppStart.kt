/*
 * Launches the splash activity on a fresh Device, saves its first screen as "start", then replays
 * the steps file named by the start.steps system property.
 */
package com.alremex.start

import com.alremex.parallel.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start: `./start [steps-file]` runs this under Robolectric with the stand-ins up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val device = Device().launch(SplashActivity::class.java)
        device.screen("start")
        // A missing or blank property replays nothing. Each line of the file becomes one
        // Device.step, which skips blank and "#" lines and throws on an unknown command.
        System.getProperty("start.steps")?.takeIf { it.isNotBlank() }?.let { File(it).forEachLine { line -> device.step(line) } }
    }
}
