/*
 * Runs a foreground listening loop that keeps recognizing speech, either with the phone's
 * SpeechRecognizer or by recording audio for BuddyBus.sendVoice, and turns what it hears into
 * commands. onCreate loads the wake words and mode from preferences, posts the ongoing
 * notification and calls listen; each result or error callback calls again, which schedules the
 * next listen 300 ms later on the main-thread handler unless stopped is set. heard uses the awake
 * flag to choose between wake-word matching and treating the utterance as a command, and command
 * forwards text through BuddyBus.sendCommand. Status text for the UI goes to BuddyBus.voiceStatus,
 * which onDestroy clears.
 */
package com.solvevex.phonebuddy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * 小妖待命：前台服务，一直听唤醒词。
 * - 本机识别（SpeechRecognizer）或「用电脑识别」（录音 → /voice）。
 * - 听到唤醒词后，后面的话（或下一句）当指令交给电脑。
 */
class WakeService : Service() {
    companion object {
        private const val CHANNEL = "xiaoyao_wake"
        @Volatile private var running = false
        fun isRunning(): Boolean = running
        /**
         * startForegroundService requires the service to enter the foreground soon after starting,
         * which onCreate does before listening begins.
         */
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, WakeService::class.java))
        fun stop(context: Context) {
            context.stopService(Intent(context, WakeService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * Read only in onCreate, so changing the saved wake words or mode takes effect only when the
     * service is created again.
     */
    private var words = listOf<String>()
    private var usePc = false
    /**
     * Set only in onDestroy; listen, again and the PC recording callback check it so no new round
     * starts after teardown.
     */
    @Volatile private var stopped = false
    // 听到了唤醒词，下一句就是指令
    @Volatile private var awake = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        // 唤醒词和识别方式在开始待命时已存好
        val p = getSharedPreferences("phonebuddy", Context.MODE_PRIVATE)
        // Splits on runs of ASCII or full-width commas, the enumeration comma or whitespace,
        // dropping blanks: "小妖听令，小妖 , 帮我" gives [小妖听令, 小妖, 帮我]. A missing key falls back to 小妖听令,
        // while an empty saved string gives an empty list that no text can match.
        words = (p.getString("wakeWords", "小妖听令") ?: "").split(Regex("[,，、\\s]+")).filter { it.isNotBlank() }
        usePc = p.getBoolean("usePcV2", false)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when absent, so later starts reuse the existing one.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "小妖待命", NotificationManager.IMPORTANCE_LOW))
        }
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("小妖待命中")
            .setContentText("唤醒词：" + words.joinToString("、"))
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()
        // Passing the microphone service type lets the service record audio while it runs in the
        // foreground.
        ServiceCompat.startForeground(this, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        listen()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then
     * reloads preferences and resumes listening.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // stopped is set first so callbacks already in flight return early, and clearing the
        // handler cancels any pending restart from again.
        stopped = true
        running = false
        handler.removeCallbacksAndMessages(null)
        // Errors while destroying the recognizer are ignored so the rest of the teardown still
        // runs.
        try { recognizer?.destroy() } catch (_: Exception) {}
        recognizer = null
        BuddyBus.voiceStatus = ""
        super.onDestroy()
    }

    /**
     * With an empty wake-word list the idle hint shows empty quotes.
     */
    private fun hint(): String =
        if (awake) "在听指令…" else "待命中，说「${words.firstOrNull() ?: ""}」叫醒小妖"

    private fun listen() {
        if (stopped) return
        BuddyBus.voiceStatus = hint()
        if (usePc) listenOnPc() else listenOnPhone()
    }

    // 每次结果或出错后接着听
    private fun again() {
        // Posting on the main looper keeps every listen on the main thread, which SpeechRecognizer
        // requires.
        if (!stopped) handler.postDelayed({ listen() }, 300)
    }

    private fun listenOnPhone() {
        // This path calls neither again nor any callback, so the loop ends here while the service
        // stays in the foreground.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            BuddyBus.voiceStatus = "本机没有语音识别服务，可改用电脑识别"
            BuddyBus.log(BuddyBus.voiceStatus)
            return
        }
        // One recognizer is created lazily and reused across rounds; only its listener is replaced
        // each time.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also { recognizer = it }
        r.setRecognitionListener(SpeechRecognitionListener(
            onPartial = { BuddyBus.voiceStatus = hint() + " " + it },
            onError = { msg -> BuddyBus.voiceStatus = msg; again() },
            onResult = { text -> heard(text, false); again() },
        ))
        // Free-form zh-CN recognition with partial results enabled, which feeds the live text that
        // onPartial appends to the hint.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        r.startListening(intent)
    }

    private fun listenOnPc() {
        // Each round records once; the upload is tagged command while awake and wake otherwise,
        // and the reply's wake flag counts as a wake word even when no local word matches.
        VoiceClient.record(
            onDone = { wav ->
                if (stopped) return@record
                BuddyBus.sendVoice(wav, if (awake) "command" else "wake") { ok, text, wake ->
                    if (ok) heard(text, wake) else BuddyBus.log(text)
                    // again runs whether or not the upload succeeded, so a failure is only logged
                    // and the loop continues.
                    again()
                }
            },
            onError = { msg -> BuddyBus.voiceStatus = msg; again() },
        )
    }

    /** 一句识别结果：等指令时整句就是指令；否则找唤醒词，后面的话当指令，光有唤醒词就等下一句。 */
    private fun heard(text: String, wake: Boolean) {
        // Awake means the previous utterance was a bare wake word, so this whole utterance is the
        // command and awake resets, even if the text is blank.
        if (awake) {
            awake = false
            command(text)
            return
        }
        // The first wake word in list order that appears anywhere in the text wins.
        val w = words.firstOrNull { text.contains(it) }
        if (w == null && !wake) return
        // Text after the first occurrence is trimmed of spaces and the listed punctuation at both
        // ends: with words [小妖听令], "小妖听令，打开项目。" gives 打开项目. A wake flagged only by the PC gives an
        // empty rest.
        val rest = if (w == null) "" else text.substringAfter(w).trim(' ', '，', ',', '。', '！', '!')
        BuddyBus.log("听到唤醒词")
        // A bare wake word sets awake, so the next round shows the command hint and sends
        // command-tagged audio.
        if (rest.isBlank()) awake = true else command(rest)
    }

    private fun command(text: String) {
        // Blank text is logged and dropped without sending anything.
        if (text.isBlank()) { BuddyBus.log("没听清，再说一次"); return }
        BuddyBus.sendCommand(text)
        BuddyBus.pushResult("已收到：$text")
    }
}
