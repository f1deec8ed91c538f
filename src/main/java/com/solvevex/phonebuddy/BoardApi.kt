/*
 * Fetches two JSON reports from a backend with HTTP GET and maps them into BoardData and
 * PromptReport. Both fetch methods send the token as a dt query parameter through one shared
 * blocking client. They read most fields leniently, so missing keys become empty strings, zeros or
 * empty lists.
 */
package com.solvevex.phonebuddy

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

object BoardApi {

    /**
     * One client serves every call, and a connect longer than 5 seconds or a read longer than 10
     * seconds throws instead of hanging.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun get(url: String): String {
        val req = Request.Builder().url(url).build()
        // This blocks the calling thread and `use` closes the response. A missing body gives an
        // empty string, which the JSONObject constructor rejects with an exception.
        client.newCall(req).execute().use { resp -> return resp.body?.string() ?: "" }
    }

    /** GET {baseUrl}/board?dt={token} → 解析完整看板。 */
    fun fetchBoard(baseUrl: String, token: String): BoardData {
        val root = JSONObject(get("$baseUrl/board?dt=$token"))
        val tj = root.optJSONObject("today") ?: JSONObject()
        val projects = ArrayList<ProjectItem>()
        val pa = root.optJSONArray("projects") ?: JSONArray()
        for (i in 0 until pa.length()) {
            // Unlike the opt reads, getJSONObject throws if an element is not an object, which
            // fails the whole fetch.
            val o = pa.getJSONObject(i)
            projects.add(
                ProjectItem(
                    o.optString("name"),
                    o.optInt("progress", 0),
                    o.optString("status"),
                    o.optString("blocker"),
                    o.optString("next"),
                    o.optString("updated")
                )
            )
        }
        val blockers = ArrayList<String>()
        val ba = root.optJSONArray("blockers") ?: JSONArray()
        for (i in 0 until ba.length()) blockers.add(ba.getString(i))
        return BoardData(
            root.optString("summary"),
            root.optString("updatedAt"),
            tj.optInt("done", 0),
            tj.optInt("blocked", 0),
            tj.optString("note"),
            projects,
            blockers
        )
    }

    /** GET {baseUrl}/prompt?dt={token} → 解析提问质量体检。 */
    fun fetchPrompt(baseUrl: String, token: String): PromptReport {
        val root = JSONObject(get("$baseUrl/prompt?dt=$token"))
        val issues = ArrayList<PromptIssue>()
        val ia = root.optJSONArray("issues") ?: JSONArray()
        for (i in 0 until ia.length()) {
            val o = ia.getJSONObject(i)
            issues.add(
                PromptIssue(
                    o.optString("title"),
                    o.optInt("count", 0),
                    o.optInt("ratio", 0),
                    o.optString("evidence"),
                    o.optString("fix")
                )
            )
        }
        // isNull is true for both an absent key and an explicit null, so either gives a null score
        // rather than 0.
        return PromptReport(
            root.optInt("count", 0),
            if (root.isNull("score")) null else root.optInt("score", 0),
            root.optInt("avgLen", 0),
            issues,
            root.optString("tip")
        )
    }
}
