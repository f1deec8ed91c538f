/*
 * Wraps the HTTP endpoints of a server on the user's computer for tasks, spaces, the coach report
 * and the current conversation, and turns their JSON into TaskItem, SpaceItem and ChatLine values.
 * Every read goes through get, which attaches the dt token and passes back the body or null; only
 * newTask posts on its own. Results always arrive through callbacks. They run on OkHttp's
 * background thread, except when base or token is blank, where the callback fires at once on the
 * caller's thread.
 */
package com.solvevex.phonebuddy

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

object TasksApi {

    /**
     * One client serves every request; these timeouts decide how soon a stalled call ends in
     * onFailure and so a null body.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    // 成功时回调响应正文，未配置、网络失败或非 2xx 时回调 null。
    private fun get(base: String, token: String, path: String, cb: (String?) -> Unit) {
        if (base.isBlank() || token.isBlank()) { cb(null); return }
        // dt joins whatever query string path already carries with '&', or starts one with '?';
        // callers supply the rest of the URL.
        val sep = if (path.contains('?')) "&" else "?"
        val req = Request.Builder().url("${base}${path}${sep}dt=$token").build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cb(null)
            override fun onResponse(call: Call, response: Response) {
                // A non-2xx reply and a network failure both reach callers as null, so they cannot
                // tell them apart.
                response.use { r -> cb(if (r.isSuccessful) r.body?.string() else null) }
            }
        })
    }

    fun tasks(base: String, token: String, space: String?, limit: Int = 20,
              cb: (List<TaskItem>, String) -> Unit) {
        val q = buildString {
            append("/tasks?limit=$limit")
            // URLEncoder uses form encoding, so a space "a b" is sent as "space=a+b".
            if (!space.isNullOrBlank()) append("&space=" + URLEncoder.encode(space, "UTF-8"))
        }
        get(base, token, q) { body ->
            if (body == null) { cb(emptyList(), "连不上电脑"); return@get }
            try {
                // A body without a "tasks" array yields an empty list with an empty message, the
                // same as a real empty result.
                val arr = JSONObject(body).optJSONArray("tasks") ?: run { cb(emptyList(), ""); return@get }
                cb((0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields fall back to the opt defaults: "" for strings, false for
                    // active and 0 for updatedAt.
                    TaskItem(
                        o.optString("id"), o.optString("space"), o.optString("spaceDir"),
                        o.optString("title"), o.optBoolean("active"), o.optLong("updatedAt")
                    )
                }, "")
            } catch (e: Exception) { cb(emptyList(), "解析失败") }
        }
    }

    /**
     * Every failure, whether network, parse or missing array, collapses to an empty list with no
     * message.
     */
    fun spaces(base: String, token: String, limit: Int = 12,
               cb: (List<SpaceItem>) -> Unit) {
        get(base, token, "/spaces?limit=$limit") { body ->
            if (body == null) { cb(emptyList()); return@get }
            try {
                val arr = JSONObject(body).optJSONArray("spaces") ?: run { cb(emptyList()); return@get }
                cb((0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    SpaceItem(o.optString("name"), o.optInt("count"))
                })
            } catch (e: Exception) { cb(emptyList()) }
        }
    }

    fun coach(base: String, token: String, cb: (String, String) -> Unit) {
        get(base, token, "/coach") { body ->
            if (body == null) { cb("", "连不上电脑"); return@get }
            try {
                val text = JSONObject(body).optString("text")
                // Blank report text is not treated as an error; it comes back with a hint about
                // the scheduled report.
                cb(text, if (text.isBlank()) "还没生成过体检报告，今晚 21 点会自动生成一份" else "")
            } catch (e: Exception) { cb("", "解析失败") }
        }
    }

    // 读电脑上当前任务的标题、空间和对话（默认最多 30 条）。
    fun current(base: String, token: String, limit: Int = 30,
                cb: (title: String, space: String, spaceDir: String, messages: List<ChatLine>) -> Unit) {
        get(base, token, "/current?limit=$limit") { body ->
            if (body == null) { cb("", "", "", emptyList()); return@get }
            try {
                val json = JSONObject(body)
                val arr = json.optJSONArray("messages")
                    ?: run { cb("", "", "", emptyList()); return@get }
                val msgs = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    ChatLine(o.optString("role"), o.optString("text"))
                }
                cb(json.optString("title"), json.optString("space"),
                    json.optString("spaceDir"), msgs)
            } catch (e: Exception) { cb("", "", "", emptyList()) }
        }
    }

    // 让电脑新建一个任务；响应里含 "ok":true 即视为成功。
    fun newTask(base: String, token: String, cb: (ok: Boolean, msg: String) -> Unit) {
        if (base.isBlank() || token.isBlank()) { cb(false, "还没连上电脑"); return }
        // A POST needs a body, so an empty JSON object is sent.
        val body = "{}".toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("${base}/newtask?dt=$token").post(body).build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cb(false, "连不上电脑")
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    val text = try { r.body?.string() ?: "" } catch (e: Exception) { "" }
                    // The HTTP status is not checked; only the exact text "ok":true in the raw
                    // body counts, and that raw text is passed back as msg.
                    cb(text.contains("\"ok\":true"), text)
                }
            }
        })
    }

    // 读电脑上单个任务的对话。
    fun detail(base: String, token: String, space: String, id: String,
               cb: (List<ChatLine>, String) -> Unit) {
        val q = "/task?space=" + URLEncoder.encode(space, "UTF-8") +
            "&id=" + URLEncoder.encode(id, "UTF-8")
        get(base, token, q) { body ->
            if (body == null) { cb(emptyList(), "读不到这个任务"); return@get }
            try {
                val arr = JSONObject(body).optJSONArray("messages")
                    ?: run { cb(emptyList(), ""); return@get }
                cb((0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    ChatLine(o.optString("role"), o.optString("text"))
                }, if (arr.length() == 0) "这个任务还没有内容" else "")
            } catch (e: Exception) { cb(emptyList(), "解析失败") }
        }
    }
}
