package com.solvevex.phonebuddy

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Bridge
import stubs.UpdateSite

/** Starts the stand-ins, then MainActivity as a user starts it, and reads what its screen shows. */
abstract class AppHarness {
    companion object {
        // UpdateApi reads its address once, so one update site serves every test of the run.
        val site: UpdateSite by lazy {
            UpdateSite().start(0).also { System.setProperty("phonebuddy.update.base", it.base) }
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    open val bridgePort = 0
    lateinit var bridge: Bridge
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("phonebuddy", Context.MODE_PRIVATE)
    val address get() = "127.0.0.1:${bridge.port}"

    @Before fun startStandIns() {
        site.versionCode = 38
        site.versionName = "0.16.0"
        site.online = true
        bridge = Bridge(code = "246810").start(bridgePort)
        // BuddyBus is a process-wide object: a new test starts it as a new process would.
        for ((field, value) in listOf("baseUrl" to "", "tts" to null, "ttsReady" to false, "ttsStatus" to "未初始化", "state" to BotState.IDLE)) {
            BuddyBus::class.java.getDeclaredField(field).apply { isAccessible = true }.set(BuddyBus, value)
        }
        BuddyBus.voiceStatus = ""
    }

    @After fun stopAll() {
        scenario?.close()
        BuddyBus.disconnect()
        bridge.stop()
    }

    fun pairToken(): String = OkHttpClient().newCall(
        Request.Builder().url("http://$address/pair")
            .post("""{"code":"${bridge.code}","name":"test"}""".toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JSONObject(it.body!!.string()).getString("deviceToken") }

    /** Launches MainActivity; paired saves the bridge's address and a device token first. */
    fun launch(paired: Boolean = false): ActivityScenario<MainActivity> {
        if (paired) prefs.edit().putString("url", address).putString("deviceToken", pairToken()).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }
    }

    /** Launches paired, answers the discovery, and waits for the connection and the current task. */
    fun connected() {
        launch(paired = true)
        answerDiscovery()
        waitFor("电脑：已连接")
        // The current task loads above the buttons; once it shows, they stay where they are.
        waitFor("报名表单接口")
    }

    fun activity(): MainActivity { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }

    /** Answers the app's discovery of _xiaoyao._tcp as the network would, with the bridge's address. */
    fun answerDiscovery() {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply { serviceName = "xiaoyao"; serviceType = "_xiaoyao._tcp." }
        nsd.getDiscoveryListeners(MdnsFinder.SERVICE_TYPE)!!.last().onServiceFound(found)
        nsd.getResolveListeners(found)!!.last().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "xiaoyao"; serviceType = "_xiaoyao._tcp."
            host = InetAddress.getByName("127.0.0.1"); port = bridge.port
        })
        compose.waitForIdle()
    }

    fun nodes(text: String, substring: Boolean = true): SemanticsNodeInteractionCollection =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)

    fun waitFor(text: String, timeoutMs: Long = 8000) =
        compose.waitUntil(timeoutMs) { nodes(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(timeoutMs: Long = 8000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    fun click(text: String, last: Boolean = false) {
        val all = compose.onAllNodes(hasText(text, substring = false))
        val node = if (last) all.onLast() else all[0]
        try { node.performScrollTo() } catch (_: AssertionError) {}
        node.performClick()
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** The phone has a speech recognition service, as most phones do. */
    fun recognizerAvailable() {
        val service = ComponentName("com.example.asr", "com.example.asr.Service")
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
    }

    fun recognize(text: String) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        compose.waitForIdle()
    }

    /** The phone's speech engine comes up with Chinese installed. */
    fun ttsReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun spoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /** What the phone sent the bridge over the WebSocket, of one type. */
    fun sent(type: String) = bridge.received.filter { it.optString("type") == type }

    /** Draws the activity and every shown dialog into one PNG. */
    fun writePng(file: File) {
        scenario!!.onActivity { a ->
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            root.draw(canvas)
            for (d in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
                val v = d.window!!.decorView
                canvas.save()
                canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
            file.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
