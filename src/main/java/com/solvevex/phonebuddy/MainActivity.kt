/*
 * Hosts the phone-side Compose screen that talks to a paired computer through BuddyBus and keeps a
 * few things locally in SharedPreferences. On start the activity initialises BuddyBus, and the UI
 * subscribes to its log, status, state, result, confirm and ask events, removing those
 * subscriptions when the composition is disposed. Network work for the board, tasks, updates,
 * discovery and pairing runs on background threads or in other modules' callbacks. Every resulting
 * Compose state write is wrapped in runOnUiThread. Voice input uses one shared platform
 * SpeechRecognizer, and the connection status text decides which screens and auto-loads become
 * active.
 */
package com.solvevex.phonebuddy

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Colors are 0xAARRGGBB, and the leading FF makes each fully opaque.
 */
private val BrandGreen = Color(0xFF2E7D32)
private val BrandGreenDark = Color(0xFF1B5E20)
private val BrandGreenContainer = Color(0xFFC8E6C9)

/**
 * The composable reads prefs, isRefusal, startListening, loadWorklog and todayPrefix, so these
 * helpers are members rather than top-level functions. The lifecycle overrides keep
 * BuddyBus.uiVisible true only between onResume and onPause.
 */
class MainActivity : ComponentActivity() {

    // 手机本地也能听你说话（不经过电脑）
    private val oneShotRecognizer: SpeechRecognizer by lazy {
        // Created on first use and shared by every startListening call. Each call replaces its
        // listener, so only the most recent caller's callbacks receive results.
        SpeechRecognizer.createSpeechRecognizer(this)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BuddyBus is initialised before setContent because the first composition already reads
        // BuddyBus.connected and BuddyBus.state for its initial values.
        BuddyBus.init(this)
        setContent { PhoneBuddyUi() }
    }

    // ── 偏好存取 ──────────────────────────────────────────────
    internal val prefs get() = getSharedPreferences("phonebuddy", Context.MODE_PRIVATE)

    /** 判定用户是不是在说"不用了"之类的拒绝 */
    private fun isRefusal(text: String): Boolean {
        // Trailing Chinese and ASCII punctuation and spaces are stripped first, so "不用了。" and
        // "不用了!" both match the bare phrase "不用了".
        val t = text.trim().trimEnd('。', '！', '!', '，', ',', '、', ' ')
        val shortPhrases = listOf(
            "不用", "不用了", "不需要", "没了", "没有了", "算了",
            "没事", "先这样", "就这样", "暂时不用", "不必", "先不用"
        )
        // An exact match against the list is the fast path. Leading punctuation and inner spaces
        // are not stripped, so " 不用" with a leading space only matches after trim().
        if (t in shortPhrases) return true
        // 短句以这些词开头也算（"不用了不用了"）
        if (t.length <= 6 && shortPhrases.any { t.startsWith(it) }) return true
        return false
    }

    /** 工作日志（本地存） */
    private fun loadWorklog(): List<String> {
        // The worklog is stored as one JSON array string under "worklog", with the newest entry
        // first; a missing key parses as an empty array.
        val arr = JSONArray(prefs.getString("worklog", "[]"))
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /**
     * Prepends the new entry and keeps at most 99 older ones, so the stored log never exceeds 100
     * items. For example, with 150 stored entries, keep = 99 and entries 99 to 149 are dropped
     * along with their oldest text.
     */
    private fun saveWorklog(entry: String) {
        val old = JSONArray(prefs.getString("worklog", "[]"))
        val next = JSONArray()
        next.put(entry)
        // minOf also covers an empty log: keep is 0, and only the new entry is written.
        val keep = minOf(old.length(), 99)
        for (i in 0 until keep) next.put(old.getString(i))
        // apply() writes asynchronously. A loadWorklog called immediately after still sees the new
        // value through the in-memory SharedPreferences copy.
        prefs.edit().putString("worklog", next.toString()).apply()
    }

    // ── 语音识别（本机） ──────────────────────────────────────
    /** 用本机语音识别听一句话 */
    private fun startListening(
        onPartial: (String) -> Unit,
        onResult: (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Without a recognition service, createSpeechRecognizer-based listening cannot work. The
        // caller gets an error through onError instead of a silent no-op, which resets its
        // listening flag.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            onError("本机没有语音识别服务，可改用电脑识别或手动输入")
            return
        }
        // The recognizer is asked for free-form Mandarin (zh-CN) with partial results enabled, so
        // onPartialResults fires with interim text before the final onResults.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        val recognizer = oneShotRecognizer
        // Setting the listener on every call rebinds the shared recognizer to the callbacks of
        // this particular request.
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p0: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(p0: Float) = Unit
            override fun onBufferReceived(p0: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            // The platform error code is passed through as a raw integer inside the message text.
            // The caller shows it in the log and in a Toast.
            override fun onError(error: Int) = onError.invoke("语音识别出错：$error")
            override fun onResults(results: Bundle?) {
                // Only the top-ranked hypothesis is used. A missing bundle or an empty list yields
                // "", which voiceCommand treats as "didn't catch that".
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: ""
                onResult(text)
            }
            override fun onPartialResults(partialResults: Bundle?) {
                val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: ""
                onPartial(t)
            }
            override fun onEvent(p0: Int, p1: Bundle?) = Unit
        })
        recognizer.startListening(intent)
    }

    private fun todayPrefix(): String {
        // Produces the month-day prefix, such as "03-07", against which worklog entries are
        // matched. Only entries whose text begins with this exact form count as today's.
        val sdf = SimpleDateFormat("MM-dd", Locale.CHINA)
        return sdf.format(Date())
    }

    override fun onDestroy() {
        // Any exception from destroy is swallowed so that super.onDestroy() always runs.
        try { oneShotRecognizer.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // BuddyBus.uiVisible is a shared flag that is true only while the activity is in the
        // resumed state.
        BuddyBus.uiVisible = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause(), so it is already false during the rest of
        // the pause sequence.
        BuddyBus.uiVisible = false
        super.onPause()
    }

    @Composable
    private fun PhoneBuddyUi() {
        val context = LocalContext.current
        val p = prefs

        // ── 连接与设置
        val urlDelegate = remember { mutableStateOf(p.getString("url", "") ?: "") }
        var url by urlDelegate
        val deviceTokenDelegate = remember { mutableStateOf(p.getString("deviceToken", "") ?: "") }
        var deviceToken by deviceTokenDelegate
        val pairCodeDelegate = remember { mutableStateOf("") }
        // The default wake words apply only when the key is absent. A stored empty string stays
        // empty.
        var wakeWords by remember { mutableStateOf(p.getString("wakeWords", "小妖听令") ?: "") }
        var usePcV2 by remember { mutableStateOf(p.getBoolean("usePcV2", false)) }
        // This is the initial value only. From then on, status is driven by BuddyBus status events
        // through the subscription below.
        val statusDelegate = remember { mutableStateOf(if (BuddyBus.connected) "已连接" else "未连接") }
        var status by statusDelegate
        var listening by remember { mutableStateOf(false) }
        val wakeOnDelegate = remember { mutableStateOf(WakeService.isRunning()) }
        var wakeOn by wakeOnDelegate
        var manualInput by remember { mutableStateOf("") }
        // The setup and pairing fields start open when no computer address has ever been saved.
        val showSetupDelegate = remember { mutableStateOf(p.getString("url", "").isNullOrBlank()) }
        var connectedTick by remember { mutableStateOf(0) }
        // Holds BuddyBus log lines with the newest first, because the subscription inserts at
        // index 0.
        val logs = remember { mutableStateListOf<String>() }
        var botState by remember { mutableStateOf(BuddyBus.getState()) }
        var lastResult by remember { mutableStateOf("") }

        // ── 本地项目
        val projects = remember { mutableStateListOf<LocalProject>().also { it.addAll(ProjectStore.load(context)) } }
        val editingOpenDelegate = remember { mutableStateOf(false) }
        var editingOpen by editingOpenDelegate
        val editingProjectDelegate = remember { mutableStateOf<LocalProject?>(null) }
        var editingProject by editingProjectDelegate

        // ── 效率看板
        var board by remember { mutableStateOf<BoardData?>(null) }
        var prompt by remember { mutableStateOf<PromptReport?>(null) }
        var boardLoading by remember { mutableStateOf(false) }
        var boardError by remember { mutableStateOf("") }
        var tab by remember { mutableStateOf(0) }

        // ── 更新
        val checkingUpdateDelegate = remember { mutableStateOf(false) }
        var checkingUpdate by checkingUpdateDelegate
        val updateMsgDelegate = remember { mutableStateOf("") }
        var updateMsg by updateMsgDelegate
        val updateInfoDelegate = remember { mutableStateOf<UpdateInfo?>(null) }
        var updateInfo by updateInfoDelegate
        val downloadingDelegate = remember { mutableStateOf(false) }
        var downloading by downloadingDelegate
        val downloadProgressDelegate = remember { mutableStateOf(0) }
        var downloadProgress by downloadProgressDelegate
        val downloadMsgDelegate = remember { mutableStateOf("") }
        var downloadMsg by downloadMsgDelegate

        // ── 任务看板查看器
        val tasksDelegate = remember { mutableStateOf(emptyList<TaskItem>()) }
        val spacesDelegate = remember { mutableStateOf(emptyList<SpaceItem>()) }
        val tasksLoadingDelegate = remember { mutableStateOf(false) }
        val tasksErrorDelegate = remember { mutableStateOf("") }
        val spaceFilterDelegate = remember { mutableStateOf<String?>(null) }
        val detailTitleDelegate = remember { mutableStateOf("") }
        // A null value means the task detail dialog is closed. A non-null list, even an empty one,
        // means it is open.
        val detailLinesDelegate = remember { mutableStateOf<List<ChatLine>?>(null) }
        var detailLines by detailLinesDelegate
        val detailErrorDelegate = remember { mutableStateOf("") }
        var detailError by detailErrorDelegate

        // ── 当前任务聊天查看器
        val chatTitleDelegate = remember { mutableStateOf("") }
        var chatTitle by chatTitleDelegate
        val chatLinesDelegate = remember { mutableStateOf(emptyList<ChatLine>()) }
        var chatLines by chatLinesDelegate
        val chatLoadingDelegate = remember { mutableStateOf(false) }
        var chatLoading by chatLoadingDelegate
        val showTasksDelegate = remember { mutableStateOf(false) }
        var showTasks by showTasksDelegate
        var coachText by remember { mutableStateOf("") }
        var coachStatus by remember { mutableStateOf("") }
        var showCoach by remember { mutableStateOf(false) }
        val wakeStatusDelegate = remember { mutableStateOf("") }
        var wakeStatus by wakeStatusDelegate

        // ── 找电脑与配对
        val discoveringDelegate = remember { mutableStateOf(false) }
        var reconnectTries by remember { mutableStateOf(0) }
        val pairingDelegate = remember { mutableStateOf(false) }
        var pairing by pairingDelegate
        val discoverStatusDelegate = remember { mutableStateOf("") }

        // A pending computer confirmation request as (id, text shown to the user, reason). Null
        // means no dialog is shown.
        val confirmDelegate = remember { mutableStateOf<Triple<String, String, String>?>(null) }
        var confirm by confirmDelegate
        var showInsight by remember { mutableStateOf(false) }
        var simpleMode by remember { mutableStateOf(false) }

        // ── 工作日志
        val quickTags = remember { listOf("完成了", "卡住了", "有风险", "开了会", "对齐了", "跟进一下") }
        var worklogDraft by remember { mutableStateOf("") }
        var worklogNote by remember { mutableStateOf("") }
        // The worklog is read once into state. Later additions to SharedPreferences only appear
        // here after a new composition of this screen.
        val worklog = remember { mutableStateListOf<String>().also { it.addAll(loadWorklog()) } }

        // 状态文字里带"已连接"就算连上了电脑
        val connected = status.contains("已连接")

        // ══ 效率看板逻辑 ══

        fun loadBoard() {
            // The boardLoading flag prevents overlapping fetches when the button is pressed
            // repeatedly.
            if (boardLoading) return
            // If BuddyBus has no base URL yet but an address was saved or typed, it connects first
            // so that BuddyBus.baseUrl can be used below.
            if (BuddyBus.baseUrl.isBlank() && url.isNotBlank()) {
                BuddyBus.connect(url, deviceToken)
            }
            // The URL and token are captured on the UI thread before the worker starts, so the
            // background thread never reads Compose state.
            val baseUrl = BuddyBus.baseUrl
            val token = deviceToken
            if (baseUrl.isBlank()) {
                boardError = "还没连接电脑：先在「设置」里填地址"
                return
            }
            boardLoading = true
            boardError = ""
            Thread {
                try {
                    // The board and the prompt report are fetched one after the other. If either
                    // throws, neither board nor prompt is replaced, and only the error text
                    // changes.
                    val data = BoardApi.fetchBoard(baseUrl, token)
                    val report = BoardApi.fetchPrompt(baseUrl, token)
                    runOnUiThread {
                        board = data
                        prompt = report
                        boardLoading = false
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        boardError = "取不到看板：" + e.message
                        boardLoading = false
                    }
                }
            }.start()
        }

        // ══ 任务 ══

        // The status shows "正在读…" until the reply arrives. It is then replaced by the reply's
        // error text, which may be blank.
        fun loadCoach() {
            coachStatus = "正在读…"
            TasksApi.coach(BuddyBus.baseUrl, deviceToken) { text, err ->
                runOnUiThread {
                    coachText = text
                    coachStatus = err
                }
            }
        }

        // ══ 闭环 / 语音 ══

        fun voiceCommand() {
            // The listening flag keeps a second recognition session from starting. It is cleared
            // in both the result path and the error path.
            if (listening) return
            listening = true
            // BuddyBus.state is set to LISTENING here and back to IDLE when the session ends.
            // State subscribers, including botState on this screen, see both changes.
            BuddyBus.setState(BotState.LISTENING)
            BuddyBus.log("正在听…")
            startListening(
                onPartial = { partial -> BuddyBus.log("识别中: $partial") },
                onResult = { text ->
                    listening = false
                    BuddyBus.setState(BotState.IDLE)
                    if (text.isBlank()) {
                        BuddyBus.log("没听清，再说一次")
                    } else if (isRefusal(text)) {
                        BuddyBus.log("好，那就到这儿")
                        BuddyBus.speak("好")
                    } else {
                        BuddyBus.log("已交给小妖：$text")
                        BuddyBus.sendCommand(text)
                        // Any other non-blank text is acknowledged through BuddyBus.pushResult.
                        // The subscription below turns that into lastResult on screen.
                        BuddyBus.pushResult("已收到：$text")
                    }
                },
                onError = { msg ->
                    listening = false
                    BuddyBus.setState(BotState.IDLE)
                    BuddyBus.log(msg)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            )
        }

        fun toggleWake() {
            // Whether the service is running is read before anything changes, so the button
            // toggles relative to the service's real state rather than the wakeOn flag.
            val running = WakeService.isRunning()
            // 麦克风 / 通知权限
            ActivityCompat.requestPermissions(this@MainActivity, arrayOf(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), 1)
            // The current wake words and recognition mode are saved before the service is started
            // or stopped.
            prefs.edit().putString("wakeWords", wakeWords)
                .putBoolean("usePcV2", usePcV2).apply()
            if (running) {
                WakeService.stop(context); BuddyBus.log("小妖待命已关闭"); wakeOn = false
            } else {
                // Before starting wake mode, it connects to the saved address if BuddyBus is not
                // connected yet.
                if (!BuddyBus.connected && url.isNotBlank()) {
                    BuddyBus.connect(url, deviceToken)
                }
                WakeService.start(context); BuddyBus.log("小妖开始待命（唤醒词：$wakeWords）"); wakeOn = true
            }
        }

        fun addWorklog(tag: String) {
            // A blank draft is refused with a hint. The entry starts with today's MM-dd, so the
            // daily review counts it as today's, and carries the tag as "[tag]".
            if (worklogDraft.isBlank()) { worklogNote = "先写一句做了什么，再点标签"; return }
            val entry = "${todayPrefix()} [$tag] ${worklogDraft.trim()}"
            saveWorklog(entry)
            worklog.add(0, entry)
            worklogDraft = ""
            worklogNote = ""
        }

        fun persistProjects() {
            // Writes the whole project list. It is called after every add, edit and delete in the
            // project dialog.
            ProjectStore.save(context, projects)
        }

        fun copyToClipboard(text: String) {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The text goes into the clipboard as plain text under the label "xiaoyao". A Toast
            // confirms the copy.
            cm.setPrimaryClip(ClipData.newPlainText("xiaoyao", text))
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
        }

        // ── 订阅 BuddyBus 的日志、状态、结果与确认请求
        DisposableEffect(Unit) {
            // Each listener is stored in a val so that BusCallbacksDisposable can pass the exact
            // same lambda instance to the matching off* call.
            val onLog: (String) -> Unit = { s -> logs.add(0, s) }
            val onStatus: (String) -> Unit = { status = it }
            val onState: (BotState) -> Unit = { botState = it }
            val onResult: (String) -> Unit = { lastResult = it }
            // A new confirmation request replaces any request that is still pending, because only
            // one Triple is held.
            val onConfirm: (String, String, String) -> Unit = { id, text, why -> confirm = Triple(id, text, why) }
            BuddyBus.onLog(onLog)
            BuddyBus.onStatus(onStatus)
            BuddyBus.onState(onState)
            BuddyBus.onResult(onResult)
            BuddyBus.onConfirm(onConfirm)
            BusCallbacksDisposable(onLog, onStatus, onState, onResult, onConfirm)
        }

        // Increments a counter each time the connected value flips.
        LaunchedEffect(connected) {
            connectedTick++
        }

        // 连不上时自动在局域网里重找一次电脑
        LaunchedEffect(status, deviceToken) {
            // reconnectTries limits automatic rediscovery to one attempt per lost connection. A
            // successful connection resets it to 0, which allows one more attempt after the next
            // disconnect.
            if (status.contains("已连接")) {
                reconnectTries = 0
            } else if (deviceToken.isNotBlank() && reconnectTries == 0) {
                reconnectTries = 1
                AutoFind(context, discoveringDelegate, discoverStatusDelegate, this@MainActivity, urlDelegate, deviceTokenDelegate, showSetupDelegate)
            }
        }

        // Runs once per composition lifetime. It opens the update dialog only if a newer
        // version exists and stays quiet otherwise.
        CheckUpdateEffect(checkingUpdateDelegate, updateMsgDelegate, this@MainActivity, updateInfoDelegate)

        LaunchedEffect(connected) {
            // Whenever the status becomes connected, the current-task chat loads again and then
            // refreshes every few seconds while it stays connected.
            ChatPolling(connected, urlDelegate, deviceTokenDelegate, chatLoadingDelegate, this@MainActivity, chatTitleDelegate, chatLinesDelegate)
        }

        // The task list reloads with whatever space filter was last chosen.
        InitialLoad(connected, spaceFilterDelegate, urlDelegate, deviceTokenDelegate, tasksLoadingDelegate, tasksErrorDelegate, this@MainActivity, tasksDelegate, spacesDelegate)

        // 电脑让手机继续听下一步
        DisposableEffect(Unit) {
            // The computer can ask the phone to listen for the next step. Asks that arrive while a
            // session is already running are ignored.
            val onAsk: () -> Unit = {
                if (!listening) {
                    BuddyBus.log("在等你说下一步…")
                    voiceCommand()
                }
            }
            BuddyBus.onAsk(onAsk)
            AskCallbackDisposable(onAsk)
        }

        LaunchedEffect(Unit) {
            // Polls the real service state because WakeService can start or stop outside this
            // screen, and shows what it is doing. The loop ends when the composition leaves.
            StatusPoll(wakeOnDelegate, wakeStatusDelegate)
        }

        LaunchedEffect(Unit) {
            // On first launch with no saved address, it starts searching the local network
            // automatically.
            if (url.isBlank()) AutoFind(context, discoveringDelegate, discoverStatusDelegate, this@MainActivity, urlDelegate, deviceTokenDelegate, showSetupDelegate)
        }

        val scheme = lightColorScheme(
            primary = BrandGreen,
            onPrimary = Color.White,
            primaryContainer = BrandGreenContainer,
            onPrimaryContainer = BrandGreenDark,
            secondary = Color(0xFF558B2F),
            tertiary = Color(0xFFEF6C00),
            error = Color(0xFFC62828),
        )

        // In landscape the screen shows only the status and a talk button, and the view is kept
        // awake. The keepScreenOn flag goes back to false when the device returns to portrait.
        val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
        val view = LocalView.current
        LaunchedEffect(landscape) {
            view.keepScreenOn = landscape
        }

        if (landscape) {
            MaterialTheme(colorScheme = scheme) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(if (connected) "已连接" else "未连接")
                        RobotFace(botState)
                        Text(botStateLabel(botState), style = MaterialTheme.typography.displayMedium)
                        if (lastResult.isNotBlank()) Text(lastResult, style = MaterialTheme.typography.headlineSmall)
                        Button(onClick = { voiceCommand() }, enabled = !listening) {
                            Text(if (listening) "正在听…" else "按一下说话")
                        }
                    }
                }
            }
            // Returning here skips the tab layout and every dialog composed below while the device
            // is in landscape.
            return
        }

        // Simple mode is the full-screen face, with the mic button and × to leave it. It also
        // returns before the dialogs below.
        if (simpleMode) {
            MaterialTheme(colorScheme = scheme) {
                PortraitFace(botState, lastResult, connected, listening, onMic = { voiceCommand() }, onClose = { simpleMode = false })
            }
            return
        }

        MaterialTheme(colorScheme = scheme) {
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("电脑：$status")
                        Text("小妖：${botStateLabel(botState)}")
                    }
                    TabRow(selectedTabIndex = tab) {
                        listOf("小妖", "看板", "设置").forEachIndexed { i, label ->
                            Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                        }
                    }
                    // Tab 0 is voice and the current task, tab 1 is the project board, and any
                    // other index is settings.
                    when (tab) {
                        0 -> {
                            Button(onClick = { voiceCommand() }, enabled = !listening) {
                                Text(if (listening) "正在听…" else "按一下说话")
                            }
                            if (lastResult.isNotBlank()) Text(lastResult)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { toggleWake() }) { Text(if (wakeOn) "关闭待命" else "开始待命") }
                                TextButton(onClick = { simpleMode = true }) { Text("大字模式") }
                            }
                            if (wakeStatus.isNotBlank()) Text(wakeStatus)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(value = manualInput, onValueChange = { manualInput = it }, label = { Text("手动输入") }, modifier = Modifier.weight(1f))
                                TextButton(onClick = { BuddyBus.sendCommand(manualInput); manualInput = "" }) { Text("发送") }
                            }
                            // The current task transcript and the full task list button appear
                            // only when the status text says connected.
                            if (connected) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(if (chatTitle.isBlank()) "当前任务" else chatTitle)
                                    TextButton(onClick = { loadChat(urlDelegate, deviceTokenDelegate, chatLoadingDelegate, this@MainActivity, chatTitleDelegate, chatLinesDelegate) }, enabled = !chatLoading) { Text("刷新") }
                                }
                                chatLines.forEach { line -> Text(line.text) }
                                TextButton(onClick = { showTasks = true }) { Text("全部任务") }
                            }
                            // Newest first: the subscription inserts each line at the top.
                            logs.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                        1 -> {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { loadBoard() }, enabled = !boardLoading) {
                                    Text(if (boardLoading) "正在取…" else "刷新看板")
                                }
                                TextButton(onClick = { showInsight = true }) { Text("今日复盘") }
                                TextButton(onClick = { showCoach = true; loadCoach() }) { Text("体检报告") }
                            }
                            if (boardError.isNotBlank()) Text(boardError)
                            board?.let { b ->
                                Text(b.summary, style = MaterialTheme.typography.titleMedium)
                                if (b.updatedAt.isNotBlank()) Text("更新于 ${b.updatedAt}")
                                Text("今天完成 ${b.done} · 卡住 ${b.blocked}")
                                if (b.note.isNotBlank()) Text(b.note)
                                b.projects.forEach { Text("${it.name}  ${it.progress}%  ${it.status}" + if (it.next.isBlank()) "" else "，下一步：${it.next}") }
                                b.blockers.forEach { Text("卡点：$it") }
                            }
                            prompt?.let { r ->
                                Text("提问体检：${r.count} 条 · 得分 ${r.score ?: "—"} · 平均 ${r.avgLen} 字")
                                r.issues.forEach { Text("· ${it.title}（${it.count} 次，${it.ratio}%）例：${it.evidence}；改法：${it.fix}") }
                                if (r.tip.isNotBlank()) Text(r.tip)
                            }
                            // 记录进展 on a project opens the editor with that project. "新建项目" opens
                            // it with null instead.
                            projects.forEach { project ->
                                ProjectCardContent(project, editingProjectDelegate, editingOpenDelegate)
                            }
                            TextButton(onClick = { editingProject = null; editingOpen = true }) { Text("新建项目") }
                            Text("工作账", style = MaterialTheme.typography.titleMedium)
                            OutlinedTextField(value = worklogDraft, onValueChange = { worklogDraft = it }, label = { Text("一句话：做了什么") })
                            // Picking a tag saves the draft under it.
                            quickTags.chunked(3).forEach { row ->
                                Row { row.forEach { tag -> TextButton(onClick = { addWorklog(tag) }) { Text(tag) } } }
                            }
                            if (worklogNote.isNotBlank()) Text(worklogNote)
                            worklog.forEach { Text(it) }
                        }
                        else -> {
                            ConnectionPanel(
                                context, this@MainActivity, discoveringDelegate, discoverStatusDelegate, urlDelegate,
                                deviceTokenDelegate, showSetupDelegate, pairCodeDelegate, pairingDelegate, statusDelegate,
                            )
                            OutlinedTextField(value = wakeWords, onValueChange = { wakeWords = it }, label = { Text("唤醒词") })
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("用电脑识别")
                                // Toggling this switch only changes state here. It is saved to
                                // prefs when wake mode is toggled.
                                Switch(checked = usePcV2, onCheckedChange = { usePcV2 = it })
                            }
                            TextButton(onClick = { BuddyBus.trySpeak() }) { Text("试播") }
                            Button(onClick = { checkUpdate(checkingUpdateDelegate, updateMsgDelegate, this@MainActivity, updateInfoDelegate) }, enabled = !checkingUpdate) { Text("检查更新") }
                            if (updateMsg.isNotBlank()) Text(updateMsg)
                        }
                    }
                }
            }
        }

        // ── 编辑本地项目
        if (editingOpen) {
            // remember(project) resets the form fields whenever a different project, or null for a
            // new one, is opened.
            val project = editingProject
            val editNameDelegate = remember(project) { mutableStateOf(project?.name ?: "") }
            val editName by editNameDelegate
            val editProgressDelegate = remember(project) { mutableStateOf((project?.progress ?: 0).toString()) }
            val editProgress by editProgressDelegate
            val editStatusDelegate = remember(project) { mutableStateOf(project?.status ?: "推进中") }
            val editStatus by editStatusDelegate
            val editBlockerDelegate = remember(project) { mutableStateOf(project?.blocker ?: "") }
            val editBlocker by editBlockerDelegate
            val editNextDelegate = remember(project) { mutableStateOf(project?.next ?: "") }
            val editNext by editNextDelegate
            // Save parses progress leniently: "75" becomes 75, while "abc" or "" becomes 0. An
            // existing project is replaced in place through indexOf, which uses equality; a new
            // one is inserted at the top. The dismiss button deletes when editing and just closes
            // when creating.
            AlertDialog(
                onDismissRequest = { editingOpen = false },
                confirmButton = {
                    TextButton(onClick = {
                        val progress = editProgress.trim().toIntOrNull() ?: 0
                        val updated = project?.copy(
                            name = editName.trim(), progress = progress, status = editStatus,
                            blocker = editBlocker, next = editNext
                        ) ?: LocalProject(
                            id = UUID.randomUUID().toString(),
                            name = editName.trim(), progress = progress, status = editStatus,
                            blocker = editBlocker, next = editNext, updated = LocalInsight.todayStr()
                        )
                        val index = if (project != null) projects.indexOf(project) else -1
                        if (index >= 0) projects[index] = updated else projects.add(0, updated)
                        persistProjects()
                        editingOpen = false
                    }) { Text("保存") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        if (project != null) {
                            // remove also matches by equality. It removes the first project equal
                            // to the one being edited.
                            projects.remove(project)
                            persistProjects()
                        }
                        editingOpen = false
                    }) { Text(if (project != null) "删除" else "取消") }
                },
                title = { Text(if (project == null) "新建项目" else "编辑项目") },
                text = { ProjectEditorForm(editNameDelegate, editProgressDelegate, editBlockerDelegate, editNextDelegate, editStatusDelegate)() },
            )
        }

        // ── 电脑请求确认
        val pending = confirm
        // The answer is sent with the request id, so the computer can match it to the pending
        // request. Dismissing by tapping outside only clears the dialog and sends nothing.
        if (pending != null) {
            AlertDialog(
                onDismissRequest = { confirm = null },
                confirmButton = { ConfirmAllowButton(pending, confirmDelegate)() },
                dismissButton = { ConfirmDenyButton(pending, confirmDelegate)() },
                title = { Text("小妖想确认一下") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(pending.second)
                        if (pending.third.isNotBlank()) Text("原因：${pending.third}")
                    }
                },
            )
        }

        // ── 体检报告
        if (showCoach) {
            AlertDialog(
                onDismissRequest = { showCoach = false },
                confirmButton = { TextButton(onClick = { showCoach = false }) { Text("关闭") } },
                title = { Text("体检报告") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (coachStatus.isNotBlank()) Text(coachStatus)
                        if (coachText.isNotBlank()) Text(coachText)
                    }
                },
            )
        }

        // ── 今日复盘
        if (showInsight) {
            // These values are recomputed on every recomposition while the dialog is open. "today"
            // is the subset of the worklog whose entries start with the current MM-dd prefix.
            val stat = LocalInsight.stat(projects)
            val today = worklog.filter { it.startsWith(todayPrefix()) }
            val report = LocalInsight.report(projects, today)
            val advice = LocalInsight.advice(projects, today)
            Dialog(onDismissRequest = { showInsight = false }) {
                Surface(shape = MaterialTheme.shapes.large) {
                    Column(
                        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("今日复盘", style = MaterialTheme.typography.titleMedium)
                        Text("项目 ${stat.total} 个 · 在推进 ${stat.active} · 平均进度 ${stat.avg}% · 卡点 ${stat.blockers} · 已完成 ${stat.done}")
                        Text("今天记了 ${today.size} 条")
                        Text(report)
                        advice.forEach { Text("· $it") }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { copyToClipboard(report) }) { Text("复制") }
                            TextButton(onClick = { showInsight = false }) { Text("关闭") }
                        }
                    }
                }
            }
        }

        // ── 新版本
        val info = updateInfo
        // The dialog cannot be dismissed while a download is running. A successful download closes
        // it. Otherwise the result message stays so the user can read it.
        if (info != null) {
            AlertDialog(
                onDismissRequest = { if (!downloading) updateInfo = null },
                confirmButton = {
                    TextButton(enabled = !downloading, onClick = {
                        // Without the install permission the system page opens first; the
                        // download waits until the user comes back and taps again.
                        if (!UpdateApi.canInstall(context)) {
                            UpdateApi.openInstallPermission(context)
                            return@TextButton
                        }
                        downloading = true
                        downloadMsg = ""
                        UpdateApi.downloadAndInstall(context, info.apkUrl, { pct ->
                            runOnUiThread { downloadProgress = pct }
                        }, { msg ->
                            runOnUiThread {
                                downloading = false
                                downloadMsg = msg
                            }
                        }) {
                            runOnUiThread {
                                downloading = false
                                updateInfo = null
                            }
                        }
                    }) { Text("立即更新") }
                },
                dismissButton = {
                    Row {
                        // After a failed download the browser can fetch the package instead.
                        if (downloadMsg.isNotBlank() && !downloading) {
                            TextButton(onClick = { UpdateApi.openDownload(context, info.apkUrl) }) { Text("用浏览器下载") }
                        }
                        TextButton(enabled = !downloading, onClick = { updateInfo = null }) { Text("以后再说") }
                    }
                },
                title = { Text("发现新版本（${info.latestCode}）") },
                text = { UpdateDialogContent(info, downloadingDelegate, downloadProgressDelegate, downloadMsgDelegate) },
            )
        }

        // ── 任务详情
        val lines = detailLines
        // The dialog stays open while detailLines is non-null. Closing it sets the lines back to
        // null.
        if (lines != null) {
            AlertDialog(
                onDismissRequest = { detailLines = null },
                confirmButton = { TaskDetailCloseButton(detailLinesDelegate) },
                title = { TaskDetailTitle(detailTitleDelegate) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        if (detailError.isNotBlank()) Text(detailError)
                        lines.forEach { line -> Text(line.text) }
                    }
                },
            )
        }

        // ── 任务列表
        if (showTasks) {
            Dialog(onDismissRequest = { showTasks = false }) {
                TaskPanel(
                    connected, this@MainActivity, context, showTasksDelegate, tasksDelegate, spacesDelegate,
                    tasksLoadingDelegate, tasksErrorDelegate, spaceFilterDelegate, deviceTokenDelegate, urlDelegate,
                    detailTitleDelegate, detailLinesDelegate, detailErrorDelegate,
                )
            }
        }

        // This runs during every composition that gets this far, meaning portrait mode and not
        // simple mode. It sets the window-level keep-screen-on flag, which is separate from the
        // view flag managed by the landscape effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

// ══ PC 搜索与配对 ══

fun autoFind(
    context: Context,
    discoveringDelegate: MutableState<Boolean>,
    discoverStatusDelegate: MutableState<String>,
    activity: MainActivity,
    urlDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    showSetupDelegate: MutableState<Boolean>,
) {
    var discovering by discoveringDelegate
    var discoverStatus by discoverStatusDelegate
    var url by urlDelegate
    val deviceToken by deviceTokenDelegate
    var showSetup by showSetupDelegate
    with(activity) {
        // The discovering flag prevents a second mDNS search from starting while one is still
        // running.
        if (discovering) return
        discovering = true
        discoverStatus = "正在局域网里找电脑…"
        // On success the found host and port become the saved address. With an existing device
        // token it connects straight away. Without one, it opens the setup fields so the user
        // can enter the six-digit pairing code.
        MdnsFinder.find(context, { host, port, _ ->
            runOnUiThread {
                discovering = false
                url = "$host:$port"
                prefs.edit().putString("url", url).apply()
                if (deviceToken.isNotBlank()) {
                    discoverStatus = "找到电脑：$url，正在连接"
                    BuddyBus.connect(url, deviceToken)
                    showSetup = false
                } else {
                    discoverStatus = "找到电脑：$url，还差一步——填电脑上显示的 6 位配对码"
                    showSetup = true
                }
            }
        }, { err ->
            runOnUiThread {
                discovering = false
                discoverStatus = "$err（也可以手动填地址）"
            }
        })
    }
}

fun doPair(
    pairingDelegate: MutableState<Boolean>,
    pairCodeDelegate: MutableState<String>,
    discoverStatusDelegate: MutableState<String>,
    urlDelegate: MutableState<String>,
    activity: MainActivity,
    deviceTokenDelegate: MutableState<String>,
    showSetupDelegate: MutableState<Boolean>,
) {
    var pairing by pairingDelegate
    var pairCode by pairCodeDelegate
    var discoverStatus by discoverStatusDelegate
    val url by urlDelegate
    var deviceToken by deviceTokenDelegate
    var showSetup by showSetupDelegate
    with(activity) {
        if (pairing) return
        // The trimmed code must be exactly 6 characters. Any other length stops here with a
        // hint and never reaches BuddyBus.pair.
        if (pairCode.trim().length != 6) { discoverStatus = "配对码是电脑上的 6 位数字"; return }
        pairing = true
        discoverStatus = "正在配对…"
        // Build.MODEL is passed to pair as this device's name.
        BuddyBus.pair(url, pairCode, Build.MODEL) { ok, msg ->
            runOnUiThread {
                pairing = false
                // On success msg carries the new device token. It is saved together with the
                // current url so that the next launch reconnects without pairing again. On
                // failure msg is the error shown to the user.
                if (ok) {
                    deviceToken = msg
                    pairCode = ""
                    prefs.edit().putString("deviceToken", msg).putString("url", url).apply()
                    discoverStatus = "配对成功，已连上"
                    BuddyBus.connect(url, msg)
                    showSetup = false
                } else {
                    discoverStatus = msg
                }
            }
        }
    }
}

// ══ 更新 ══

/** 检查更新；silent 时不提示"已是最新"和失败原因 */
fun checkUpdate(
    checkingUpdateDelegate: MutableState<Boolean>,
    updateMsgDelegate: MutableState<String>,
    activity: MainActivity,
    updateInfoDelegate: MutableState<UpdateInfo?>,
    silent: Boolean = false,
) {
    var checkingUpdate by checkingUpdateDelegate
    var updateMsg by updateMsgDelegate
    var updateInfo by updateInfoDelegate
    with(activity) {
        // When silent is false, the previous message is cleared, so a manual check always
        // shows a fresh result. Silent checks keep any existing text.
        if (checkingUpdate) return
        checkingUpdate = true
        if (!silent) updateMsg = ""
        Thread {
            try {
                val info = UpdateApi.check()
                runOnUiThread {
                    checkingUpdate = false
                    // Only a strictly higher version code opens the update dialog by setting
                    // updateInfo. An equal or lower code counts as up to date, and that
                    // message appears only for a manual check.
                    if (info.latestCode > UpdateApi.currentCode()) updateInfo = info
                    else if (!silent) updateMsg = "已是最新版本"
                }
            } catch (e: Exception) {
                runOnUiThread {
                    checkingUpdate = false
                    if (!silent) updateMsg = "检查失败：" + (e.message ?: "网络不通")
                }
            }
        }.start()
    }
}

// ══ 任务 ══

fun loadTasks(
    urlDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    tasksLoadingDelegate: MutableState<Boolean>,
    tasksErrorDelegate: MutableState<String>,
    activity: MainActivity,
    tasksDelegate: MutableState<List<TaskItem>>,
    space: String?,
) {
    val url by urlDelegate
    val deviceToken by deviceTokenDelegate
    var tasksLoading by tasksLoadingDelegate
    var tasksError by tasksErrorDelegate
    var tasks by tasksDelegate
    with(activity) {
        // Same lazy-connect step as loadBoard. Unlike loadBoard, a blank base URL is not
        // rejected here and is passed on to TasksApi.
        if (url.isNotBlank() && BuddyBus.baseUrl.isBlank()) {
            BuddyBus.connect(url, deviceToken)
        }
        tasksLoading = true
        tasksError = ""
        // Requests at most 20 tasks, optionally limited to one space directory. null means all
        // spaces. The list and the error text are replaced together on each reply.
        TasksApi.tasks(BuddyBus.baseUrl, deviceToken, space, 20) { list, err ->
            runOnUiThread {
                tasksLoading = false
                tasks = list
                tasksError = err
            }
        }
    }
}

fun loadSpaces(
    deviceTokenDelegate: MutableState<String>,
    activity: MainActivity,
    spacesDelegate: MutableState<List<SpaceItem>>,
) {
    val deviceToken by deviceTokenDelegate
    var spaces by spacesDelegate
    with(activity) {
        // Requests up to 12 spaces for the filter buttons in the task list dialog. No error is
        // surfaced here.
        TasksApi.spaces(BuddyBus.baseUrl, deviceToken, 12) { list ->
            runOnUiThread { spaces = list }
        }
    }
}

fun loadChat(
    urlDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    chatLoadingDelegate: MutableState<Boolean>,
    activity: MainActivity,
    chatTitleDelegate: MutableState<String>,
    chatLinesDelegate: MutableState<List<ChatLine>>,
) {
    val url by urlDelegate
    val deviceToken by deviceTokenDelegate
    var chatLoading by chatLoadingDelegate
    var chatTitle by chatTitleDelegate
    var chatLines by chatLinesDelegate
    with(activity) {
        if (url.isNotBlank() && BuddyBus.baseUrl.isBlank()) {
            BuddyBus.connect(url, deviceToken)
        }
        chatLoading = true
        // Requests up to 30 lines of the computer's current task conversation.
        TasksApi.current(BuddyBus.baseUrl, deviceToken, 30) { title, _, _, lines ->
            runOnUiThread {
                chatLoading = false
                // The title and lines are overwritten only when they are non-empty, so an
                // empty or failed reply keeps the previous transcript on screen.
                if (title.isNotBlank()) chatTitle = title
                if (lines.isNotEmpty()) chatLines = lines
            }
        }
    }
}

fun openTaskDetail(
    detailTitleDelegate: MutableState<String>,
    detailLinesDelegate: MutableState<List<ChatLine>?>,
    detailErrorDelegate: MutableState<String>,
    deviceTokenDelegate: MutableState<String>,
    activity: MainActivity,
    item: TaskItem,
) {
    var detailTitle by detailTitleDelegate
    var detailLines by detailLinesDelegate
    var detailError by detailErrorDelegate
    val deviceToken by deviceTokenDelegate
    with(activity) {
        detailTitle = item.title
        // Setting an empty list, rather than null, opens the detail dialog immediately with
        // the loading message while the request runs.
        detailLines = emptyList()
        detailError = "正在读电脑上的记录…"
        TasksApi.detail(BuddyBus.baseUrl, deviceToken, item.spaceDir, item.id) { lines, err ->
            runOnUiThread {
                detailLines = lines
                // An error is shown only when no lines came back. A blank error then falls
                // back to "这个任务还没有内容". Whenever lines are present, the error text is cleared.
                detailError = if (lines.isEmpty()) err.ifBlank { "这个任务还没有内容" } else ""
            }
        }
    }
}

fun doNewTask(
    connected: Boolean,
    deviceTokenDelegate: MutableState<String>,
    activity: MainActivity,
    context: Context,
    spaceFilterDelegate: MutableState<String?>,
    urlDelegate: MutableState<String>,
    tasksLoadingDelegate: MutableState<Boolean>,
    tasksErrorDelegate: MutableState<String>,
    tasksDelegate: MutableState<List<TaskItem>>,
    spacesDelegate: MutableState<List<SpaceItem>>,
) {
    val deviceToken by deviceTokenDelegate
    var spaceFilter by spaceFilterDelegate
    with(activity) {
        // New tasks can only be created while the status text says connected. The button in
        // the task list is also disabled otherwise.
        if (!connected) return
        TasksApi.newTask(BuddyBus.baseUrl, deviceToken) { ok, _ ->
            runOnUiThread {
                Toast.makeText(context, if (ok) "已在电脑上新建任务" else "新建失败，去电脑上点一下", Toast.LENGTH_SHORT).show()
                if (ok) {
                    // After success the space filter is reset and both lists reload, so the
                    // new task shows up under "全部".
                    spaceFilter = null
                    loadTasks(urlDelegate, deviceTokenDelegate, tasksLoadingDelegate, tasksErrorDelegate, activity, tasksDelegate, null)
                    loadSpaces(deviceTokenDelegate, activity, spacesDelegate)
                }
            }
        }
    }
}
