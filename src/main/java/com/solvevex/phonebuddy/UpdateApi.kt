/*
 * Checks a remote manifest for a newer build, downloads the package into the app cache and hands
 * it to the system installer through a FileProvider content URI. check() blocks on the caller's
 * thread and returns an UpdateInfo whose apkUrl feeds either openDownload (browser) or
 * downloadAndInstall (in-app). downloadAndInstall runs on its own thread and reports progress,
 * failure or launch through callbacks on that thread. canInstall and openInstallPermission cover
 * the "install unknown apps" grant the installer step relies on.
 */
package com.solvevex.phonebuddy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 检查更新：拉清单 → 下真·最新安装包 → 调起系统安装(FileProvider)，同签名覆盖更新。
 */
object UpdateApi {
    // 系统属性 phonebuddy.update.base 可改清单地址（本机调试用）
    val BASE: String = System.getProperty("phonebuddy.update.base") ?: "https://downloads.example/xiaoyao/"
    /**
     * Short timeouts keep the manifest check from hanging long when the server is unreachable.
     */
    private val client = OkHttpClient.Builder().connectTimeout(6, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    /**
     * OkHttp's read timeout applies to each read, so 120 s bounds a stalled transfer, not the
     * whole download.
     */
    private val dlClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build()

    /**
     * Build-time values, the local counterparts of latestCode and latestName from check().
     */
    fun currentCode(): Int = BuildConfig.VERSION_CODE
    fun currentVersion(): String = BuildConfig.VERSION_NAME

    /** 拉清单。网络/解析失败抛异常。 */
    fun check(): UpdateInfo {
        // Plain concatenation, so BASE must end with a slash for the manifest path to resolve.
        val req = Request.Builder().url(BASE + "version.json").build()
        // execute() is synchronous, so check() must run off the main thread; use closes the
        // response on every exit, including the error() throws.
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("服务器返回 ${r.code}")
            // A missing body or invalid JSON throws, which reaches the caller as the documented
            // exception.
            val j = JSONObject(r.body?.string() ?: error("返回为空"))
            val apk = j.optString("apk")
            if (apk.isBlank()) error("清单里没有安装包名")
            val notes = ArrayList<String>()
            // Keeps only the first three notes: a manifest listing five yields three, and an
            // absent array yields an empty list.
            j.optJSONArray("notes")?.let { a -> for (i in 0 until minOf(a.length(), 3)) notes.add(a.getString(i)) }
            // A missing versionCode becomes 0 and a missing versionName gets a placeholder; only
            // the apk name is mandatory.
            return UpdateInfo(
                latestCode = j.optInt("versionCode", 0),
                latestName = j.optString("versionName", "未知"),
                apkUrl = BASE + apk,
                notes = notes
            )
        }
    }

    /** 用浏览器打开下载链接。 */
    fun openDownload(context: Context, url: String) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // browser.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }

    /**
     * 应用内下载最新安装包 + 调起系统安装(同签名覆盖更新，免卸载)。
     * 自己开后台线程，回调都在后台线程里 → 调用方自行 post 回主线程。
     */
    fun downloadAndInstall(
        context: Context, url: String,
        onProgress: (Int) -> Unit,
        onError: (String) -> Unit,
        onInstalled: () -> Unit,
    ) {
        // Everything below, callbacks included, runs on this new thread.
        Thread {
            try {
                // Wipes earlier downloads so the directory holds only the file about to be
                // written; listFiles() returns null if the directory is missing, hence the safe
                // call.
                val dir = File(context.cacheDir, "updates").apply {
                    mkdirs(); listFiles()?.forEach { it.delete() }
                }
                val apk = File(dir, "xiaoyao-new.apk")
                val req = Request.Builder().url(url).build()
                dlClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("下载失败（${resp.code}）")
                    val body = resp.body ?: throw IllegalStateException("下载内容为空")
                    // contentLength() is -1 when the server sends no length, and then no progress
                    // is reported.
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(apk).use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L; var lastPct = -1
                            while (true) {
                                // read() returns -1 at end of stream, which ends the loop.
                                val n = input.read(buf); if (n <= 0) break
                                out.write(buf, 0, n); done += n
                                if (total > 0) {
                                    // E.g. total 2,000,000 and done 655,360 gives 32; calling
                                    // onProgress only when the integer changes limits it to about
                                    // one call per percent.
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                                }
                            }
                        }
                    }
                }
                // A file under 1 KB is treated as a truncated download, not handed to the
                // installer.
                if (apk.length() < 1024) throw IllegalStateException("安装包不完整，重试一次")
                // getUriForFile throws if no provider with this authority covers the cache file,
                // and that exception ends up in onError.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The installer runs in another app and can read the content URI only through
                    // this grant.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(install)
                // Fires once the installer screen is launched, not when installation completes.
                onInstalled()
            } catch (e: Exception) {
                // HTTP and size failures arrive here with their own message; an exception without
                // a message gets a generic one.
                onError(e.message ?: "更新失败")
            }
        }.start()
    }

    /** 安装未知应用权限：本应用是否已被授权"安装应用"。 */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** 跳到"安装未知应用"授权页(给本应用点允许)。 */
    fun openInstallPermission(context: Context) {
        // The package: URI opens the settings page for this app instead of the list of all apps.
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }
}
