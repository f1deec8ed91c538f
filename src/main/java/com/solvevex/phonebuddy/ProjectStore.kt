/*
 * Keeps the LocalProject list as a single JSON array string under one key in the private
 * "phonebuddy" preferences. save() rebuilds the whole array and replaces the stored string. load()
 * parses it back and fills in defaults for missing fields.
 */
package com.solvevex.phonebuddy

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** 项目条目本地存储（SharedPreferences 中的 JSON 数组） */
object ProjectStore {
    private const val KEY = "projects_local"
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("phonebuddy", Context.MODE_PRIVATE)

    fun load(ctx: Context): List<LocalProject> {
        // When the key is absent this is "[]", so the first load returns an empty list.
        val raw = prefs(ctx).getString(KEY, "[]") ?: "[]"
        val out = mutableListOf<LocalProject>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // An entry stored without an id gets a new random UUID on every load. Its id stays
                // unstable until save() writes it back.
                out += LocalProject(o.optString("id", UUID.randomUUID().toString()),
                    o.optString("name"), o.optInt("progress", 0), o.optString("status", "推进中"),
                    o.optString("blocker"), o.optString("next"), o.optString("updated"))
            }
        } catch (_: Exception) {}
        // If parsing fails partway, the entries read before the bad one are still returned.
        return out
    }

    fun save(ctx: Context, list: List<LocalProject>) {
        val arr = JSONArray()
        for (p in list) arr.put(JSONObject()
            .put("id", p.id).put("name", p.name).put("progress", p.progress)
            .put("status", p.status).put("blocker", p.blocker)
            .put("next", p.next).put("updated", p.updated))
        // apply() replaces the previous array and writes it asynchronously.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }
}
