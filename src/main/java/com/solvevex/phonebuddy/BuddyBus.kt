/*
 * Connects the phone to a bridge service on a computer. It pairs and uploads recorded audio over
 * HTTP, and keeps one WebSocket open for pushed messages, which become notifications, speech and
 * UI callbacks. Incoming socket text is parsed as JSON and sent by its type field to confirm
 * listeners, pushNotify, speak or the log. Listener calls go through runOnMain, while the bot
 * state moves to THINKING during a voice upload, SPEAKING while talking and back to IDLE. init
 * should run first: without it notifications are skipped and speech only logs.
 */
package com.solvevex.phonebuddy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 手机端总线：
 * - WebSocket 连电脑上的桥接服务；收电脑推送 → 通知+TTS；发确认/指令。
 * - HTTP 配对（/pair）和上传语音片段（/voice）。
 */
object BuddyBus {
  /**
   * One client serves pairing, voice uploads and the socket; the 20-second ping keeps the
   * WebSocket alive and lets a dead link surface as onFailure.
   */
  private val client = OkHttpClient.Builder()
    .pingInterval(20, TimeUnit.SECONDS)
    .connectTimeout(5, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()

  /**
   * Used both to move listener calls onto the main thread and to schedule the delayed speakDone
   * and ask callbacks.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  // 播报估计念完后回到待命
  private val speakDone = Runnable { if (state == BotState.SPEAKING) setState(BotState.IDLE) }
  private var tts: TextToSpeech? = null
  /**
   * Written only inside the TTS init callback: true when the engine started and setLanguage
   * returned neither missing-data nor not-supported.
   */
  @Volatile var ttsReady: Boolean = false
  @Volatile var ttsStatus: String = "未初始化"
    private set
  private var ws: WebSocket? = null
  @Volatile var baseUrl: String = ""
    private set
  /**
   * Stored by connect and sent as the dt query parameter by sendVoice, so uploads use the token
   * from the latest connect call.
   */
  @Volatile private var deviceToken: String = ""
  @Volatile var connected: Boolean = false
  /**
   * HTTP status from a failed WebSocket handshake, or 0 when the failure came with no response,
   * such as a refused connection.
   */
  @Volatile var lastFailureCode: Int = 0

  // ===== UI 订阅 =====
  private val logCbs = CopyOnWriteArrayList<(String) -> Unit>()
  private val statusCbs = CopyOnWriteArrayList<(String) -> Unit>()
  private val stateCbs = CopyOnWriteArrayList<(BotState) -> Unit>()
  private val resultCbs = CopyOnWriteArrayList<(String) -> Unit>()
  /**
   * The message handler calls these with id, text and a reason that defaults to 高风险 when the
   * message has no why field.
   */
  internal val confirmCbs = CopyOnWriteArrayList<(id: String, text: String, why: String) -> Unit>()

  @Volatile private var state: BotState = BotState.IDLE
  fun getState(): BotState = state
  @Volatile var voiceStatus: String = ""
  fun onLog(cb: (String) -> Unit) { logCbs.add(cb) }
  fun onStatus(cb: (String) -> Unit) { statusCbs.add(cb) }
  fun offLog(cb: (String) -> Unit) { logCbs.remove(cb) }
  fun offStatus(cb: (String) -> Unit) { statusCbs.remove(cb) }
  /**
   * Copy-on-write lists let a listener subscribe or unsubscribe during iteration, and log and
   * setStatus can be called from any thread.
   */
  fun log(s: String) = runOnMain { logCbs.forEach { it(s) } }
  internal fun setStatus(s: String) = runOnMain { statusCbs.forEach { it(s) } }
  fun onState(cb: (BotState) -> Unit) { stateCbs.add(cb) }
  fun offState(cb: (BotState) -> Unit) { stateCbs.remove(cb) }
  fun onResult(cb: (String) -> Unit) { resultCbs.add(cb) }
  fun offResult(cb: (String) -> Unit) { resultCbs.remove(cb) }
  fun onConfirm(cb: (id: String, text: String, why: String) -> Unit) { confirmCbs.add(cb) }
  fun offConfirm(cb: (id: String, text: String, why: String) -> Unit) { confirmCbs.remove(cb) }
  private val askCbs = CopyOnWriteArrayList<() -> Unit>()
  fun onAsk(cb: () -> Unit) { askCbs.add(cb) }
  fun offAsk(cb: () -> Unit) { askCbs.remove(cb) }
  @Volatile var uiVisible: Boolean = false   // 界面在前台时为 true

  /**
   * The field changes at once on the calling thread, but listeners are told later on the main
   * thread, so getState can run ahead of what listeners have seen.
   */
  fun setState(s: BotState) { state = s; runOnMain { stateCbs.forEach { it(s) } } }
  fun pushResult(text: String) {
    if (text.isBlank()) return
    runOnMain { resultCbs.forEach { it(text) } }
  }
  /**
   * Runs inline on the main looper; from any other thread it posts, so the work runs after tasks
   * already queued.
   */
  internal fun runOnMain(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
  }

  // ===== 初始化 =====
  private var appCtx: Context? = null
  /**
   * Calling again only refreshes the context; the engine is built once, and until its async
   * callback sets ttsReady, speak just logs.
   */
  fun init(context: Context) {
    appCtx = context.applicationContext
    // 初始化 TTS
    if (tts == null) {
      tts = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
          // The listener runs after the constructor has returned, so tts is already assigned and
          // setLanguage reaches this engine.
          val res = tts?.setLanguage(Locale.SIMPLIFIED_CHINESE)
          ttsReady = (res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED)
          ttsStatus = when {
            ttsReady -> "中文语音包正常"
            res == TextToSpeech.LANG_MISSING_DATA -> "缺少中文语音包（系统设置 → 语言 → 文字转语音 里安装）"
            else -> "语音引擎不支持中文"
          }
          if (!ttsReady) log("播报不可用：$ttsStatus")
        } else {
          ttsReady = false
          ttsStatus = "这台手机没有可用的语音引擎"
          log("播报不可用：$ttsStatus")
        }
      }
    }
  }

  // 手动测试播报
  fun trySpeak() {
    if (!ttsReady) { log("播报不可用：$ttsStatus"); return }
    tts?.speak("小妖在，听得见吗", TextToSpeech.QUEUE_FLUSH, null, "test")
    pushResult("试播：小妖在，听得见吗")
  }
  private val NOTIFY_CHANNEL = "xiaoyao_notify"
  private var notifySeq = 1000

  // ===== 配置 =====
  // 把用户可能填的任何格式（裸IP / host:port / ws:// / /ws 后缀 / 尾斜杠）归一成 http://host:port
  private fun toHttpBase(raw: String): String {
    var v = raw.trim()
      .removePrefix("ws://").removePrefix("wss://")
      .removePrefix("http://").removePrefix("https://")
    v = v.substringBefore("/").substringBefore("?")   // 砍掉 /ws 路径和参数
    if (v.isBlank()) return ""
    if (!v.contains(":")) v = "$v:7717"               // 缺端口补 7717
    return "http://$v"
  }

  /**
   * The callback runs on an OkHttp worker thread, not the main thread; on success info is the
   * deviceToken from the computer, otherwise an error text.
   */
  fun pair(url: String, code: String, deviceName: String, cb: (ok: Boolean, info: String) -> Unit) {
    val base = toHttpBase(url)
    if (base.isBlank()) { cb(false, "还没找到电脑，先点「自动查找电脑」"); return }
    val body = JSONObject().put("code", code.trim()).put("name", deviceName).toString()
      .toRequestBody("application/json".toMediaType())
    val req = Request.Builder().url("$base/pair").post(body).build()
    client.newCall(req).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) { cb(false, "连不上电脑：${e.message ?: "网络不通"}") }
      override fun onResponse(call: Call, response: Response) {
        response.use { r ->
          val txt = try { r.body?.string() ?: "" } catch (e: Exception) { "" }
          // A body that is not JSON, including an empty one, falls to the catch, which reports its
          // first 60 characters.
          try {
            val j = JSONObject(txt)
            if (j.optBoolean("ok")) cb(true, j.optString("deviceToken"))
            else cb(false, j.optString("error", "配对失败"))
          } catch (e: Exception) { cb(false, "电脑返回异常：${txt.take(60)}") }
        }
      }
    })
  }

  // ===== 桥接 WebSocket =====
  fun connect(url: String, deviceToken: String) {
    // Stored even when the address turns out blank and connect returns early.
    this.deviceToken = deviceToken
    val base = toHttpBase(url)
    baseUrl = base
    if (base.isBlank()) { setStatus("地址为空"); return }
    val wsUrl = base.replace("http://", "ws://") + "/ws?dt=$deviceToken"
    val req = Request.Builder().url(wsUrl).build()
    // The old socket is cancelled before being replaced; its later failure or close events fail
    // the identity checks below and are dropped.
    ws?.cancel()
    ws = client.newWebSocket(req, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        connected = true
        setStatus("已连接")
        log("已连接桥接服务")
      }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (webSocket !== ws) return   // 换掉或断开的旧连接，不再报
        connected = false
        lastFailureCode = response?.code ?: 0
        setStatus("连接失败")
        val raw = t.message ?: "未知错误"
        log("连接失败: $raw")
        pushResult("连不上电脑：" + friendlyReason(raw))
      }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (webSocket !== ws) return
        connected = false
        setStatus("已断开")
      }
      // Runs on the OkHttp reader thread, so confirm listeners are posted via runOnMain; unknown
      // types are ignored and malformed JSON is swallowed by the catch.
      override fun onMessage(webSocket: WebSocket, text: String) {
        try {
          val j = JSONObject(text)
          when (j.optString("type")) {
            "confirm" -> runOnMain { confirmCbs.forEach { it(j.optString("id"), j.optString("text"), j.optString("why", "高风险")) } }
            "notify" -> pushNotify(j.optString("title"), j.optString("summary"), j.optBoolean("ask"), j.optString("full"))
            "speak" -> speak(j.optString("text"))
            "asr" -> log("电脑识别: " + j.optString("text"))
            "hello" -> log("桥接服务握手成功")
          }
        } catch (e: Exception) { /* ignore */ }
      }
    })
  }

  fun disconnect() {
    // Because ws is cleared at once, this socket's later onClosed fails the identity check, so no
    // 已断开 status is published.
    ws?.close(1000, "bye"); ws = null; connected = false
  }

  fun sendConfirm(id: String, ok: Boolean) {
    val msg = JSONObject().put("type", "confirm").put("id", id).put("ok", ok).toString()
    // A null socket or a send that returns false both count as not sent.
    if (ws?.send(msg) != true) log("未连接，确认没发出去")
    log(if (ok) "已确认执行" else "已取消")
  }

  fun sendCommand(text: String) {
    if (text.isBlank()) return
    log("我: $text")
    val msg = JSONObject().put("type", "command").put("text", text).toString()
    if (ws?.send(msg) != true) log("未连接，指令未发送")
  }

  /**
   * The callback runs on an OkHttp worker thread; state is THINKING during the request and returns
   * to IDLE before cb runs on both success and failure.
   */
  fun sendVoice(wav: ByteArray, mode: String, cb: (ok: Boolean, text: String, wake: Boolean) -> Unit) {
    val base = baseUrl
    if (base.isBlank()) { cb(false, "还没填地址，先在设置里填电脑 IP", false); return }
    val url = "$base/voice?dt=$deviceToken&mode=$mode"
    val req = Request.Builder().url(url)
      .post(wav.toRequestBody("audio/wav".toMediaType())).build()
    setState(BotState.THINKING)
    client.newCall(req).enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        setState(BotState.IDLE); cb(false, "电脑没连上：${e.message}", false)
      }
      override fun onResponse(call: Call, r: Response) {
        setState(BotState.IDLE)
        r.use {
          val txt = try { r.body?.string() ?: "" } catch (e: Exception) { "" }
          // An empty body is reported with the HTTP code, since there is no JSON error to show.
          if (txt.isBlank()) { cb(false, "电脑无响应（HTTP ${r.code}）", false); return }
          try {
            val j = JSONObject(txt)
            if (j.optBoolean("ok")) cb(true, j.optString("text"), j.optBoolean("wake"))
            else cb(false, j.optString("error", "电脑识别失败"), false)
          } catch (e: Exception) { cb(false, "返回内容异常: $txt", false) }
        }
      }
    })
  }

  // ===== TTS / 通知 =====
  fun speak(text: String) {
    if (text.isBlank()) return
    log("播报: ${text.take(60)}${if (text.length > 60) "…" else ""}")
    pushResult(text)   // 播报内容同时推给界面
    // SPEAKING is set even when TTS is not ready, and speakDone below resets it after the
    // estimated time.
    setState(BotState.SPEAKING)
    if (ttsReady) {
      // 长文本按句切段，第一段清空队列，其余依次排队播报
      val parts = splitForTts(text, 700)
      // Utterance ids run buddy0, buddy1 and so on; only the first part flushes whatever was still
      // playing.
      parts.forEachIndexed { i, p ->
        tts?.speak(p, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "buddy$i")
      }
    } else {
      log("没念出来：$ttsStatus")
    }
    // Example: 20 characters give 1200 + 3000 = 4200 ms; 5 characters give 1950, raised to 2500;
    // beyond about 1192 characters the 180000 ms cap applies.
    val est = (1200L + text.length * 150L).coerceIn(2500, 180_000)
    mainHandler.removeCallbacks(speakDone)   // 新的播报重新计时
    mainHandler.postDelayed(speakDone, est)
  }

  // 按句边界切段，每段不超 max 字
  private fun splitForTts(text: String, max: Int): List<String> {
    // Example with max 700: sentences of 400, 250 and 100 characters give 400 + 250 = 650 in one
    // part, then 750 would exceed 700, so 100 starts a second part; a single 1500-character
    // sentence becomes 700, 700 and 100.
    if (text.length <= max) return listOf(text)
    val out = mutableListOf<String>()
    val buf = StringBuilder()
    for (s in text.split(Regex("(?<=[。！？；\\n])"))) {   // lookbehind：句末标点留在段尾
      val t = s.trim(); if (t.isEmpty()) continue
      if (t.length > max) {   // 单句超长，按 max 硬切
        if (buf.isNotEmpty()) { out.add(buf.toString()); buf.clear() }
        var i = 0
        while (i < t.length) { val e = minOf(i + max, t.length); out.add(t.substring(i, e)); i = e }
        continue
      }
      if (buf.length + t.length > max && buf.isNotEmpty()) { out.add(buf.toString()); buf.clear() }
      buf.append(t)
    }
    if (buf.isNotEmpty()) out.add(buf.toString())
    // When every piece trims to empty, such as long whitespace-only text, the original text is
    // returned.
    return if (out.isEmpty()) listOf(text) else out
  }

  /**
   * Without a stored context no notification is shown, but speech still happens.
   */
  fun pushNotify(title: String, summary: String, ask: Boolean = false, full: String = "") {
    if (summary.isBlank() && full.isBlank()) return
    // 先出通知，朗读在下面
    val ctx = appCtx
    if (ctx != null) {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The channel is created on first use; once it exists its importance is left unchanged.
      if (nm.getNotificationChannel(NOTIFY_CHANNEL) == null) {
        nm.createNotificationChannel(NotificationChannel(NOTIFY_CHANNEL, "小妖提醒", NotificationManager.IMPORTANCE_HIGH))
      }
      val intent = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      }
      // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one PendingIntent
      // that opens MainActivity.
      val pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val n = NotificationCompat.Builder(ctx, NOTIFY_CHANNEL)
        .setContentTitle(title.ifBlank { "小妖听令" })
        .setContentText(summary)
        .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .build()
      // Ids count up from 1000, so each notification gets a new id instead of replacing the
      // previous one.
      nm.notify(notifySeq++, n)
    }
    // 朗读优先用 full，没有就用 summary
    val readLong = if (full.isNotBlank()) full else summary
    // ask 时按估算的播报时长延后再追问，不打断播报
    var spoken = readLong
    // When asking, the title is spoken first and the follow-up question is appended to the text.
    if (ask) spoken = "$title。$readLong。需要下一步操作吗？"
    speak(spoken)
    if (!ask) return
    // Example: 100 spoken characters give 16000 + 1200 = 17200 ms, a little after speak's own
    // 16200 ms estimate for the same text.
    val d = (spoken.length * 160L + 1200L).coerceIn(1500, 120_000)
    mainHandler.postDelayed({
      // Posted to the main handler, so ask listeners run on the main thread, and only if the UI is
      // visible when the delay ends.
      if (uiVisible) { askCbs.forEach { it() } }
      else log("锁屏/后台不自动开麦，点开 App 再说下一步")
    }, d)
  }

  // 把技术错误翻成人话，让人一眼知道咋修
  internal fun friendlyReason(raw: String): String {
    // Checks run in order and the first match wins; "401" is matched case-sensitively, and
    // anything unmatched is cut to 60 characters.
    return when {
      raw.contains("CLEARTEXT", true) -> "系统拦了明文连接，装 0.6.2 以上版本就能连"
      raw.contains("401") -> "这台手机还没配对，去设置里填电脑上的 6 位配对码"
      raw.contains("timeout", true) || raw.contains("timed out", true) ->
        "电脑没响应：确认黑色窗口还开着，手机和电脑在同一 Wi-Fi"
      raw.contains("Failed to connect", true) || raw.contains("ECONNREFUSED", true) ->
        "电脑上的服务没开，先双击「小妖.command」"
      raw.contains("unreachable", true) || raw.contains("No route", true) ->
        "找不到这台电脑，检查手机是不是连了别的 Wi-Fi"
      else -> raw.take(60)
    }
  }
}
