package com.solvevex.phonebuddy

import android.app.NotificationManager
import android.net.nsd.NsdManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppHarness() {
    // J2: a reported service becomes the saved address, and without a token the code is asked for.
    @Test fun discoveryFindsTheComputerAndAsksForTheCode() {
        launch()
        answerDiscovery()
        click("设置")
        waitFor("找到电脑：$address，还差一步")
        assertEquals(address, prefs.getString("url", ""))
    }

    @Test fun failedDiscoveryShowsItsMessage() {
        launch()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        nsd.getDiscoveryListeners(MdnsFinder.SERVICE_TYPE)!!.last().onStartDiscoveryFailed(MdnsFinder.SERVICE_TYPE, 3)
        click("设置")
        waitFor("无法开始搜索（错误码 3，可手动填地址）（也可以手动填地址）")
    }

    // J2: a known device that loses its connection looks for the computer again, once.
    @Test fun knownDeviceLooksAgainAfterLosingTheConnection() {
        connected()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        assertTrue(nsd.getDiscoveryListeners(MdnsFinder.SERVICE_TYPE).isNullOrEmpty())
        click("设置")
        click("断开")
        waitUntil { !nsd.getDiscoveryListeners(MdnsFinder.SERVICE_TYPE).isNullOrEmpty() }
    }

    // J3: digits only, at most six; a short code gives the hint; a wrong one the bridge's error.
    @Test fun pairingTakesSixDigitsAndConnectsWithTheRightCode() {
        launch()
        answerDiscovery()
        click("设置")
        type("6 位配对码", "24a68")
        compose.onNode(androidx.compose.ui.test.hasText("2468")).assertExists()
        click("配对")
        waitFor("配对码是电脑上的 6 位数字")
        type("6 位配对码", "111111")
        click("配对")
        waitFor("配对码不对")
        type("6 位配对码", bridge.code)
        click("配对")
        waitFor("电脑：已连接")
        assertTrue(prefs.getString("deviceToken", "")!!.isNotBlank())
    }

    // J4: the hello is logged, 断开 closes the socket; an unpaired token gets the friendly reason.
    @Test fun connectLogsHelloAndDisconnects() {
        connected()
        waitFor("桥接服务握手成功")
        // J21: the log shows newest first; the hello comes after the socket opened.
        val tops = listOf("桥接服务握手成功", "已连接桥接服务").map { nodes(it).fetchSemanticsNodes()[0].positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        click("设置")
        click("断开")
        // The button shows 未连接 at once.
        waitUntil { nodes("电脑：已连接").fetchSemanticsNodes().isEmpty() }
        assertEquals(false, BuddyBus.connected)
    }

    @Test fun unpairedTokenGetsTheFriendlyReason() {
        prefs.edit().putString("deviceToken", "not-paired").commit()
        launch()
        answerDiscovery()
        waitFor("这台手机还没配对")
        assertEquals(401, BuddyBus.lastFailureCode)
    }

    // J5: the computer's confirmation, answered, goes back with its id.
    @Test fun confirmationIsAnsweredBackToTheComputer() {
        connected()
        bridge.push("confirm", "id" to "c1", "text" to "删除 build 目录", "why" to "会删文件")
        waitFor("原因：会删文件")
        click("拒绝")
        waitUntil { sent("confirm").isNotEmpty() }
        assertEquals("c1", sent("confirm")[0].getString("id"))
        assertEquals(false, sent("confirm")[0].getBoolean("ok"))
        assertTrue(nodes("删除 build 目录").fetchSemanticsNodes().isEmpty())
    }

    // J6: notify is posted and spoken, and with ask the phone listens next; speak and asr.
    @Test fun computerMessagesAreNotifiedSpokenAndLogged() {
        recognizerAvailable()
        connected()
        ttsReady()
        bridge.push("notify", "title" to "构建完成", "summary" to "测试全过了", "ask" to true)
        waitFor("构建完成。测试全过了。需要下一步操作吗？")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("测试全过了", nm.allNotifications.last().extras.getString("android.text"))
        assertEquals("构建完成。测试全过了。需要下一步操作吗？", spoken())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        waitFor("正在听…")
        bridge.push("speak", "text" to "好的，开始部署")
        waitFor("好的，开始部署")
        bridge.push("asr", "text" to "打开日志")
        waitFor("电脑识别: 打开日志")
    }
}
