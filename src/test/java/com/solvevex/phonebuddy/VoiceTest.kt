package com.solvevex.phonebuddy

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceTest : AppHarness() {
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // J7: blank asks again, a refusal sends nothing, other text goes to the computer.
    @Test fun voiceCommandGoesToTheComputer() {
        recognizerAvailable()
        connected()
        click("按一下说话")
        recognize("")
        waitFor("没听清，再说一次")
        click("按一下说话")
        recognize("不用了。")
        waitFor("好，那就到这儿")
        click("按一下说话")
        recognize("跑一下测试")
        waitFor("已收到：跑一下测试")
        waitUntil { sent("command").isNotEmpty() }
        assertEquals(listOf("跑一下测试"), sent("command").map { it.getString("text") })
    }

    @Test fun withoutARecognizerTheErrorIsShown() {
        launch()
        click("按一下说话")
        waitFor("本机没有语音识别服务")
        assertEquals("本机没有语音识别服务，可改用电脑识别或手动输入", ShadowToast.getTextOfLatestToast())
    }

    // J8: typed text goes out as a command and the field clears; a blank one sends nothing.
    @Test fun typedCommandGoesToTheComputer() {
        connected()
        click("发送")
        type("手动输入", "看一下日志")
        click("发送")
        waitUntil { sent("command").isNotEmpty() }
        assertEquals(listOf("看一下日志"), sent("command").map { it.getString("text") })
        assertTrue(nodes("看一下日志", substring = false).fetchSemanticsNodes().none { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.EditableText) })
    }

    // J9: 开始待命 starts the service; on the phone's recognizer a wake word with words after it,
    // and a wake word alone followed by the command, reach the computer; 关闭待命 stops it.
    @Test fun standbyOnThePhoneHandsOnWhatFollowsTheWakeWord() {
        recognizerAvailable()
        connected()
        click("开始待命")
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(WakeService::class.java).create()
        assertTrue(WakeService.isRunning())
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        compose.mainClock.advanceTimeBy(2_000)
        waitFor("待命中，说「小妖听令」叫醒小妖")
        recognize("小妖听令，打开浏览器")
        idle(400)
        recognize("小妖听令")
        idle(400)
        recognize("查一下构建")
        waitUntil { sent("command").size == 2 }
        assertEquals(listOf("打开浏览器", "查一下构建"), sent("command").map { it.getString("text") })
        click("关闭待命")
        assertEquals(WakeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(WakeService.isRunning())
        assertEquals("", BuddyBus.voiceStatus)
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    // J9 with 用电脑识别: recordings go to the computer until it hears the wake, then the command.
    @Test fun standbyOnTheComputerSendsTheNextRecordingAsTheCommand() {
        var frame = 0
        // Half a second of voice, then a second of quiet, over and over.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                val loud = frame++ % 48 < 16
                for (i in 0 until size) data[offset + i] = if (loud) (8000 * sin(i * 0.3)).toInt().toShort() else 0
                return size
            }
        })
        prefs.edit().putBoolean("usePcV2", true).commit()
        connected()
        val service = Robolectric.buildService(WakeService::class.java).create()
        waitUntil(20_000) { idle(300); sent("command").isNotEmpty() }
        assertTrue(sent("command")[0].getString("text").startsWith("记一下：听到"))
        service.destroy()
        ShadowAudioRecord.clearSource()
    }

    // J20: the speaker test speaks its line, or says why it can't.
    @Test fun speakerTestSpeaksOrSaysWhy() {
        launch()
        click("设置")
        click("试播")
        click("小妖")
        waitFor("播报不可用：未初始化")
        ttsReady()
        click("设置")
        click("试播")
        click("小妖")
        waitFor("试播：小妖在，听得见吗")
        assertEquals("小妖在，听得见吗", spoken())
    }
}
