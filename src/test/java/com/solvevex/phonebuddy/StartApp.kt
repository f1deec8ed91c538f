package com.solvevex.phonebuddy

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): the stand-ins, then MainActivity under Robolectric. It prints what
 * the screen shows and writes target/screen.png. -Dpaired=true starts with a saved address and token.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppHarness() {
    override val bridgePort = 7717

    @Test fun start() {
        val paired = System.getProperty("paired") == "true"
        launch(paired)
        // With or without a saved address, the app looks for the computer on the network first.
        answerDiscovery()
        if (paired) {
            waitFor("电脑：已连接")
        } else {
            click("设置")
            waitFor("找到电脑")
        }
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        writePng(File("target/screen.png"))
        println("screen written to target/screen.png")
    }
}
