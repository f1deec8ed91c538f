/*
 * Stand-in for the bridge service on the user's computer (not the real one): pairing, the phone's
 * WebSocket, the task, board and prompt views and voice, on 127.0.0.1 only. It answers from its own
 * state, loaded from stubs/bridge-data.json; what the computer would push to the phone (confirm,
 * notify, speak, asr) is sent by calling push(). OkHttp's MockWebServer carries the HTTP and
 * WebSocket work.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Bridge(
    val code: String = (100000 + (Math.random() * 900000).toInt()).toString(),
    dataFile: File = File("stubs/bridge-data.json"),
) {
    private val server = MockWebServer()
    private val data = JSONObject(dataFile.readText())
    private val tokens = mutableSetOf<String>()
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    /** Every message the phone sent over the WebSocket, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()
    val port get() = server.port

    fun start(port: Int = 7717): Bridge {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Bridge) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("bridge stand-in on 127.0.0.1:${server.port}, pairing code $code")
        return this
    }

    fun stop() = server.shutdown()

    /** Sends a message to every connected phone, as the computer does: confirm, notify, speak or asr. */
    fun push(type: String, vararg fields: Pair<String, Any>) {
        val msg = JSONObject().put("type", type)
        for ((k, v) in fields) msg.put(k, v)
        sockets.forEach { it.send(msg.toString()) }
    }

    private fun json(o: Any, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun answer(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return json(JSONObject().put("error", "bad request"), 400)
        val q = { name: String -> url.queryParameter(name) }
        val limit = q("limit")?.toIntOrNull() ?: 20
        if (url.encodedPath == "/pair" && req.method == "POST") {
            val body = JSONObject(req.body.readUtf8())
            if (body.optString("code") != code) return json(JSONObject().put("ok", false).put("error", "配对码不对，看一下电脑上显示的 6 位数字"))
            val token = UUID.randomUUID().toString()
            tokens += token
            println("paired: ${body.optString("name")}")
            return json(JSONObject().put("ok", true).put("deviceToken", token))
        }
        if (q("dt") !in tokens) return json(JSONObject().put("error", "unpaired device"), 401)
        return when (url.encodedPath) {
            "/ws" -> MockResponse().withWebSocketUpgrade(phoneSocket)
            "/tasks" -> {
                val space = q("space")
                val list = tasks().filter { space == null || it.optString("space") == space || spaceDir(it) == space }
                json(JSONObject().put("tasks", JSONArray(list.take(limit).map(::taskItem))))
            }
            "/spaces" -> json(JSONObject().put("spaces", JSONArray(spaces().take(limit).map { s ->
                JSONObject().put("name", s.getString("name")).put("count", tasks().count { it.optString("space") == s.getString("name") })
            })))
            "/current" -> {
                val t = tasks().firstOrNull { it.getString("id") == data.optString("current") } ?: return json(JSONObject())
                json(JSONObject().put("title", t.getString("title")).put("space", t.getString("space"))
                    .put("spaceDir", spaceDir(t)).put("messages", JSONArray(messages(t).takeLast(limit))))
            }
            "/task" -> {
                val t = tasks().firstOrNull { it.getString("id") == q("id") && spaceDir(it) == q("space") }
                    ?: return json(JSONObject().put("error", "no such task"), 404)
                json(JSONObject().put("messages", JSONArray(messages(t))))
            }
            "/newtask" -> {
                val id = "t" + (data.getJSONArray("tasks").length() + 1)
                val space = spaces().first().getString("name")
                data.getJSONArray("tasks").put(JSONObject().put("id", id).put("space", space).put("title", "新任务 $id")
                    .put("updatedAt", System.currentTimeMillis()).put("messages", JSONArray()))
                data.put("current", id)
                json(JSONObject().put("ok", true).put("id", id))
            }
            "/board" -> json(board())
            "/prompt" -> json(promptReport())
            "/coach" -> json(JSONObject().put("text", coach()))
            "/voice" -> json(hear(req.body.readByteArray(), q("mode") ?: "wake"))
            else -> json(JSONObject().put("error", "not found"), 404)
        }
    }

    private val phoneSocket = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
            webSocket.send(JSONObject().put("type", "hello").toString())
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            println("phone: $text")
            received += msg
            // A command joins the current task's conversation.
            if (msg.optString("type") == "command") synchronized(this@Bridge) {
                tasks().firstOrNull { it.getString("id") == data.optString("current") }?.let { t ->
                    t.getJSONArray("messages").put(JSONObject().put("role", "user").put("text", msg.optString("text")))
                    t.put("updatedAt", System.currentTimeMillis())
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
            webSocket.close(1000, null)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun spaces() = objects(data.getJSONArray("spaces"))
    private fun tasks() = objects(data.getJSONArray("tasks")).sortedByDescending { it.getLong("updatedAt") }
    private fun messages(t: JSONObject) = objects(t.getJSONArray("messages"))
    private fun spaceDir(t: JSONObject) = spaces().firstOrNull { it.getString("name") == t.getString("space") }?.getString("dir") ?: ""
    private fun taskItem(t: JSONObject) = JSONObject().put("id", t.getString("id")).put("space", t.getString("space"))
        .put("spaceDir", spaceDir(t)).put("title", t.getString("title"))
        .put("active", t.getString("id") == data.optString("current")).put("updatedAt", t.getLong("updatedAt"))

    private fun board(): JSONObject {
        val projects = objects(data.getJSONArray("projects"))
        val done = projects.count { it.optString("status") == "已完成" || it.optInt("progress") >= 100 }
        val blocked = projects.filter { it.optString("blocker").isNotBlank() }
        return JSONObject()
            .put("summary", "${projects.size} 个项目：$done 个已完成，${blocked.size} 个卡住")
            .put("updatedAt", projects.maxOfOrNull { it.optString("updated") } ?: "")
            .put("today", JSONObject().put("done", done).put("blocked", blocked.size)
                .put("note", if (blocked.isEmpty()) "没有卡点" else "先解「${blocked.first().getString("name")}」"))
            .put("projects", JSONArray(projects))
            .put("blockers", JSONArray(blocked.map { "${it.getString("name")}：${it.getString("blocker")}" }))
    }

    private class Rule(val title: String, val fix: String, val hit: (String) -> Boolean)
    private val rules = listOf(
        Rule("太短，说不清要什么", "写上对象和想要的结果，比如「把首页改成两栏」") { it.length < 8 },
        Rule("用「这个 / 那个」指代", "把「这个」换成具体的页面、文件或功能名") { it.contains("这个") || it.contains("那个") },
        Rule("没说怎样算做完", "补一句验收标准：做到什么样就算好") { it.length >= 8 && !Regex("要|改成|换成|加|放").containsMatchIn(it) },
    )

    private fun promptReport(): JSONObject {
        val asks = tasks().flatMap { messages(it) }.filter { it.optString("role") == "user" }.map { it.getString("text") }
        if (asks.isEmpty()) return JSONObject().put("count", 0).put("score", JSONObject.NULL).put("avgLen", 0)
            .put("issues", JSONArray()).put("tip", "还没有提问记录")
        val issues = rules.mapNotNull { r ->
            val hits = asks.filter(r.hit)
            if (hits.isEmpty()) null else JSONObject().put("title", r.title).put("count", hits.size)
                .put("ratio", hits.size * 100 / asks.size).put("evidence", hits.first()).put("fix", r.fix)
        }
        val score = (100 - issues.sumOf { it.getInt("ratio") } / 2).coerceAtLeast(0)
        return JSONObject().put("count", asks.size).put("score", score).put("avgLen", asks.sumOf { it.length } / asks.size)
            .put("issues", JSONArray(issues))
            .put("tip", issues.firstOrNull()?.let { "先改「${it.getString("title")}」：${it.getString("fix")}" } ?: "提问都说得挺清楚，保持")
    }

    private fun coach(): String {
        val r = promptReport()
        if (r.getInt("count") == 0) return ""
        val lines = mutableListOf("共 ${r.getInt("count")} 条提问，得分 ${r.get("score")}，平均 ${r.getInt("avgLen")} 字。")
        objects(r.getJSONArray("issues")).forEach { lines += "· ${it.getString("title")}：${it.getInt("count")} 次，例如「${it.getString("evidence")}」" }
        lines += r.getString("tip")
        return lines.joinToString("\n")
    }

    /** Speech recognition can't be had here: the reply describes the WAV it got (length and loudness). */
    private fun hear(wav: ByteArray, mode: String): JSONObject {
        val samples = (44 until wav.size - 1 step 2).map { (wav[it].toInt() and 0xff) or (wav[it + 1].toInt() shl 8) }
        if (samples.isEmpty()) return JSONObject().put("ok", false).put("error", "没有收到声音")
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size) / 32768.0
        val seconds = samples.size / 16000.0
        val loud = rms >= 0.01
        val text = "听到 %.1f 秒声音，音量 %d%%".format(seconds, (rms * 100).toInt())
        return JSONObject().put("ok", true).put("text", if (mode == "command") "记一下：$text" else text)
            .put("wake", mode == "wake" && loud && seconds >= 0.3)
    }
}
