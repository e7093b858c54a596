package com.pelsavio.entsecurity.common.scanner

import com.pelsavio.entsecurity.Services
import android.os.Looper
import app.model.EngineManager
import com.pelsavio.tmmssuite.scan.internal.marssdk.PatternFolderConst
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app start's engine start (XdrApp → ScanInitializer.initialize → Scan.initialize →
 * EngineManager.startEngine): a damaged pattern fails the first start, and the one retry clears
 * the pattern folder and starts the engine. The engine is process-wide, so this class runs in a
 * sandbox of its own (its own instrumented package set).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.model"])
class EngineStartTest {

    @After
    fun tearDown() {
        EngineManager.engine?.stop()
    }

    @Test
    fun aStartFailedOnADamagedPatternIsRetriedOnACleanFolder() {
        // the app start's own engine start, in the background, is over before this one
        Services.await("the app start's engine") { EngineManager.engine?.isStarted() == true }
        // a fresh process: no engine yet, as XdrApp finds it
        synchronized(EngineManager) {
            EngineManager.engine?.stop()
            EngineManager.engine = null
            EngineManager.config = null
            EngineManager.started = false
        }
        val folder = File(PatternFolderConst.patternFolder).apply { mkdirs() }
        val damaged = File(folder, "msdkaos-damaged.ptn").apply { writeText("not a pattern") }

        ScanInitializer.initialize(RuntimeEnvironment.getApplication())

        val deadline = System.currentTimeMillis() + 20_000
        while (EngineManager.engine?.isStarted() != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("the engine runs after the retry", EngineManager.engine?.isStarted() == true)
        assertFalse("the retry cleared the damaged pattern", damaged.exists())
    }
}
